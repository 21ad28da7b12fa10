package com.galdenex.DoubtGanga;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ib.stubs.Servers;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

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

	/** Idles the main looper for millis while background work runs for real, for what must not arrive. */
	public static void idleFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds, while background work runs for real; 40 s at most. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
