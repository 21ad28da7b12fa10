package com.galdenex.DoubtGanga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ib.chat.DGMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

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

	static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** The type of the network connected, not of one merely in range: Wi-Fi with a 3G radio idle, then LTE with Wi-Fi in range. */
	@Test
	public void networkTypeIsTheConnectedOne() {
		ConnectivityManager cm = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) App.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		for (int[] wifiAndRadio : new int[][] {{1, TelephonyManager.NETWORK_TYPE_UMTS}, {0, TelephonyManager.NETWORK_TYPE_LTE}}) {
			NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, wifiAndRadio[0] == 1);
			NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, wifiAndRadio[0] == 0);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
			shadowOf(cm).setActiveNetworkInfo(wifiAndRadio[0] == 1 ? wifi : mobile);
			shadowOf(tm).setNetworkType(wifiAndRadio[1]);
			new NetworkChangeReceiver().onReceive(App.appContext, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertEquals(wifiAndRadio[0] == 1 ? "Wifi" : "Mobile", NetworkChangeReceiver.networktyp);
		}
	}
}
