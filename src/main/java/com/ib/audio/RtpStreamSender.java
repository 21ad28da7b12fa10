package com.ib.audio;

public class RtpStreamSender {
	// set by RtpStreamReceiver.setMode when the speaker mode changes
	public static boolean changed;
}
