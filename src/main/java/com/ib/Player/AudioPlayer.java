/*
 * Wraps one MediaPlayer for a local audio file: Init releases any earlier player through Stop and
 * sets the file as source, Play prepares and starts it, and the other methods act only while a
 * player exists, the getters returning 0 otherwise.
 */
package com.ib.Player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

public class AudioPlayer
{
	Context audioContext;
	MediaPlayer audioPlayer = null;
	String audioFile = "";
	
	
	public AudioPlayer (Context c)
	{
		audioContext = c;
	}
	public void Init (String audioFile)	
	{
		this.audioFile = audioFile;
		// Releasing first means a missing or failing file leaves no player, so Play then does
		// nothing.
		Stop ();
		
		// load audio file
		File fa = new File (this.audioFile);
		if (fa.exists ())
		{
			try
			{
				Log.i("AudioPlayer", "loading audio file " + audioFile);
				audioPlayer = new MediaPlayer();
				audioPlayer.setDataSource (fa.getAbsolutePath());
				if (audioPlayer == null)
					Log.i("AudioPlayer", "create audio player  failed " + audioFile);
			}
			catch (Exception etr)
			{
				etr.printStackTrace ();
			}
		}
		else
		{
			Log.i("AudioPlayer", "File not found " + audioFile);
		}
		
	}
	
	public void Play ()
	{
		if (audioPlayer != null && (new File (audioFile)).exists ())
		{
			try 
			{
				// Prepare runs on every Play; its errors are only printed and start still follows.
				audioPlayer.prepare();
			} 
			catch (IllegalStateException e) {
   			   e.printStackTrace();
  			} 
			catch (Exception e) 
			{
   				e.printStackTrace();
  			}
			audioPlayer.start();
			audioPlayer.setLooping(false);
		}
	}
	public void Pause ()
	{
		if (audioPlayer!=null)
			audioPlayer.pause ();
	}
	public void Resume ()
	{
		if (audioPlayer!=null)
			audioPlayer.start();
	}
	public void Stop ()
	{
   	   	if (audioPlayer!=null)
   	   	{
   	   		try
   	   		{
	   	   		audioPlayer.stop();
	   	   		// If stop throws, release and the reset are skipped silently.
	   	   		audioPlayer.release();
	            audioPlayer = null;
   	   		}
   	   		catch (Exception etr)
   	   		{
   	   		}
   	   	}
	}
	
	public int getDuration ()
	{
		if (audioPlayer!=null)
			return audioPlayer.getDuration ();
		else 
			return 0;
	}
	public int getPosition ()
	{
		if (audioPlayer!=null)
			return audioPlayer.getCurrentPosition ();
		else 
			return 0;
	}
}
