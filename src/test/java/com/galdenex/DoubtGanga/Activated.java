package com.galdenex.DoubtGanga;

import android.content.Intent;

import com.ib.stubs.Servers;

import org.robolectric.Robolectric;

/** Test code only: starts the server replacements and begins a try behind the licence check. */
public class Activated {

	public static void as(String mobile, String name, boolean student) throws Exception {
		Servers.start();
		UserInfo.MobileNo = mobile;
		UserInfo.UserName = name;
		UserInfo.CountryCode = "91";
		App.IsStudentApp = student;
		DeviceInfo.setIsDeviceActivated(true);
	}

	/** Starts PushNotificationService as Android does for App.startService's intent. */
	public static PushNotificationService startPushService() {
		return Robolectric.buildService(PushNotificationService.class,
				new Intent("com.galdenex.DoubtGanga.PushNotificationService").setPackage(App.appContext.getPackageName()))
				.create().startCommand(0, 1).get();
	}
}
