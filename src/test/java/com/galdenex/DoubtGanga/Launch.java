package com.galdenex.DoubtGanga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ib.stubs.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part: starts the server replacements, the app as Android would (App from the manifest,
 * PushNotificationService from App's intent, the LAUNCHER activity), then prints the screen's texts
 * and saves it as target/launch.png; with -Dcaller=<number>, the caller report that an incoming call opens.
 * Run with: mvn -q test -Dtest=Launch [-Dlauncher=Call | -Dcaller=<number>]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Servers.start();
		Activated.startPushService();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(App.appContext.getPackageName());
		String label = System.getProperty("launcher", App.appContext.getString(R.string.app_name));
		for (ResolveInfo ri : App.appContext.getPackageManager().queryIntentActivities(main, 0))
			if (ri.loadLabel(App.appContext.getPackageManager()).toString().equals(label))
				main.setClassName(App.appContext, ri.activityInfo.name);
		String caller = System.getProperty("caller");
		if (caller != null) { // an incoming call's part: the caller report for the number
			shadowOf((Application) App.appContext).clearNextStartedActivities();
			netConn.getContactinfo(caller, App.appContext);
			main = shadowOf((Application) App.appContext).getNextStartedActivity();
		}
		Activity screen = show(main);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		save(screen.getWindow().getDecorView(), "target/launch.png");
	}

	/** Starts the activity, and whatever it hands on to, until one stays. */
	static Activity show(Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		return a.isFinishing() && next != null ? show(next) : a;
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "[" + t.getHint() + "]" : "");
			if (s.length() > 0) System.out.println("  " + s);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}

	static void save(View v, String path) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
