/*
 * Checks start-up and shared helpers. It verifies that the database tables exist, that the push
 * service listens and answers, and that the first screen sends a phone that is not yet activated
 * to activation. It also checks that the network receiver reports the type of the active
 * connection, that packets parsed on two threads at once keep their own command and data, and that
 * an AES-encoded object file decodes to what was stored.
 */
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
import com.ib.net.Packet;
import com.ib.net.PacketFactory;
import com.ib.net.clsSecurity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startCreatesTablesListensAndRoutesToActivation() throws Exception {
		Cursor c = App.sdm.readRawQueryToCursor("select name from sqlite_master where type='table' and name in ('users','dgdoubts','conversations','dgconfig')");
		// All four named tables must already exist before any screen opens, so the app's own
		// set-up creates them.
		assertEquals(4, c.getCount());
		c.close();

		PushNotificationService service = Activated.startPushService();
		Socket push = null;
		// Polls up to 50 times, 100 ms apart (about 5 s), because the push service opens its
		// listener on its own thread.
		for (int i = 0; i < 50 && push == null; i++) {
			try { push = new Socket("127.0.0.1", 21010); } catch (Exception e) { Thread.sleep(100); }
		}
		assertTrue("push listener up on 21010", push != null && push.isConnected());
		// a packet longer than one read of the listener
		push.getOutputStream().write(PacketFactory.createPacket(0, String.format("%300s", "sync")));
		push.setSoTimeout(5000);
		byte[] ok = new byte[2];
		// readFully with the 5 s timeout waits for exactly two bytes, so a silent or slow listener
		// fails the test.
		new DataInputStream(push.getInputStream()).readFully(ok);
		assertEquals("OK", new String(ok));
		push.close();

		DGMainActivity main = Robolectric.buildActivity(DGMainActivity.class).setup().get();
		// Idling the main looper runs the work DGMainActivity posted during start-up before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		service.onDestroy(); // ends its sync loop, which later tests' activation would start
	}

	static NetworkInfo network(int type, boolean connected) {
		// Detailed and coarse state always agree, both CONNECTED or both DISCONNECTED; subtype 0
		// and available true.
		return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** The type of the network connected, not of one merely in range: Wi-Fi with a 3G radio idle, then LTE with Wi-Fi in range. */
	@Test
	public void networkTypeIsTheConnectedOne() {
		ConnectivityManager cm = (ConnectivityManager) App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) App.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Each pair holds whether Wi-Fi is connected (1 or 0) and the radio's network type. Wi-Fi
		// connected with UMTS idle must give "Wifi"; Wi-Fi merely present with LTE active must
		// give "Mobile".
		for (int[] wifiAndRadio : new int[][] {{1, TelephonyManager.NETWORK_TYPE_UMTS}, {0, TelephonyManager.NETWORK_TYPE_LTE}}) {
			NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, wifiAndRadio[0] == 1);
			NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, wifiAndRadio[0] == 0);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
			shadowOf(cm).setActiveNetworkInfo(wifiAndRadio[0] == 1 ? wifi : mobile);
			shadowOf(tm).setNetworkType(wifiAndRadio[1]);
			// networktyp is a static field on the receiver, read right after onReceive returns.
			new NetworkChangeReceiver().onReceive(App.appContext, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertEquals(wifiAndRadio[0] == 1 ? "Wifi" : "Mobile", NetworkChangeReceiver.networktyp);
		}
	}

	@Test
	public void pushPacketsParsedAtOnceStayApart() throws Exception {
		AtomicInteger wrong = new AtomicInteger();
		Thread[] parsers = new Thread[2];
		for (int t = 0; t < 2; t++) {
			// Thread 0 expects "0|delivered7" and thread 1 expects "1|delivered" followed by 31
			// sevens, so packets of different commands and lengths interleave. substring(2) drops
			// the "t|" prefix, which must come back from the command.
			String text = t + "|delivered" + "7".repeat(1 + 30 * t);
			byte[] packet = PacketFactory.createPacket(t, text.substring(2));
			parsers[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					try {
						Packet p = PacketFactory.parsePacket(packet, packet.length);
						// A parse that yields the other thread's command or data, or that throws,
						// counts as wrong; 20000 rounds per thread give shared state between
						// parses many chances to show.
						if (!text.equals(p.getCommand() + "|" + new String(p.getData()))) wrong.incrementAndGet();
					} catch (Exception e) {
						wrong.incrementAndGet();
					}
				}
			});
			parsers[t].start();
		}
		for (Thread t : parsers) t.join();
		assertEquals(0, wrong.get());
	}

	@Test
	public void anObjectSavedWithAesOpensAgain() throws Exception {
		String file = File.createTempFile("aes", ".bsd").getPath();
		// The same key is given to encode and to decode; the decoded object must equal the stored
		// string.
		clsSecurity.AESObjectEncoder(file, "Take x = 2", "adm076du");
		assertEquals("Take x = 2", clsSecurity.AESObjectDedcoder(file, "adm076du"));
	}
}
