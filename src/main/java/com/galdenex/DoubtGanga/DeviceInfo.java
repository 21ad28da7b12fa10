/*
 * Static device identifiers plus activation and expiry state shared across the process. App fills
 * these fields at startup.
 */
package com.galdenex.DoubtGanga;

import java.util.Date;

public class DeviceInfo 
{
	public static String AndroidID = "";
	public static String IMEINO = "";
	public static String MacID = "";
	public static String SimmNo = "";
	
	private static boolean isDeviceActivated = false;
	private static Date validUpto = null;
	private static long maxvaliddur = (24 * 60 * 60 * 1000); // 24hours
	
	public static boolean getIsDeviceActivated() {
		return isDeviceActivated;
	}

	public static void setIsDeviceActivated(boolean isDeviceActivated) {
		DeviceInfo.isDeviceActivated = isDeviceActivated;
	}

	
	/**
	 * True once the current time reaches or passes validUpto. A null validUpto means the app is
	 * never disabled.
	 */
	public static boolean getIsAppDisabled() {
		Date sd = new Date();
		if(validUpto != null && sd.compareTo(validUpto) >= 0)
			return true;
		else
			return false;
	}

	public static Date getValidUpto() {
		return validUpto;
	}

	/**
	 * Set either from the stored validupto2 setting or from a freshly computed period.
	 */
	public static void setValidUpto(Date validUpto) {
		DeviceInfo.validUpto = validUpto;
	}
}
