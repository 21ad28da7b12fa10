package com.galdenex.DoubtGanga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ib.chat.DGMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startCreatesTablesListensAndRoutesToActivation() throws Exception {
		Cursor c = App.sdm.readRawQueryToCursor("select name from sqlite_master where type='table' and name in ('users','dgdoubts','conversations','dgconfig')");
		assertEquals(4, c.getCount());
		c.close();

		Activated.startPushService();
		Socket push = null;
		for (int i = 0; i < 50 && push == null; i++) {
			try { push = new Socket("127.0.0.1", 21010); } catch (Exception e) { Thread.sleep(100); }
		}
		assertTrue("push listener up on 21010", push != null && push.isConnected());
		push.close();

		DGMainActivity main = Robolectric.buildActivity(DGMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
