package com.galdenex.DoubtGanga;

public class AndroidUtilities {
	// true while activation waits for the OTP sent by SMS
	public static volatile boolean waitingForSms = false;

	public static void setWaitingForSms(boolean value) {
		waitingForSms = value;
	}
}
