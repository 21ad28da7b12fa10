/*
 * Tests teacher replies to a student's doubt as they pass through the server replacement. A text
 * reply is sent, fetched by the student and marked delivered. A refused reply is resent by the
 * push service. A drawn and spoken answer is recorded, synced and replayed. Tapping rows opens
 * image and video replies, and a reused list row shows only its own message. One process plays
 * both sides: `as` switches UserInfo.MobileNo and App.IsStudentApp between TEACHER and STUDENT
 * without signing in again. Screens read their rows from the static adapter and list of the latest
 * ConversationActivity.
 */
package com.ib.chat;

import static com.galdenex.DoubtGanga.Activated.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenex.DoubtGanga.Activated;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.PushNotificationService;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.UserInfo;
import com.ib.Player.VideoPlayer;
import com.ib.net.clsSecurity;
import com.ib.net.dataSync;
import com.ib.stubs.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
	static final String TEACHER = "9100000001", STUDENT = "9200000001";

	@Test
	public void textReplyIsSentFetchedByTheStudentAndDelivered() throws Exception {
		Activated.as(TEACHER, "Anita Rao", false);
		int doubt = doubt("");
		send(open(doubt), "Take x = 2 & y = 3");
		waitFor(() -> item(0).getMessageStatus() == Status.SENT);
		State.Conv conv = State.get().convs.get((int) item(0).getConvID());
		// The server stores the reply addressed to the student and sets the doubt's status to 3.
		assertEquals(STUDENT + "|Take x = 2 & y = 3|3", conv.to + "|" + conv.text + "|" + State.get().doubts.get(doubt).status);

		as(STUDENT);
		// The first sync lists the reply. The second returns 0 because the first one acknowledged
		// it.
		assertTrue(dataSync.syncConversations(0) > 0);
		assertEquals("no second listing once acknowledged", 0, dataSync.syncConversations(0));
		// The fetched reply is saved locally as from the other side (msgother=1), with the teacher
		// as its user.
		Cursor c = App.sdm.readRawQueryToCursor("select msgtext, muser from conversations where msgother=1 and doubtno=?", "" + doubt);
		assertTrue(c.moveToFirst());
		assertEquals("Take x = 2 & y = 3|" + TEACHER, c.getString(0) + "|" + c.getString(1));
		c.close();

		as(TEACHER);
		App.networkAvailable = true;
		App.canSyncMessages = true;
		// The push service needs the network and sync flags set. Its pass reports the student's
		// fetch, which turns the reply into DELIVERED.
		PushNotificationService service = Activated.startPushService();
		waitFor(() -> item(0).getMessageStatus() == Status.DELIVERED);
		service.onDestroy();
	}

	@Test
	public void replyRefusedByTheServerStaysPendingAndAPassResendsIt() throws Exception {
		Activated.as(TEACHER, "Anita Rao", false);
		int doubt = doubt("");
		// With the doubt gone from the server, the reply is refused; the doubt is put back
		// afterwards to let the resend succeed.
		State.Doubt unknown = State.get().doubts.remove(doubt);
		send(open(doubt), "See page 12");
		// The flag is set once sending has failed, which is when the message is known to be left
		// PENDING.
		waitFor(() -> App.canSendFailedMessages);
		assertEquals(Status.PENDING, item(0).getMessageStatus());

		State.get().doubts.put(doubt, unknown);
		App.networkAvailable = true;
		App.canSyncMessages = true;
		PushNotificationService service = Activated.startPushService();
		waitFor(() -> item(0).getMessageStatus() == Status.SENT);
		service.onDestroy();
		assertTrue(State.get().convs.values().stream().anyMatch(c -> c.doubtNo == doubt && c.text.equals("See page 12")));
	}

	@Test
	public void recordedAnswerReachesTheStudentAsABsdReplyThatReplays() throws Exception {
		Activated.as(TEACHER, "Anita Rao", false);
		String image = upload("q.png", png());
		int doubt = doubt(image);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Writes a sine of amplitude 40 into the odd bytes only (i = 0, 2, 4 gives offsets
				// 1, 3, 5), so the take is not silent.
				for (int i = 0; i + 1 < size; i += 2)
					buffer[offset + i + 1] = (byte) (40 * Math.sin(i / 9.0));
				try { Thread.sleep(40); } catch (InterruptedException e) { }
				return size;
			}
		});
		DGSolutionViewerActivity.start(App.appContext, App.ibPath + "photos/" + image, "", doubt, 1, 1, 0, STUDENT);
		// Building from the started intent opens the viewer just as `start` asked for it.
		DGSolutionViewerActivity viewer = Robolectric.buildActivity(DGSolutionViewerActivity.class,
				shadowOf(App.getInstance()).getNextStartedActivity()).setup().get();
		// Confirms the dialog, then waits until the picture's local copy is as long as the
		// server's.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> { synchronized (State.get()) { return new File(App.ibPath + "photos/" + image).length() == State.get().files.get(image).length; } });

		viewer.findViewById(R.id.btn_withaudio).performClick();
		// The drawing board is the first child of the layout's second child. The touch goes down
		// at (10, 20) and moves to (60, 80).
		View board = ((ViewGroup) ((ViewGroup) viewer.findViewById(R.id.writerLayout1)).getChildAt(1)).getChildAt(0);
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 60, 80, 0));
		// Recording keeps running for about ten 40 ms reads before it is stopped.
		Activated.idleFor(400);
		viewer.findViewById(R.id.btn_stop).performClick();
		viewer.findViewById(R.id.btn_reply).performClick();
		// The reply is sent once the server holds a type-2 conversation for the doubt.
		waitFor(() -> { synchronized (State.get()) { return State.get().convs.values().stream().anyMatch(c -> c.doubtNo == doubt && c.type == 2); } });
		viewer.findViewById(R.id.btn_withaudio).performClick(); // a new take can be sent too
		viewer.findViewById(R.id.btn_stop).performClick();
		assertTrue(viewer.findViewById(R.id.btn_reply).isEnabled());

		// Local conversations are deleted so the student's sync brings the reply in as row 0.
		App.sdm.deleteAll("conversations");
		as(STUDENT);
		dataSync.syncConversations(0);
		ConversationActivity screen = open(doubt);
		ListView list = ConversationActivity.mRecyclerView;
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent replay = shadowOf(screen).getNextStartedActivity();
		assertEquals("2", replay.getStringExtra(DGSolutionViewerActivity.EXTRA_MSG_TYPE));
		// Opens the stored take. Some packet has recorded the touch-down at (10, 20), and some
		// packet after the first holds audio.
		List<Object> packets = new ArrayList<>((List<?>) clsSecurity.OpenEncryptedBSDV2(item(0).imageUrl, "adm076du"));
		assertTrue(packets.stream().anyMatch(p -> new String((byte[]) p).contains("|D10,20,")));
		assertTrue(packets.stream().skip(1).anyMatch(p -> viewer.isAudioPacket((byte[]) p)));

		List<byte[]> played = new ArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		// Opening the replay intent plays the take back. Every buffer written to an AudioTrack is
		// collected.
		Robolectric.buildActivity(DGSolutionViewerActivity.class, replay).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> ShadowToast.showedToast("play finish"));
		assertTrue(played.size() > 0);
		// The sine source is a static setting, so it is removed before other tests run.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void tappingAnImageReplyOpensTheViewerAndAVideoReplyThePlayer() throws Exception {
		Activated.as(STUDENT, "Kiran Das", true);
		int doubt = doubt("");
		reply(doubt, 1, upload("a.png", png()));
		String video = upload("a.mp4", new byte[] {1, 2, 3});
		reply(doubt, 3, video);
		// The screen is set up before the sync. Pausing and resuming then reloads its list with
		// the two synced replies.
		ActivityController<ConversationActivity> shown = show(doubt).setup();
		dataSync.syncConversations(0);
		ConversationActivity screen = shown.pause().resume().get();
		ListView list = ConversationActivity.mRecyclerView;
		assertEquals(2, list.getCount());
		// The image reply (type 1) opens the viewer in message type 1 with write mode 0.
		list.performItemClick(null, 0, 0);
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(DGSolutionViewerActivity.class.getName() + "|1|0", viewer.getComponent().getClassName() + "|"
				+ viewer.getStringExtra(DGSolutionViewerActivity.EXTRA_MSG_TYPE) + "|" + viewer.getStringExtra(DGSolutionViewerActivity.EXTRA_WRITE_MODE));
		list.performItemClick(null, 1, 1);
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
		// The video reply opens the player on its local copy under videos/, and the copy exists.
		assertEquals(App.ibPath + "videos/" + video, player.getStringExtra("VFILE"));
		assertTrue(new File(player.getStringExtra("VFILE")).exists());
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnMessage() throws Exception {
		ArrayList<ConvMessage> rows = new ArrayList<>();
		rows.add(new ConvMessage("", Doubts_ActivityTest.picture().getPath(), UserType.SELF, Status.DELIVERED, MessageType.IMAGE, 1, 1000, 0, TEACHER, 1601, 0, ""));
		rows.add(new ConvMessage("", null, UserType.SELF, Status.PENDING, MessageType.AUDIO, 2, 2000, 0, TEACHER, 1601, 0, ""));
		ConvListAdapter adapter = new ConvListAdapter(rows, Robolectric.buildActivity(Activity.class).setup().get());
		// Row 0's view is passed back in as the recycled view for row 1. After its picture load
		// ends, nothing of row 0 may remain.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		Activated.idleFor(1000); // the picture's load has ended by now
		assertEquals("# 2", ((TextView) row.findViewById(R.id.chat_company_reply_author)).getText().toString());
		// A PENDING message shows no status icon, even in a row reused from a DELIVERED one.
		assertNull(((ImageView) row.findViewById(R.id.user_reply_status)).getDrawable());
		assertEquals(R.drawable.attach_audio, shadowOf(((ImageView) row.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
	}

	static void as(String mobile) {
		// Only STUDENT counts as the student app; any other number acts as the teacher.
		UserInfo.MobileNo = mobile;
		App.IsStudentApp = mobile.equals(STUDENT);
	}

	/** A doubt of the student to the teacher, asked as the student's phone asks it. */
	static int doubt(String image) {
		return Doubts_ActivityTest.ask(STUDENT, TEACHER, image, "Why?");
	}

	/** A reply of the teacher to the student, sent as the teacher's phone sends it (121). */
	static void reply(int doubt, int type, String file) {
		// Packet 121 carries sender, receiver, file, type and doubt number, so a reply can be
		// seeded without the teacher's screen.
		Doubts_ActivityTest.send(121, "from=" + TEACHER + "&to=" + STUDENT + "&url=" + file + "&type=" + type + "&msg=&mid=0&did=" + doubt + "&cc=91");
	}

	static String upload(String name, byte[] data) {
		// The nanoTime prefix keeps two uploads of the same name, such as a.png, from overwriting
		// each other on the server.
		String stored = System.nanoTime() + "_" + name;
		synchronized (State.get()) {
			State.get().files.put(stored, data);
		}
		return stored;
	}

	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40 by 30 bitmap is encoded as PNG, which gives a small picture that decodes.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The screen as Doubts_Activity opens it. */
	static ActivityController<ConversationActivity> show(int doubt) {
		return Robolectric.buildActivity(ConversationActivity.class, new Intent().putExtra(DGSolutionViewerActivity.EXTRA_DOUBTNO, "" + doubt)
				.putExtra(DGSolutionViewerActivity.EXTRA_TOUID, UserInfo.MobileNo.equals(STUDENT) ? TEACHER : STUDENT));
	}

	static ConversationActivity open(int doubt) {
		return show(doubt).setup().get();
	}

	static void send(ConversationActivity screen, String text) {
		((EditText) screen.findViewById(R.id.et_message)).setText(text);
		screen.findViewById(R.id.btn_send).performClick();
	}

	static ConvMessage item(int position) {
		// Reads from the static adapter, so it sees the rows of the ConversationActivity opened
		// last.
		return (ConvMessage) ConversationActivity.mAdapter.getItem(position);
	}
}
