/*
 * Holds call audio routing state for a Thread subclass: speaker mode, ringback tone, volume-key
 * handling, per-mode saved volumes and gain processing of sample buffers. Most of this state is
 * static and shared by every instance. Static methods reach the AudioManager through mContext,
 * which must be set before they run. Instance methods also use the am, cr and track fields.
 * Volumes are kept in the default SharedPreferences under "volume" plus the mode number.
 */
package com.ib.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class RtpStreamReceiver extends Thread
{
	public static boolean bluetoothmode = false;
	public static boolean DEBUG = true;

	public static final int BUFFER_SIZE = 1024;
	boolean running;

	int cnt, cnt2, luser, luser2, lserver, user;

	public static int timeout;
	public static int speakermode = -1;

	static float ogain, gain;
	static int oldvol = -1;
	static ToneGenerator ringbackPlayer;
	static boolean was_enabled;

	static String codec = "";

	public final static int SO_TIMEOUT = 1000;

	AudioTrack track;

	public static int mu;
	public static int nearend;
	public static float loss, loss2, lost, good, late;

	private void init()
	{
	}

	public RtpStreamReceiver()
	{
		init();
	}

	public boolean isRunning()
	{
		return running;
	}

	public void halt()
	{
		running = false;
	}

	void bluetooth()
	{
		speaker(AudioManager.MODE_IN_CALL);
		enableBluetooth(!bluetoothmode);
	}

	static void enableBluetooth(boolean v)
	{
		if(bluetoothmode != v)
		{
			if(!v)
			{
				if(v)
				{
					was_enabled = true;
				}
			}
		}
	}

	/**
	 * Runs only when was_enabled is set and the SDK string parses to level 8; it then calls
	 * enableBluetooth(true) and waits three seconds, ignoring interruption.
	 */
	void cleanupBluetooth()
	{
		if(was_enabled)
		{
			int build = Integer.parseInt(Build.VERSION.SDK);
			if(build == 8)
			{
				enableBluetooth(true);
				try
				{
					sleep(3000);
				}
				catch(InterruptedException e)
				{}
			}
		}
	}

	/**
	 * Returns the previous mode and does nothing if the mode is unchanged. The volume is saved
	 * while speakermode still holds the old mode, because saveVolume builds its key from it;
	 * restoring afterwards reads the new mode's key.
	 */
	public int speaker(int mode)
	{
		int v = speakermode;

		if(mode == v)
			return v;

		enableBluetooth(false);

		saveVolume();

		RtpStreamReceiver.speakermode = mode;

		setMode(mode);

		restoreVolume();

		return v;
	}

	/**
	 * Uses the voice-call stream in in-call mode and the music stream for any other mode,
	 * including the initial -1.
	 */
	static int stream()
	{
		return speakermode == AudioManager.MODE_IN_CALL ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	}

	/**
	 * Repeated calls with the same value do nothing. Without a saved level the stream gets max*4/4
	 * in normal mode or max*3/4 otherwise; for example, max 15 in call gives 45/4 = 11.
	 */
	public static synchronized void ringback(boolean on)
	{
		if(on && ringbackPlayer == null)
		{
			AudioManager am = (AudioManager)mContext.getSystemService (Context.AUDIO_SERVICE);
			
			oldvol = am.getStreamVolume (AudioManager.STREAM_MUSIC);

			setMode(speakermode);

			am.setStreamVolume(stream(), PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
					"volume" + speakermode,
					am.getStreamMaxVolume(stream()) * (speakermode == AudioManager.MODE_NORMAL ? 4 : 3) / 4), 0);

			ringbackPlayer = new ToneGenerator(stream(), 50);
			ringbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);

		}
		else if(!on && ringbackPlayer != null)
		{
			ringbackPlayer.stopTone();
			ringbackPlayer.release();
			ringbackPlayer = null;
		}
	}

	double smin = 200;
	double smoothed;
	static long down_time;

	// Tracks the smoothed input level for near-end detection, then amplifies the samples fivefold with clipping
	void calc(short[] raw, int off, int len)
	{
		// Every fifth sample moves an exponential average 0.03 of the way toward its magnitude,
		// and min keeps the lowest average seen in this buffer.
		double a = 0.03;
		double min = 30000;
		for (int i = 0; i < len; i+=5)
		{
			smoothed = smoothed * (1.0-a) + Math.abs(raw[i+off]) * a;
			if (smoothed < min)
				min = smoothed;
			// Above the adaptive threshold smin, nearend is reset to mu*1200, for example 1200
			// when mu is 1; below it, nearend counts down by one per examined sample until it
			// reaches zero.
			if (smoothed > smin)
				nearend = mu * 6000 / 5;
			else
			{
				if (nearend > 0)
					nearend--;
			}
		}
		
		for (int i = 0; i < len; i++)
		{
			// With integer division 32750/5 is 6550, so samples beyond ±6550 clip to ±32750 and
			// the rest are multiplied by 5 while staying in short range.
			if (raw[i+off] > 32750 / 5)
				raw[i+off] = 32750 / 5 * 5;
			else if (raw[i+off] < -32750 / 5)
				raw[i+off] = -32750 / 5 * 5;
			else
				raw[i+off] *= 5;
		}

		// smin moves only when min falls outside half to double of it; for example, len 160 and mu
		// 1 give a weight of 0.0016.
		a = len / (double) (100000 * mu);
		if (min > smin * 2 || min < smin / 2)
			smin = smin * (1 - a) + min * a;
	}
	
	void calc2(short[] raw, int off, int len)
	{
        for (int i = 0; i < len; i++)
        {
            if (raw[i+off] > 32700 / 2)
                raw[i+off] = 32700 / 2 * 2;
            else if (raw[i+off] < -32700 / 2)
                raw[i+off] = -32700 / 2 * 2;
            else
                raw[i+off] *= 2;
        }

        
    }
	
	public static void adjust(int key, boolean down)
	{
		AudioManager am = (AudioManager)mContext.getSystemService (Context.AUDIO_SERVICE);

		if (speakermode == AudioManager.MODE_NORMAL && (am.getStreamVolume(stream()) == 0) ^ down)
			am.setStreamMute(stream(), down);

		if (down && down_time == 0)
			down_time = SystemClock.elapsedRealtime();

		// The volume change fires on key release in normal mode and on key press in other modes,
		// and only within 500 ms of the press starting.
		if (!down ^ speakermode != AudioManager.MODE_NORMAL && SystemClock.elapsedRealtime() - down_time < 500)
		{
			if (!down)
				down_time = 0;

			// With ogain above 1, volume up first raises gain to ogain; once gain is there, the
			// stream volume goes up and gain is halved. Volume down does the reverse.
			if (ogain > 1.0f)
			{
				if (key == KeyEvent.KEYCODE_VOLUME_UP)
				{
					if (gain != ogain)
					{
						gain = ogain;
						return;
					}
					else if (am.getStreamVolume(stream()) == am.getStreamMaxVolume(stream()))
						return;
					else
						gain = ogain / 2;
				}
				else
				{

					if (gain == ogain)
					{
						gain = ogain / 2;
						return;
					}
					else if (am.getStreamVolume(stream()) == 0)
						return;
					else
						gain = ogain;
				}
			}

			am.adjustStreamVolume(stream(), key == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI);
		}
		if (!down)
			down_time = 0;
	}

	static boolean restored;

	/**
	 * Applies the volume on a new thread; once the current stream's volume has been set, restored
	 * becomes true, which lets saveVolume store levels.
	 */
	static void setStreamVolume(final int stream, final int vol, final int flags)
	{
		new Thread()
		{
			public void run()
			{
				AudioManager am = (AudioManager)mContext.getSystemService (Context.AUDIO_SERVICE);

				am.setStreamVolume(stream, vol, flags);
				if (stream == stream())
					restored = true;
			}
		}.start();
	}

	void restoreVolume()
	{
		// In normal mode the track plays at full volume. In call mode both channels get half
		// volume, since gainf*(mi/2) is also 0.5, and ring volume is set when an old ring level
		// was saved.
		switch (getMode())
		{
		case AudioManager.MODE_NORMAL:
		{
			track.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

			break;
		}
		case AudioManager.MODE_IN_CALL:
		{

			if (PreferenceManager.getDefaultSharedPreferences(mContext).getInt("oldring", 0) > 0)
				setStreamVolume(AudioManager.STREAM_RING, (int) ((am.getStreamMaxVolume(AudioManager.STREAM_RING) * .25f) * 3), 0);

			float gainf = 2.0f;
			float mi = .5f;
			track.setStereoVolume(mi * AudioTrack.getMaxVolume(), gainf * (mi / 2) * AudioTrack.getMaxVolume());
			ogain = 0.5f;
			if (gain == 0 || ogain <= 1)
				gain = ogain;
			break;
		}
		case AudioManager.MODE_RINGTONE:
		{
			break;
		}
		}

		setStreamVolume(stream(), PreferenceManager.getDefaultSharedPreferences(mContext).getInt("volume" + speakermode,
				am.getStreamMaxVolume(stream()) * (speakermode == AudioManager.MODE_NORMAL ? 4 : 3) / 4), 0);
	}

	void saveVolume()
	{
		if (!restored)
			return;

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		
		edit.putInt("volume" + speakermode, am.getStreamVolume(stream()));
		edit.commit();
	}

	void saveSettings()
	{
		// The oldvalid flag makes this snapshot happen once. If no oldvibrate2 entry exists yet,
		// ON is stored instead of the current notification setting.
		if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("oldvalid", false))
		{
			int oldvibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			int oldvibrate2 = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

			if (!PreferenceManager.getDefaultSharedPreferences(mContext).contains("oldvibrate2"))
				oldvibrate2 = AudioManager.VIBRATE_SETTING_ON;

			int oldpolicy = android.provider.Settings.System.getInt(cr, "wifi_sleep_policy", 0);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			
			edit.putInt("oldvibrate", oldvibrate);
			edit.putInt("oldvibrate2", oldvibrate2);
			edit.putInt("oldpolicy", oldpolicy);
			edit.putInt("oldring", am.getStreamVolume(AudioManager.STREAM_RING));
			edit.putBoolean("oldvalid", true);
			edit.commit();
		}
	}

	public static int getMode()
	{
		AudioManager am = (AudioManager)mContext.getSystemService (Context.AUDIO_SERVICE);
		 
		// From SDK level 5 the mode comes from the speakerphone state, so only MODE_NORMAL or
		// MODE_IN_CALL is returned.
		int major = Integer.parseInt(Build.VERSION.SDK);
		if (major >= 5)
		{
			return am.isSpeakerphoneOn() ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL;
		}
		else
			return am.getMode();
	}

	public static void setMode(int mode)
	{
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		
		edit.putBoolean("setmode", true);
		edit.commit();

		AudioManager am = (AudioManager)mContext.getSystemService (Context.AUDIO_SERVICE);
		 
		int major = Integer.parseInt(Build.VERSION.SDK);
		if (major >= 5)
		{
			am.setSpeakerphoneOn(mode == AudioManager.MODE_NORMAL);
			if (samsung)
				RtpStreamSender.changed = true;
		}
		else
			am.setMode(mode);
	}

	static boolean samsung;

	public static int byte2int(byte b)
	{
		// Maps a signed byte to 0..255; for example, -1 becomes 255.
		return (b + 256) % 256;
	}

	public static int byte2int(byte b, byte b2)
	{
		// Joins a high byte and a low byte; for example, 0x12 and 0x34 give 0x1234, which is 4660.
		return (byte2int(b) << 8) + byte2int(b2);
	}

	public static Context mContext;

	public static String getCodec()
	{
		return codec;
	}

	int seq;

	int minjitter, maxjitter, minjitteradjust;
	double devheadroom, avgheadroom;
	int avgcnt;
	ContentResolver cr;
	AudioManager am;
}
