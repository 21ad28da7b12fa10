/*
 * Tests the doubts screen between students and teachers against the stub server, whose state is
 * read through State.get(). A student's doubt goes from sent to delivered once the teacher's phone
 * fetches it, and a teacher's sync stores a doubt and its picture. Asking is refused by service
 * status, cleared and not-cleared marks reach the server, dropped connections are noticed, and
 * recycled rows show only their own doubt. The helpers at the end send single packets as another
 * phone would and read the open screen's static adapter, so row and position need a
 * Doubts_Activity opened first.
 */
package com.ib.chat;

import static com.galdenex.DoubtGanga.Activated.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenex.DoubtGanga.Activated;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.PushNotificationService;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.dgSettings;
import com.ib.net.DGClient;
import com.ib.net.NetworkSettings;
import com.ib.net.PacketFactory;
import com.ib.net.TCPClient;
import com.ib.net.dataSync;
import com.ib.stubs.State;
import com.ib.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Doubts_ActivityTest {
	/**
	 * Phone numbers used as user ids, both in packets and in stored rows.
	 */
	static final String TEACHER = "9100000001", TEACHER2 = "9100000002", STUDENT = "9200000001", STUDENT2 = "9200000002";
	PushNotificationService service;

	@After
	public void stopService() {
		// The push service runs a sync loop; ending it after each test keeps it off the next
		// test's data.
		if (service != null) service.onDestroy();
	}

	@Test
	public void askedDoubtTurnsSentThenDelivered() throws Exception {
		Activated.as(STUDENT, "Kiran Das", true);
		// Server on, expiry far ahead and five doubts allowed, so sending is permitted.
		serviceStatus(1, "2099-01-01 00:00:00", 5);
		App.networkAvailable = true;
		service = Activated.startPushService();
		Doubts_Activity a = open(TEACHER);
		File picture = picture();
		a.findViewById(R.id.attach_btn).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picked picture comes back as a file Uri, as a picker's result would.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		((EditText) a.findViewById(R.id.doubt_et)).setText("Why is the sky blue?");
		a.findViewById(R.id.send_btn).performClick();
		int last = Doubts_Activity.mAdapter.getCount() - 1;
		// The attached picture is copied under photos/ in the app's folder, and the row points at
		// the copy.
		assertTrue(row(last).imageUrl.startsWith(App.ibPath + "photos/"));
		// Sending happens on another thread; the row turns SENT only once the server has answered
		// with a doubt number.
		waitFor(() -> row(last).getMessageStatus() == Status.SENT);
		int number = row(last).getDoubtNo();
		assertTrue(number > 1500);
		// The stub server's state is shared with its threads, so it is read while holding its
		// lock.
		synchronized (State.get()) {
			State.Doubt d = State.get().doubts.get(number);
			// The expected string joins from, to, text and subject; subject 1 is the teacher's
			// subject.
			assertEquals("of the teacher's subject", STUDENT + TEACHER + "Why is the sky blue? 1", d.from + d.to + d.text + " " + d.subject);
			// The server holds the uploaded bytes under the doubt's url, identical to the picked
			// file.
			assertArrayEquals(FileUtils.ReadFile(picture), State.get().files.get(d.url));
		}
		// the teacher's phone fetches it (its packets)
		assertTrue(send(117, TEACHER + ";6;91").contains(number + ","));
		send(120, number + ";" + TEACHER + ";6;91");
		// Only after the teacher's phone fetched the doubt does DELIVERED reach the open screen
		// and the database.
		waitFor(() -> row(last).getMessageStatus() == Status.DELIVERED);
		assertEquals(Status.DELIVERED.ordinal(), intColumn("select status from dgdoubts where doubtno=" + number));
	}

	@Test
	public void teachersSyncStoresTheDoubtAndItsImage() throws Exception {
		Activated.as(TEACHER2, "Vikram Singh", false);
		// the student's phone asks: its upload and packet 116
		File picture = picture();
		// uploadFile returns the name the server stored the upload under, which the ask packet
		// then carries.
		String url = dataSync.uploadFile(picture.getPath(), "1");
		int number = ask(STUDENT2, TEACHER2, url, "Integrate x");
		// After the ask, the mismatch check reports pending doubts for this teacher.
		assertTrue(dataSync.syncDataMismatch().startsWith("Pending="));
		// The first sync stores at least one doubt; a second one right after finds none, so a
		// doubt is stored only once.
		assertTrue(dataSync.syncDoubts(6) > 0);
		assertEquals(0, dataSync.syncDoubts(6));
		ActivityController<Doubts_Activity> screen = Robolectric.buildActivity(Doubts_Activity.class,
				new Intent().putExtra(DGSolutionViewerActivity.EXTRA_TOUID, STUDENT2)).setup();
		Doubts_Activity a = screen.get();
		// The row is looked up by doubt number, since its position in the list is not fixed.
		DoubtMessage m = row(position(number));
		assertEquals(MessageType.IMAGE, m.getMessageType());
		assertEquals("Integrate x", m.getMessageText());
		// The image stored on this phone has the same bytes as the uploaded file.
		assertArrayEquals(FileUtils.ReadFile(picture), FileUtils.ReadFile(new File(m.imageUrl)));
		// On a teacher's screen the ask bar is GONE.
		assertEquals(View.GONE, a.findViewById(R.id.ask_layout).getVisibility());
		ListView list = Doubts_Activity.mRecyclerView;
		// A tap opens the conversation for the doubt; a long press below opens the solution viewer
		// in write mode "1".
		list.performItemClick(null, position(number), 0);
		Intent conversation = shadowOf(a).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals("" + number, conversation.getStringExtra("DOUBTNO"));
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(number), 0);
		Intent answer = shadowOf(a).getNextStartedActivity();
		assertEquals(DGSolutionViewerActivity.class.getName(), answer.getComponent().getClassName());
		assertEquals("1", answer.getStringExtra(DGSolutionViewerActivity.EXTRA_WRITE_MODE));
		// the student clears it (its packet 126); the teacher's check (132) marks it cleared, shown on coming back
		assertEquals("" + number, send(126, number + ";2;5;" + STUDENT2 + ";91"));
		// The teacher's mismatch check now reports the clear; pause then resume reloads the list,
		// which shows action 2.
		assertTrue(dataSync.syncDataMismatch().startsWith("SetCleared="));
		screen.pause().resume();
		assertEquals(2, row(position(number)).getDoubtAction());
	}

	@Test
	public void askingIsRefusedUnlessTheServiceIsActive() throws Exception {
		Activated.as(STUDENT, "Kiran Das", true);
		Doubts_Activity a = open(TEACHER);
		((EditText) a.findViewById(R.id.doubt_et)).setText("What is a vector?");
		// Each row gives server status, expiry and doubts left, then the status code whose message
		// must be toasted: server off gives 99, an expiry already past gives -1, no doubts left
		// gives 2.
		Object[][] refusals = {{0, "", 5, 99}, {1, "2000-01-01 00:00:00", 5, -1}, {1, "2099-01-01 00:00:00", 0, 2}};
		for (Object[] r : refusals) {
			serviceStatus((Integer) r[0], (String) r[1], (Integer) r[2]);
			a.findViewById(R.id.send_btn).performClick();
			assertEquals(dgSettings.getStatusMessage((Integer) r[3]), ShadowToast.getTextOfLatestToast());
		}
		// No refused attempt may add a row to the screen or a doubt to the database.
		assertEquals(0, Doubts_Activity.mAdapter.getCount());
		assertEquals(0, intColumn("select count(*) from dgdoubts"));
	}

	@Test
	public void clearedAndNotClearedReachTheServer() throws Exception {
		Activated.as(STUDENT2, "Meera Iyer", true);
		App.networkAvailable = true;
		int[] numbers = new int[2];
		for (int i = 0; i < 2; i++) { // asked earlier and answered (daction 3)
			numbers[i] = ask(STUDENT2, TEACHER2, "", "Q" + i);
			// A local copy of each doubt, already delivered and answered, so the screen offers the
			// clear choices for it.
			App.sdm.insertDGDoubts("Q" + i, "", 0, TEACHER2, 0, i, Status.DELIVERED.ordinal(), 0, numbers[i], 0, 0, 3, "", 1);
		}
		open(TEACHER2);
		ListView list = Doubts_Activity.mRecyclerView;
		for (int i = 0; i < 2; i++) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
			// Picking item i sets action 5 + i: item 0 gives 5 (cleared), item 1 gives 6 (not
			// cleared).
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			assertEquals(5 + i, row(i).getDoubtAction());
		}
		service = Activated.startPushService();
		// Starting the push service sends the queued actions; both queues empty means both were
		// sent.
		waitFor(() -> App.updateClearedActions_al.isEmpty() && App.updateNotClearedActions_al.isEmpty());
		synchronized (State.get()) {
			// On the server a cleared mark becomes status 2 and a not-cleared one status 6, while
			// the phone keeps actions 5 and 6.
			assertEquals(2, State.get().doubts.get(numbers[0]).status);
			assertEquals(6, State.get().doubts.get(numbers[1]).status);
		}
		assertEquals(5, intColumn("select daction from dgdoubts where doubtno=" + numbers[0]));
		assertEquals(6, intColumn("select daction from dgdoubts where doubtno=" + numbers[1]));
	}

	@Test
	public void aFetchTheServerAnswersByClosingFailsAndTheClosedConnectionShows() throws Exception {
		Activated.as(TEACHER, "Anita Rao", false);
		synchronized (State.get()) {
			State.get().files.put("swupds/dg2.apk", new byte[] {1, 2, 3});
		}
		TCPClient client = new TCPClient();
		client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
		// The downloaded bytes land in the app's own file dwdgx0st.bsd.
		assertTrue(dataSync.downloadApk("swupds", "dg2.apk", 3, true, client));
		assertArrayEquals(new byte[] {1, 2, 3}, FileUtils.ReadFile(App.appContext.getFileStreamPath("dwdgx0st.bsd")));
		// a file the server lacks: it closes the connection
		assertFalse(dataSync.downloadFile("gone.png", App.ibPath + "photos/", "gone.png", 10, client));
		byte[] packet = PacketFactory.createPacket(117, TEACHER + ";6;91");
		// Up to 50 sends, 20 ms apart, stopping at the first one that fails, which comes once the
		// closed connection is noticed.
		for (int i = 0; i < 50 && client.sendBytes(packet, packet.length); i++) Thread.sleep(20);
		assertFalse(client.isConnected());

		App.networkAvailable = true;
		// DGClient connects on its own thread when the network flag is on, hence the wait.
		DGClient kept = new DGClient(null);
		waitFor(kept::isConnected);
		Thread.sleep(200); // a keep-alive sent on connecting goes first, not in the same read as the next packet
		// The socket in use is kept so the test can see it replaced after the server closes on the
		// missing-file request.
		java.net.Socket first = kept.socket;
		packet = PacketFactory.createPacket(6, "ibdwd;gone.png;0;0");
		kept.sendBytes(packet, packet.length);
		// The client reconnects on its own, on a new socket.
		waitFor(() -> kept.socket != first && kept.isConnected());
		App.DoubtGangaOpened = true;
		kept.disconnect();
		kept.join();
		assertTrue("the old socket is closed", first.isClosed());
		App.DoubtGangaOpened = false;
	}

	@Test
	public void recycledRowsShowOnlyTheirOwnDoubt() throws Exception {
		ArrayList<DoubtMessage> doubts = new ArrayList<>();
		doubts.add(new DoubtMessage("Asked", picture().getPath(), Status.DELIVERED, MessageType.IMAGE, 1, 1000, 0, TEACHER, 1601, 7, 0, ""));
		doubts.add(new DoubtMessage("Waiting", "", Status.PENDING, MessageType.AUDIO, 2, 2000, 0, TEACHER, 1602, 7, 0, ""));
		// A null image path must not throw, and the third row's author text ends with its doubt
		// number 1603.
		doubts.add(new DoubtMessage("No path", null, Status.PENDING, MessageType.IMAGE, 3, 3000, 0, TEACHER, 1603, 7, 0, ""));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Both adapters go through the same recycling checks.
		for (BaseAdapter adapter : new BaseAdapter[] {new DoubtsListAdapter(doubts, a), new DoubtsBoardCastAdapter(doubts, a)}) {
			View row = adapter.getView(1, adapter.getView(0, null, null), null);
			Activated.idleFor(1000); // the picture's load has ended by now
			assertNull(((ImageView) row.findViewById(R.id.user_reply_status)).getDrawable());
			assertEquals(R.drawable.attach_audio, shadowOf(((ImageView) row.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
			adapter.getView(2, row, null);
			assertTrue(((TextView) row.findViewById(R.id.chat_company_reply_author)).getText().toString().endsWith("1603"));
		}
	}

	/**
	 * Sets the three static settings the send button checks before a doubt is asked.
	 */
	static void serviceStatus(int server, String expiry, int maxDoubts) {
		dgSettings.AppServerStatus = server;
		dgSettings.AppExpireDate = expiry;
		dgSettings.AppMaxDoubtsCanAsk = maxDoubts;
	}

	static Doubts_Activity open(String toUserId) {
		return Robolectric.buildActivity(Doubts_Activity.class, new Intent().putExtra(DGSolutionViewerActivity.EXTRA_TOUID, toUserId)).setup().get();
	}

	static DoubtMessage row(int position) {
		// Reads from the static adapter of the most recently opened Doubts_Activity.
		return (DoubtMessage) Doubts_Activity.mAdapter.getItem(position);
	}

	static int position(int doubtNo) {
		for (int i = 0; i < Doubts_Activity.mAdapter.getCount(); i++)
			if (row(i).getDoubtNo() == doubtNo) return i;
		// -1 when no row holds that number.
		return -1;
	}

	/**
	 * Returns the first column of the first row as an int; the query must return at least one row.
	 */
	static int intColumn(String query) {
		Cursor c = App.sdm.readRawQueryToCursor(query);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	static File picture() throws Exception {
		File file = File.createTempFile("board", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 40 by 30 PNG: small, but a real image file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A doubt asked as a phone asks it (packet 116, an image by its uploaded name, question code 7); its number. */
	public static int ask(String from, String to, String url, String text) {
		// The reply has the form "doubtno=N", so the prefix is removed before parsing; type is 1
		// when a url is given and 0 otherwise.
		return Integer.parseInt(send(116, "from=" + from + "&to=" + to + "&url=" + url + "&type=" + (url.isEmpty() ? 0 : 1) + "&msg=" + text
				+ "&mid=1&did=0&qnc=7&ref=&cc=91").replace("doubtno=", ""));
	}

	/** One packet as another phone would send it. */
	public static String send(int cmd, String payload) {
		TCPClient client = new TCPClient();
		client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
		byte[] packet = PacketFactory.createPacket(cmd, payload);
		client.sendBytes(packet, packet.length);
		// A new connection per packet; the reply is read up to its end marker, which is then
		// removed.
		String reply = client.receive("</se1fie>").replace("</se1fie>", "");
		client.disconnect();
		return reply;
	}
}
