/*
 * Drives the caller-report screen under Robolectric and checks its header, the web view it fills
 * on request, and its call-back and exit buttons. Each test either opens the screen directly with
 * intent extras or lets netConn.getContactinfo start it as an incoming call would. Stub servers
 * start before each test. One test stops them and stands up its own sockets that answer in two
 * writes, to check that a reply split across reads is joined before it is used.
 */
package com.galdenex.DoubtGanga;

import static com.galdenex.DoubtGanga.Activated.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ib.net.TCPClient;
import com.ib.stubs.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ShowReportTest {

	@Before
	public void servers() throws Exception {
		// Runs before every test so the screen's network calls have local servers to reach;
		// aReplyInTwoPartsIsReadWhole stops them and restarts them in its finally block.
		Servers.start();
	}

	static showreport open(Intent intent) {
		// setup takes the activity through create, start and resume, so the returned screen has
		// already read its extras and filled its views.
		return Robolectric.buildActivity(showreport.class, intent).setup().get();
	}

	static showreport caller(String callType, String branch, String roll) {
		// Every extra is a string, and the header asserted later is built from them: CallType
		// "Incoming", Branch "MPC" and Roll "10501" give the line "Branch :MPC Roll:10501".
		return open(new Intent(App.appContext, showreport.class).putExtra("Mobileno", "9200000001").putExtra("CallType", callType)
				.putExtra("CallFrom", "2").putExtra("Branch", branch).putExtra("Roll", roll).putExtra("sName", "Kiran Das")
				.putExtra("pName", "Ravi Das").putExtra("CallerName", "Kiran Das").putExtra("LrNo", "0"));
	}

	static String text(showreport s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowsTheReportOfBranchAndRoll() throws Exception {
		showreport s = caller("Incoming", "MPC", "10501");
		assertEquals("Incoming", text(s, R.id.txtCallType));
		assertEquals("9200000001(Student:Kiran)\nBranch :MPC Roll:10501\n Student:Kiran Das\nParent:Ravi Das", text(s, R.id.txtBran));
		s.findViewById(R.id.ButtonDetails).performClick();
		ShadowWebView web = shadowOf((WebView) s.findViewById(R.id.webview));
		// The details load finishes off the main thread, so the test polls until the web view has
		// received data rather than checking right after the click.
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		String page = web.getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h3>Kiran Das</h3><p>Branch: MPC Roll: 10501 Mobile: 9200000001"));
		// The page shown must equal, character for character, the decrypted report file saved
		// under reports/ as branch plus roll, here MPC10501.bsd, so the report is also kept on the
		// device.
		assertEquals(page, clsSecurity.OpenEncryptedBSD(App.ibPath + "/reports/MPC10501.bsd"));
		s.findViewById(R.id.ButtonExit).performClick();
		assertTrue(s.isFinishing());
	}

	/** What an incoming call does on a phone: the caller report for the number. */
	static showreport call(String number) {
		netConn.getContactinfo(number, App.appContext);
		// getContactinfo returns no screen; it starts an activity on the application context, so
		// the test takes the started intent from the application's shadow and opens it.
		Intent started = shadowOf((Application) App.appContext).getNextStartedActivity();
		assertEquals(showreport.class.getName(), started.getComponent().getClassName());
		return open(started);
	}

	@Test
	public void getContactinfoShowsTheCallersDetailsFromTheServer() throws Exception {
		showreport s = call("9200000002");
		assertEquals("9200000002(Student:Meera)\nBranch :BiPC Roll:10502\n Student:Meera Iyer\nParent:", text(s, R.id.txtBran));
		s.findViewById(R.id.ButtonDetails).performClick();
		ShadowWebView web = shadowOf((WebView) s.findViewById(R.id.webview));
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h3>Meera Iyer</h3><p>Branch: BiPC Roll: 10502"));
		s.findViewById(R.id.Buttonrptcall).performClick();
		// Buttonrptcall starts an ACTION_CALL intent with a tel: Uri for the caller's number.
		Intent call = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:9200000002", call.getDataString());

		// the next calls, the first screen still open: a teacher (a lecturer) and an unknown number
		assertEquals("9100000002(Lr Vikram(PHYSICS))\nLr Vikram Singh\nLr No.:0", text(call("9100000002"), R.id.txtBran));
		// An unknown number still opens the screen, with branch, roll and names left empty.
		assertEquals("9300000000(Unknown:)\nBranch : Roll:\n Student:\nParent:", text(call("9300000000"), R.id.txtBran));
	}

	/** A server on port that answers one request line in two writes, 200 ms apart. */
	static ServerSocket twoParts(int port, String first, String second) throws Exception {
		ServerSocket server = new ServerSocket();
		// Reuse-address lets a port be bound again while an earlier socket on it is still closing,
		// so repeated runs can use the same fixed ports.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				// Exactly one request line is read before answering, so the reply only starts
				// after the client has sent its request.
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				OutputStream out = s.getOutputStream();
				out.write(first.getBytes());
				// The 200 ms gap makes the client's first read return only the first part; a
				// reader that stopped after one read would get "Request " instead of "Request
				// stored".
				Thread.sleep(200);
				out.write(second.getBytes());
			} catch (Exception e) {
				// the test fails on what it read
			}
		}).start();
		return server;
	}

	@Test
	public void aReplyInTwoPartsIsReadWhole() throws Exception {
		try (ServerSocket astra = twoParts(21021, "Request ", "stored")) {
			// Port 21021 serves sendAstraOnNewSocket, which must return both parts joined.
			assertEquals("Request stored", netConn.sendAstraOnNewSocket("AnDr01d_cmd7:x", false));
		}
		try (ServerSocket main = twoParts(21022, "20012", ",3")) {
			TCPClient client = new TCPClient();
			client.connect("127.0.0.1", 21022);
			client.send("VPCMD");
			assertEquals("20012,3", client.receiveString());
			client.disconnect();
		}
		// The stub servers are stopped and the cached connection dropped, so the report lookup
		// below has to open a fresh connection to the two-part server on 21017.
		Servers.stop();
		netConn.disconnect();
		try (ServerSocket reports = twoParts(21017, "2~Kiran Das~MPC", "~10501~Kiran Das~~0")) {
			// The split falls inside the tilde-separated record, so the header only comes out
			// right if both parts are read and joined.
			assertEquals("9200000001(Student:Kiran)\nBranch :MPC Roll:10501\n Student:Kiran Das\nParent:", text(call("9200000001"), R.id.txtBran));
		} finally {
			netConn.disconnect();
			// Restarting in finally leaves the stub servers running for later tests even when the
			// assertion fails.
			Servers.start();
		}
	}

	@Test
	public void unknownRollStartedManuallyIsToastedNotShown() throws Exception {
		showreport s = caller("Start Manually", "MPC", "99999");
		// For "Start Manually" with a roll the server has no report for, the result is a toast,
		// which appears asynchronously.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("<html>No report for branch MPC roll 99999</html>", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());
		// A missing report leaves no MPC99999.bsd file behind.
		assertTrue(!new File(App.ibPath + "/reports/MPC99999.bsd").exists());
	}
}
