/*
 * Shared constants: display strings for channel layouts and sample rates, and integer state codes
 * 0 to 7 for init, stopped, playing, paused, buffering, error and recording states.
 */
package com.ib.audio;

public class AudioSettings
{
	public static final String CHANNELS_MONO = "mono";
	public static final String CHANNELS_STEREO = "stereo";
	public static final String SAMPLERATE_8KHZ = "8000 Hz";
	public static final String SAMPLERATE_11KHZ = "11025 Hz";
	public static final String SAMPLERATE_16KHZ = "16000 Hz";
	public static final String SAMPLERATE_22KHZ = "22050 Hz";
	public static final String SAMPLERATE_32KHZ = "32000 Hz";
	public static final String SAMPLERATE_44KHZ = "44100 Hz";
	
	/**
	 * The state codes are protected, so only this package and subclasses see them, while the
	 * display strings are public.
	 */
	protected static final int STATE_INIT = 0;
	protected static final int STATE_STOPPED = 1;
	protected static final int STATE_PLAYING = 2;
	protected static final int STATE_PAUSED = 3;
	protected static final int STATE_BUFFERING = 4;
	protected static final int STATE_ERROR = 5;
	protected static final int STATE_RECORDING = 6;
	protected static final int STATE_REC_PAUSED = 7;
}
