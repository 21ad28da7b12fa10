package com.galdenex.DoubtGanga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ib.stubs.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ShowReportTest {

	@Before
	public void servers() throws Exception {
		Servers.start();
	}

	static showreport open(Intent intent) {
		return Robolectric.buildActivity(showreport.class, intent).setup().get();
	}

	static showreport caller(String callType, String branch, String roll) {
		return open(new Intent(App.appContext, showreport.class).putExtra("Mobileno", "9200000001").putExtra("CallType", callType)
				.putExtra("CallFrom", "2").putExtra("Branch", branch).putExtra("Roll", roll).putExtra("sName", "Kiran Das")
				.putExtra("pName", "Ravi Das").putExtra("CallerName", "Kiran Das").putExtra("LrNo", "0"));
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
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
		until(() -> web.getLastLoadDataWithBaseURL() != null);
		String page = web.getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h3>Kiran Das</h3><p>Branch: MPC Roll: 10501 Mobile: 9200000001"));
		assertEquals(page, clsSecurity.OpenEncryptedBSD(App.ibPath + "/reports/MPC10501.bsd"));
		s.findViewById(R.id.ButtonExit).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void getContactinfoOpensTheScreenWithTheNumberAndCallDialsIt() throws Exception {
		netConn.getContactinfo("9200000002", App.appContext);
		assertEquals("9200000002\nMeera Iyer (student) Branch:BiPC Roll:10502", netConn.msgFromsrv);
		Intent started = shadowOf((Application) App.appContext).getNextStartedActivity();
		assertEquals(showreport.class.getName(), started.getComponent().getClassName());
		showreport s = open(started);
		assertTrue(text(s, R.id.txtBran).startsWith("9200000002("));
		ShadowWebView web = shadowOf((WebView) s.findViewById(R.id.webview));
		until(() -> ShadowToast.getTextOfLatestToast() != null || web.getLastLoadDataWithBaseURL() != null); // getContactinfo's loadDetails
		s.findViewById(R.id.Buttonrptcall).performClick();
		Intent call = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:9200000002", call.getDataString());
	}

	@Test
	public void unknownRollStartedManuallyIsToastedNotShown() throws Exception {
		showreport s = caller("Start Manually", "MPC", "99999");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("<html>No report for branch MPC roll 99999</html>", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());
		assertTrue(!new File(App.ibPath + "/reports/MPC99999.bsd").exists());
	}
}
