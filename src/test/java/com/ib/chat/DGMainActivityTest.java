/*
 * Tests the hub screen DGMainActivity: the contact list filled by background sync passes, the menu
 * whose screens depend on user type and app kind, and a row reused after an ad row. It also checks
 * the notification raised when a pushed sync brings a new doubt. Every hub built is kept in hubs
 * and the push service in service, so the After method can destroy what a test left running.
 * syncPass builds DoubtGangaBGService from the intent the hub started and waits for its end toast,
 * so sync work happens in the test's order.
 */
package com.ib.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenex.DoubtGanga.Activated;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.DoubtGangaBGService;
import com.galdenex.DoubtGanga.DoubtGanga_Profile;
import com.galdenex.DoubtGanga.PushNotificationService;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.SettingsActivity;
import com.galdenex.DoubtGanga.dgSettings;
import com.galdenex.DoubtGanga.reportsActivity;
import com.ib.stubs.Push;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DGMainActivityTest {
	/**
	 * Controllers of every hub built by hub(), kept so close() can tear down the ones still alive.
	 */
	final List<ActivityController<DGMainActivity>> hubs = new ArrayList<>();
	PushNotificationService service;

	DGMainActivity hub() {
		hubs.add(Robolectric.buildActivity(DGMainActivity.class).setup());
		return hubs.get(hubs.size() - 1).get();
	}

	@After
	public void close() {
		// Only hubs not yet destroyed are paused, stopped and destroyed; a test may already have
		// destroyed its own.
		for (ActivityController<DGMainActivity> hub : hubs)
			if (!hub.get().isDestroyed())
				hub.pause().stop().destroy();
		if (service != null)
			service.onDestroy(); // ends its sync loop
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs one DoubtGangaBGService pass as Android would for the intent, until the screen shows its end. */
	static void syncPass(Intent sync) throws InterruptedException {
		// The toast record is cleared first, so the end toast of an earlier pass cannot satisfy
		// this pass's wait.
		ShadowToast.reset();
		// Flags 0 and start id 1, as for a first start of the service.
		Robolectric.buildService(DoubtGangaBGService.class, sync).create().startCommand(0, 1);
		Activated.waitFor(() -> "Sync End!".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The hub's start of DoubtGangaBGService (App's start of PushNotificationService comes first). */
	static Intent startedSync() {
		Intent sync;
		// The application's started-service intents are read in order, skipping those without a
		// component, until the sync service's intent comes up.
		do sync = shadowOf(App.getInstance()).getNextStartedService(); while (sync.getComponent() == null);
		assertEquals(DoubtGangaBGService.class.getName(), sync.getComponent().getClassName());
		return sync;
	}

	@Test
	public void showsTheServedContactsWithTheirDoubtCounts() throws Exception {
		Activated.as("9200000001", "Kiran Das", true);
		// A feedback and a video-watch record are stored unsynced; later counts with msync=1 show
		// that a pass sent both.
		App.sdm.insertDGFeedbacks(1601, "1", "a", "clear", "4.5", "0");
		App.sdm.insertMVideosWatch(7, "2024-01-01", "80", "0");
		// Two doubts from the same contact, one with action 2 and one with action 1; the badge
		// asserted below reads 1, so only one of them counts as pending.
		App.sdm.insertDGDoubts("cleared", "", 0, "9100000001", 0, 1, 1, 0, 1601, 0, 1, 2, "", 1);
		App.sdm.insertDGDoubts("open", "", 0, "9100000001", 0, 2, 1, 0, 1602, 0, 1, 1, "", 1);
		DGMainActivity hub = hub();
		service = Activated.startPushService();
		// Opening the hub sets both App flags; destroying it must clear them again, as checked at
		// the end.
		assertTrue(App.DoubtGangaOpened && App.MessengerStarted);
		Intent sync = startedSync();
		ListView users = hub.findViewById(R.id.users_listview);
		// With the network flag off, a pass ends with the failure toast instead of syncing.
		App.networkAvailable = false;
		syncPass(sync);
		assertTrue(ShadowToast.showedToast("Sync Failed!\nNo network available"));
		App.networkAvailable = true;
		// Up to two more passes run, stopping as soon as the list has rows.
		for (int pass = 0; pass < 2 && users.getCount() == 0; pass++)
			syncPass(sync); // contacts come every other pass
		idle();
		assertEquals(1, Doubts_ActivityTest.intColumn("select count(*) from dgfeedbacks where msync=1")); // the server took them
		assertEquals(1, Doubts_ActivityTest.intColumn("select count(*) from mvideoswatch where msync=1"));

		assertEquals(2, users.getCount());
		// Contacts from the server also fill App.Users_hm, mapping number to name.
		assertEquals("Vikram Singh", App.Users_hm.get("9100000002"));
		View anita = users.getChildAt(0);
		assertEquals("Anita Rao (MPC)", ((TextView) anita.findViewById(R.id.name_textview)).getText().toString());
		TextView pending = anita.findViewById(R.id.unread_messages_textview2);
		assertEquals(View.VISIBLE, pending.getVisibility());
		assertEquals("1", pending.getText().toString());
		// INVISIBLE rather than GONE keeps the badge's space on rows without pending doubts.
		assertEquals(View.INVISIBLE, users.getChildAt(1).findViewById(R.id.unread_messages_textview2).getVisibility());

		// A plain click opens Doubts_Activity for the contact, with its number in the TOUID extra.
		users.performItemClick(anita, 0, 0);
		Intent doubts = shadowOf(hub).getNextStartedActivity();
		assertEquals(Doubts_Activity.class.getName(), doubts.getComponent().getClassName());
		assertEquals("9100000001", doubts.getStringExtra("TOUID"));

		hubs.get(0).pause().stop().destroy();
		assertFalse(App.DoubtGangaOpened || App.MessengerStarted);
	}

	@Test
	public void aUserRowAfterAnAdRowShowsItsName() {
		List<UsersItem> users = new ArrayList<>();
		users.add(new UsersItem("-8", "", null, "", 0, 0, 0, 0, "", "", "", 0, false, 0, 0)); // no picture: nothing loads later
		users.add(new UsersItem("9100000001", "Anita Rao", "", "", 0, 0, 0, 0, "MPC", "", "", 1, false, 0, 1));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ChatDialogListAdapter adapter = new ChatDialogListAdapter(a, users, a);
		// The user row is built first and then handed to the ad row as a recycled view, as a list
		// would do.
		View row = adapter.getView(1, null, null);
		try {
			adapter.getView(0, row, null); // the ad row, up to its picture (Glide's placeholder needs support-v7, absent here)
		} catch (NoClassDefFoundError absent) { }
		// Binding the user again into the view the ad row used must make name_textview visible.
		adapter.getView(1, row, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.name_textview).getVisibility());
	}

	static Intent menu(DGMainActivity hub, String section) {
		ListView menu = hub.findViewById(R.id.menu_listview);
		// The home button toggles the menu, so it is pressed only when the menu is not already
		// shown.
		if (menu.getVisibility() != View.VISIBLE)
			shadowOf(hub).clickMenuItem(android.R.id.home);
		idle();
		View users = hub.findViewById(R.id.users_listview);
		// Equal widths show the list still spans its parent, so the menu is laid over it and does
		// not squeeze it.
		assertEquals("the menu opens over the list", ((View) users.getParent()).getWidth(), users.getWidth());
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (((TextView) row.findViewById(R.id.name_textview)).getText().toString().equals(section)) {
				// A down then an up touch event tap the row; afterwards the menu must be GONE.
				row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
				idle();
				assertEquals(View.GONE, menu.getVisibility());
				return shadowOf(hub).getNextStartedActivity();
			}
		}
		// Reached only when no menu row carries the given title.
		return null;
	}

	static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void menuOpensItsScreens() throws Exception {
		Activated.as("9100000001", "Anita Rao", false);
		App.sdm.insertUsers("9200000001", "Kiran Das", "", "", "0", "2", "MPC", "", 10501, 0, 0);
		App.sdm.insertUsers("9200000002", "Meera Iyer", "", "", "0", "2", "BiPC", "", 10502, 0, 0);
		dgSettings.UserType = 0;
		DGMainActivity hub = hub();
		assertEquals(null, menu(hub, "Subjects")); // neither a student app nor a verifier

		assertEquals(null, menu(hub, "Search"));
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(search).getView()).setText("10502");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Roll 10502 belongs to the second contact inserted, so list position 1 ends up checked.
		assertEquals(1, ((ListView) hub.findViewById(R.id.users_listview)).getCheckedItemPosition());

		Intent profile = menu(hub, "Profile");
		assertEquals(DoubtGanga_Profile.class.getName(), screen(profile));
		assertEquals("9100000001", profile.getStringExtra("MOBILE"));
		assertEquals("Anita Rao", profile.getStringExtra("UNAME"));
		assertEquals(reportsActivity.class.getName(), screen(menu(hub, "Report")));
		assertEquals(SettingsActivity.class.getName(), screen(menu(hub, "Settings")));

		dgSettings.UserType = 1;
		// A fresh hub is built after each change, so its menu is made again under the new user
		// type or app kind.
		hub = hub();
		assertEquals(gangotriVerifyActivity.class.getName(), screen(menu(hub, "Subjects")));
		App.IsStudentApp = true;
		hub = hub();
		assertEquals(MainStudentActivity.class.getName(), screen(menu(hub, "Subjects")));
		dgSettings.UserType = 0;
	}

	@Test
	public void aPassThatStoresANewDoubtBringsTheNotification() throws Exception {
		Activated.as("9100000001", "Anita Rao", false);
		App.networkAvailable = true;
		// The flag starts false and must still be false after the notification.
		App.showPendingNotification = false;
		hub();
		service = Activated.startPushService();
		Doubts_ActivityTest.ask("9200000001", "9100000001", "", "Why?"); // the student's phone asks this teacher
		// This pass pulls the doubt the student asked into this phone's dgdoubts table.
		syncPass(startedSync());
		assertEquals(1, Doubts_ActivityTest.intColumn("select count(*) from dgdoubts where muser='9200000001' and msgtext='Why?'"));

		Push.push("9100000001", 2, ""); // the server asks the phone to sync messages
		ShadowNotificationManager notifications = shadowOf((NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is raised off the main thread, so the test waits until the manager
		// holds one.
		Activated.waitFor(() -> notifications.size() > 0);
		assertEquals("New Message", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(App.showPendingNotification);
	}
}
