/*
 * Records microphone audio to a file and plays that file back, keeping isRecording and isPlaying
 * up to date for callers. Both directions use the file named by setAudioFile. Recording opens an
 * output stream on it and hands its descriptor to MediaRecorder, and playback does the same with
 * an input stream and MediaPlayer. A session runs setAudioFile, then either startRecording,
 * stopRecording and closeOutStream, or Play, StopPlaying and closeInStream. Released recorders and
 * players are nulled, which the duration and position getters report as 0.
 */
package com.ib.audio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder
{
	MediaRecorder mRecorder;
	MediaPlayer mPlayer;

	String mFileName;

	FileDescriptor mFD;

	FileInputStream fileIn;
	FileOutputStream mFileOut;

	public boolean isRecording = false;
	public boolean isPlaying = false;

	public String getAudioFile()
	{
		return mFileName;
	}

	public void setAudioFile(String file)
	{
		mFileName = file;
	}

	public void startRecording() throws IllegalStateException, IOException
	{
		mFileOut = new FileOutputStream(mFileName);
		mFD = mFileOut.getFD();

		isRecording = true;
		mRecorder = new MediaRecorder();

		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// MediaRecorder needs the source, output format, encoder and output file set in this order
		// before prepare; here they are the microphone, a 3GPP container and AMR wideband.
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		mRecorder.setOutputFile(mFD);
		
		mRecorder.prepare();
		mRecorder.start();
	}

	public void stopRecording() throws IllegalArgumentException, IllegalStateException
	{
		isPlaying  = false;
		isRecording  = false;

		// Without an active recorder only the flags are cleared.
		if (mRecorder != null)
		{
			mRecorder.stop();
			
			mRecorder.release();
		}
		mRecorder = null;

		
	}

	public void closeOutStream() throws IOException
	{
		if (mFileOut != null)
		{
			mFileOut.close();
			mFileOut = null;
		}
	}

	public void Play() throws IllegalStateException, IOException
	{
		fileIn = new FileInputStream(mFileName);
		mFD = fileIn.getFD();

		isPlaying = true;
		mPlayer = new MediaPlayer();

		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setDataSource(mFD);

		// The completion callback clears isPlaying when the file ends by itself, not only through
		// StopPlaying.
		mPlayer.setOnCompletionListener(new OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				isPlaying = false;
			}

		});

		mPlayer.prepare();
		mPlayer.start();
	}

	public int getDuration()
	{
		if (mPlayer != null)
		{
			return mPlayer.getDuration();
		}
		else
			return 0;
	}

	public int getCurrentPosition()
	{
		if (mPlayer != null)
		{
			return mPlayer.getCurrentPosition();
		}
		else
			return 0;
	}

	public void StopPlaying() throws IllegalStateException, IOException
	{
		isPlaying  = false;
		isRecording  = false;
		if (mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;

		}
	}

	public void closeInStream() throws IOException
	{
		if (fileIn != null)
		{
			fileIn.close();
			fileIn = null;
		}
	}

	/**
	 * Toggles playback: pauses a running player and resumes a paused one, and does nothing when no
	 * player exists.
	 */
	public void PausePlaying() throws IllegalStateException, IOException
	{
		if (mPlayer != null)
		{
			if (mPlayer.isPlaying())
			{
				mPlayer.pause();
			}
			else
				mPlayer.start();
		}
	}


    Context actx;
		public AudioRecorder(Context actx)
		{
				this.actx=actx;
		}

		File audiofile;
	    /**
	     * Registers audiofile in the external audio MediaStore with a title of "audio" plus its
	     * name, then broadcasts a media-scanner request for the returned row; audiofile must be
	     * set before this runs.
	     */
	    protected void addRecordingToMediaLibrary() {
	       
	    	 ContentValues values = new ContentValues(4);
	    	 values.put(MediaStore.Audio.Media.TITLE, "audio" + audiofile.getName());
	         values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
	         values.put(MediaStore.Audio.Media.DATA, audiofile.getAbsolutePath());
	         ContentResolver contentResolver = actx.getContentResolver();

	         Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	         Uri newUri = contentResolver.insert(base, values);

	         actx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
	    }

}
