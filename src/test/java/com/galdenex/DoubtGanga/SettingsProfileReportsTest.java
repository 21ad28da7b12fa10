/*
 * Tests the settings screen, the profile form and the reports page against the servers and their
 * shared State. Settings chosen on screen are saved and read back by App.onCreate. The profile
 * form is checked field by field, stored in the dgprofile table and marked synced after the "done"
 * toast. The background service's pass sends rows whose msync is 0. The reports page is fetched
 * from the URL its WebView loads and checked against a user and doubt added to State. State is
 * changed only under its lock, and what a test adds is removed again.
 */
package com.galdenex.DoubtGanga;

import static com.galdenex.DoubtGanga.Activated.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ib.chat.Doubts_ActivityTest;
import com.ib.sqlite.SqliteDataManager;
import com.ib.stubs.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsProfileReportsTest {

	static void waitForToast(String text) throws Exception {
		// Only the latest toast is compared, so an earlier toast with the same text does not end
		// the wait.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void settingsSavedAndReadBackByAppAtNextStart() throws Exception {
		Activated.as("5550100003", "Tester", true);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Offline mode, sync position 2 and sound off are chosen through the widgets. dgSettings
		// is then given other values, so App.onCreate must restore the saved ones: networkMode 0,
		// syncTime 30, soundNotification 0.
		s.findViewById(R.id.OfflineRadio).performClick();
		((Spinner) s.findViewById(R.id.synctimespinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		s.findViewById(R.id.tgBtnSndNoti).performClick();
		dgSettings.networkMode = 1;
		dgSettings.syncTime = 0;
		dgSettings.soundNotification = 1;
		UserInfo.MobileNo = "5550000003"; // App keeps the saved mode and sync time for its own few numbers only
		App.getInstance().onCreate();
		assertEquals(0, dgSettings.networkMode);
		assertEquals(30, dgSettings.syncTime);
		assertEquals(0, dgSettings.soundNotification);
		s.findViewById(R.id.backbtn).performClick();
		assertTrue(s.isFinishing());

		UserInfo.MobileNo = "9200000001";
		s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// For 9200000001 the screen disables both the mode radio and the sync spinner, and
		// networkMode keeps the 1 set above.
		assertFalse(s.findViewById(R.id.OfflineRadio).isEnabled() || s.findViewById(R.id.synctimespinner).isEnabled());
		assertEquals(1, dgSettings.networkMode);
		// dgSettings is static, so the values changed here are reset for the tests that follow.
		dgSettings.studentGuru = 0;
		dgSettings.soundNotification = 1;
	}

	@Test
	public void deactivationIsRefusedAndNothingIsDeactivated() throws Exception {
		Activated.as("9200000001", "Kiran Das", true);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		s.findViewById(R.id.Deactivebtn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
		assertTrue(DeviceInfo.getIsDeviceActivated());
	}

	static DoubtGanga_Profile profile(String mobile, String name) {
		// The profile screen takes the mobile number and name from the MOBILE and UNAME extras.
		return Robolectric.buildActivity(DoubtGanga_Profile.class, new Intent(App.appContext, DoubtGanga_Profile.class)
				.putExtra("MOBILE", mobile).putExtra("UNAME", name)).setup().get();
	}

	static int synced(String mobile) {
		// Returns msync from the mobile's dgprofile row: 1 after a confirmed send, 0 when unsent,
		// -1 when no row exists.
		try (Cursor c = App.sdm.readRawQueryToCursor("select msync from dgprofile where mmobile='" + mobile + "'")) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	@Test
	public void profileIsCheckedStoredSentAndMarkedSynced() throws Exception {
		Activated.as("9200000002", "Meera Iyer", true);
		DoubtGanga_Profile p = profile("9200000002", "Meera Iyer");
		assertEquals("9200000002", ((TextView) p.findViewById(R.id.mobileno_txt)).getText().toString());
		assertEquals("Meera Iyer", ((TextView) p.findViewById(R.id.name_txt)).getText().toString());
		// Submit checks class, then city, then state, shows one toast for the first missing field
		// and stops there. Spinner position 11 ends up as class "11" on the server.
		p.findViewById(R.id.submit_btn).performClick();
		assertEquals("Select class", ShadowToast.getTextOfLatestToast());
		((Spinner) p.findViewById(R.id.cls_spinner)).setSelection(11);
		p.findViewById(R.id.submit_btn).performClick();
		assertEquals("Please enter your city", ShadowToast.getTextOfLatestToast());
		((EditText) p.findViewById(R.id.city_txt)).setText("Pune");
		p.findViewById(R.id.submit_btn).performClick();
		assertEquals("Please enter state name", ShadowToast.getTextOfLatestToast());
		((EditText) p.findViewById(R.id.state_txt)).setText("Maharashtra");
		((EditText) p.findViewById(R.id.pin_txt)).setText("411001");
		((EditText) p.findViewById(R.id.regdno_txt)).setText("20777");
		p.findViewById(R.id.submit_btn).performClick();
		waitForToast("done");
		assertEquals(1, synced("9200000002"));
		// The server's user record holds every submitted field, read under State's lock.
		synchronized (State.get()) {
			State.User u = State.get().users.get("9200000002");
			assertEquals("11 Pune Maharashtra 411001 20777", u.cls + " " + u.city + " " + u.state + " " + u.pin + " " + u.roll);
			u.roll = "10502"; // the seed's, for the caller report's tests
		}

		p = profile("9200000002", "Meera Iyer");
		// Reopening the form reads the stored row back: class position 11 and city Pune.
		assertEquals(11, ((Spinner) p.findViewById(R.id.cls_spinner)).getSelectedItemPosition());
		assertEquals("Pune", ((EditText) p.findViewById(R.id.city_txt)).getText().toString());
		// With no photo taken, the photo dialog shows the placeholder drawable.
		p.showMyPhoto(null);
		ImageView photo = ShadowAlertDialog.getLatestDialog().findViewById(R.id.imagethumbView);
		assertEquals(R.drawable.placeholder_user, shadowOf(photo.getDrawable()).getCreatedFromResId());
		p.findViewById(R.id.skip_btn).performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void unsentProfileIsResentByTheSyncPass() throws Exception {
		Activated.as("9100000001", "Anita Rao", false);
		// The row is inserted with msync "0". The pass sends it, sets msync to 1, and the server's
		// record then shows class 12 and city Delhi.
		App.sdm.insertDG_ProfileTable("9100000001", 12, "Delhi", "Delhi", "", "0"); // as a submit without "done" leaves it
		assertEquals(0, synced("9100000001"));
		App.networkAvailable = true;
		Robolectric.buildIntentService(DoubtGangaBGService.class).create().get().onHandleIntent(new Intent());
		assertEquals(1, synced("9100000001"));
		synchronized (State.get()) {
			assertEquals("12 Delhi", State.get().users.get("9100000001").cls + " " + State.get().users.get("9100000001").city);
		}

		// the next pass, with nothing unsent, closes the profile and feedback cursors it opens
		List<Cursor> unsent = new ArrayList<>();
		// App.sdm is replaced by a subclass that keeps each cursor from the unsent-profile and
		// unsent-feedback queries, so after the second pass the test can check that both were
		// closed. The new manager is opened before use.
		App.sdm = new SqliteDataManager(App.appContext) {
			@Override
			public Cursor readRawQueryToCursor(String query, String... args) {
				Cursor c = super.readRawQueryToCursor(query, args);
				if (query.matches("select \\* from dg(profile|feedbacks) where msync=0.*"))
					unsent.add(c);
				return c;
			}
		};
		App.sdm.openDatabase();
		Robolectric.buildIntentService(DoubtGangaBGService.class).create().get().onHandleIntent(new Intent());
		// Exactly two such queries run, one for each table.
		assertEquals(2, unsent.size());
		for (Cursor c : unsent)
			assertTrue(c.isClosed());
	}

	@Test
	public void reportPageIsLoadedAndComputedFromTheServersData() throws Exception {
		Activated.as("9200000001", "Kiran Das", true);
		State st = State.get();
		State.User u = new State.User();
		State.Conv c = new State.Conv();
		synchronized (st) {
			// The new user's name contains '<', so the page must show it escaped as &lt;.
			u.mobile = c.to = "9300000099";
			u.name = "Report <Tester>";
			u.type = "student";
			st.users.put(u.mobile, u);
		}
		// asked of the PHYSICS teacher as a phone asks it, and answered
		int doubt = Doubts_ActivityTest.ask(u.mobile, "9100000002", "", "Q");
		synchronized (st) {
			c.id = 990001;
			c.doubtNo = doubt;
			c.from = "9100000002";
			st.convs.put(c.id, c);
		}
		try {
			reportsActivity r = Robolectric.buildActivity(reportsActivity.class).setup().get();
			String url = shadowOf((WebView) r.findViewById(R.id.wvreports)).getLastLoadedUrl();
			assertEquals("http://reports.service.example:21100//doubtgangareport", url);
			String page;
			try (InputStream in = new URL(url).openStream()) {
				// The \\A delimiter makes next() return the whole page in one piece.
				page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			}
			// The new user's row must appear with its name escaped and with exactly these cell
			// values.
			assertTrue(page, page.contains("<td>Report &lt;Tester></td><td>9300000099</td><td>student</td><td></td><td></td><td>1</td><td>1</td><td>0</td><td>0</td>"));
			// For the teacher and subject rows only positive counts are required, not exact
			// values.
			assertTrue(page, page.matches("(?s).*<td>Vikram Singh</td>(<td>[^<]*</td>){6}<td>[1-9]\\d*</td>.*"));
			assertTrue(page, page.matches("(?s).*<td>PHYSICS</td><td>[1-9]\\d*</td><td>[1-9]\\d*</td>.*"));
			r.exitReport(null);
			assertTrue(r.isFinishing());
		} finally {
			// The finally block removes the added user, doubt and conversation even when an
			// assertion fails, so later tests see State as it was.
			synchronized (st) {
				st.users.remove(u.mobile);
				st.doubts.remove(doubt);
				st.convs.remove(c.id);
			}
		}
	}
}
