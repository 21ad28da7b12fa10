/*
 * Tests the student's earning flow against the server replacement: solving other students' doubts
 * by recording an answer, skipping doubts and checking other students' answers. Each test seeds
 * doubts through `doubt` and answers through `answer`, opens a screen with `open` and reads labels
 * with `text`. It then asserts on the server-side records in State and Learn. `setUp` signs in as
 * ME, clears the doubts, points and answers and fakes the microphone. Because of that clearing,
 * answer ids in each test start at 1. GangotriVerifyTest and RepliesTest reuse the static helpers
 * and constants.
 */
package com.ib.chat;

import static com.galdenex.DoubtGanga.Activated.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenex.DoubtGanga.Activated;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.R;
import com.ib.net.clsSecurity;
import com.ib.net.dataSync;
import com.ib.stubs.Learn;
import com.ib.stubs.State;
import com.ib.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Learn to earn: MainStudentActivity, ClearByStudentActivity and FactCheckActivity against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LearnToEarnTest {
	/**
	 * Three student numbers: ME is signed in, ASKER asks the doubts and SOLVER writes the answers
	 * that get checked.
	 */
	static final String ME = "9200000001", ASKER = "9200000002", SOLVER = "9200000003";
	/** The teachers of MATHEMATICS (1) and PHYSICS (2), as stubs/seed.txt has them. */
	static final String MATHS = "9100000001", PHYSICS = "9100000002";

	@Before
	public void setUp() throws Exception {
		Activated.as(ME, "Kiran Das", true);
		// The clearing runs under the same lock `answer` holds while it writes, so the size-based
		// ids in `answer` start again at 1.
		synchronized (State.get()) {
			State.get().doubts.clear();
			State.get().points.clear();
			Learn.answers.clear();
		}
		// Each fake microphone read takes 40 ms and reports the whole buffer as filled. A
		// recording therefore lasts real time: the 400 ms wait in the solve test yields about ten
		// reads.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
				try { Thread.sleep(40); } catch (InterruptedException e) { }
				return size;
			}
		});
	}

	@Test
	public void solveShowsADoubtRecordsReplaysAndSendsTheAnswer() throws Exception {
		int n = doubt(ASKER, PHYSICS, "Why is the sky blue?");
		Activity a = open(ClearByStudentActivity.class, "PHYSICS", 2, 10);
		// The header joins the doubt number and the PTVAL extra, so doubt 7 opened with 10 points
		// shows "Ref.No:7(Value :10)".
		waitFor(() -> text(a, R.id.subject).equals("Ref.No:" + n + "(Value :10)"));
		assertEquals("Why is the sky blue?", text(a, R.id.message_text_large));
		String url = State.get().doubts.get(n).url;
		// The doubt's picture is downloaded to photos/ under its server name, byte for byte.
		assertArrayEquals(State.get().files.get(url), FileUtils.ReadFile(new File(App.ibPath + "photos/" + url)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.image_touchimageview).getVisibility());

		// Recording is allowed only once the permission has been granted to the app.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a.findViewById(R.id.left).performClick();
		Thread.sleep(400);
		a.findViewById(R.id.btn_stop_rec).performClick();
		View play = a.findViewById(R.id.btn_play_rec);
		// Play appears only after stopping has finished writing the take.
		waitFor(() -> play.getVisibility() == View.VISIBLE);
		play.performClick();
		waitFor(() -> "play finish".equals(ShadowToast.getTextOfLatestToast()) && play.getVisibility() == View.VISIBLE);
		a.findViewById(R.id.btn_send_rec).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Sent! Ref. ID="));

		// "Sent! Ref. ID=" is 14 characters, so substring(14) is the new answer's id: "Sent! Ref.
		// ID=5" gives 5.
		Learn.Answer answer = Learn.answers.get(Integer.parseInt(ShadowToast.getTextOfLatestToast().substring(14)));
		assertEquals(ME + " " + n + " 0", answer.by + " " + answer.doubtNo + " " + answer.verdict);
		// The file name carries the doubt number, and more than 100 bytes shows the take held
		// data.
		assertTrue(answer.url.matches("\\d+_voice_7_" + n + "_\\d+\\.bsd") && State.get().files.get(answer.url).length > 100);
		assertEquals("no credit before a verdict", null, State.get().points.get(ME));
	}

	@Test
	public void skipShowsTheNextDoubtNotAskedByMeUntilNoneIsLeft() throws Exception {
		// The middle doubt is asked by ME, so the solve screen must never offer it.
		int first = doubt(ASKER, MATHS, "first");
		doubt(ME, MATHS, "my own");
		int second = doubt(ASKER, MATHS, "second");
		Activity a = open(ClearByStudentActivity.class, "MATHEMATICS", 1, 10);
		waitFor(() -> text(a, R.id.subject).startsWith("Ref.No:" + first + "("));
		a.findViewById(R.id.right).performClick();
		waitFor(() -> text(a, R.id.subject).startsWith("Ref.No:" + second + "("));
		assertEquals("second", text(a, R.id.message_text_large));
		a.findViewById(R.id.right).performClick();
		waitFor(a::isFinishing);
		assertEquals("No data found!", ShadowToast.getTextOfLatestToast());
		// Each skip is stored as an answer by ME with verdict -1: one for each of the two doubts
		// shown, none for ME's own.
		assertEquals(2, Learn.answers.values().stream().filter(x -> x.by.equals(ME) && x.verdict == -1).count());
	}

	@Test
	public void checkSendsVerdictsThatCreditAndTheBalanceShowsThem() throws Exception {
		int n1 = doubt(ASKER, MATHS, "Solve x+1=2"), n2 = doubt(ASKER, MATHS, "Solve 2x=4");
		File bsd = new File(App.ibPath, "rec.bsd");
		bsd.getParentFile().mkdirs();
		// Encrypts a one-packet recording and stores it on the server as a1.bsd. a2.bsd gets three
		// bytes that cannot be played.
		clsSecurity.SaveEncryptedBSDV2(bsd.getPath(), new ArrayList<>(Arrays.asList(null, "076|D5,5,0|M40,40,0|".getBytes())), "adm076du");
		State.get().files.put("a1.bsd", FileUtils.ReadFile(bsd));
		State.get().files.put("a2.bsd", new byte[] {1, 2, 3});
		answer(n1, SOLVER, "a1.bsd");
		answer(n2, "9200000004", "a2.bsd");
		// SOLVER's second answer, to n2, gets id 3 and is passed over, not judged.
		answer(n2, SOLVER, "a1.bsd");

		Activity a = open(FactCheckActivity.class, "MATHEMATICS", 1, 5);
		// Answer 1 is shown first: doubt n1, with the 5 points given in PTVAL.
		waitFor(() -> text(a, R.id.fc_title_tv).equals("Ref.No:" + n1 + "(Value :5)"));
		assertEquals("verdict buttons", "Right Wrong", text(a, R.id.btn_send_rec) + " " + text(a, R.id.btn_cancel_rec));
		View play = a.findViewById(R.id.btn_play_rec);
		play.performClick();
		waitFor(() -> "play finish".equals(ShadowToast.getTextOfLatestToast()));
		// Right judges answer 1 (verdict 1). Answer 2 comes next and fails to play; Wrong judges
		// it (verdict 2). Next then passes answer 3 and leaves it at 0. With nothing left, the
		// screen finishes.
		a.findViewById(R.id.btn_send_rec).performClick();
		waitFor(() -> text(a, R.id.fc_title_tv).startsWith("Ref.No:" + n2 + "("));
		play.performClick();
		waitFor(() -> "Can't play".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.btn_cancel_rec).performClick();
		waitFor(() -> "Sent! Ref. ID=2".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.nextSoln).performClick();
		waitFor(a::isFinishing);
		assertEquals("No data found!", ShadowToast.getTextOfLatestToast());

		assertEquals("1 2 0", Learn.answers.get(1).verdict + " " + Learn.answers.get(2).verdict + " " + Learn.answers.get(3).verdict);
		assertTrue(Learn.answers.get(3).passedBy.contains(ME));
		// ME earns 5 for each of its two verdicts, and SOLVER earns 10 for the approved answer.
		// The rejected author gets no entry at all.
		assertEquals("checker 5+5, solver 10", "10 10 null", State.get().points.get(ME) + " " + State.get().points.get(SOLVER)
				+ " " + State.get().points.get("9200000004"));
		// Approval marks doubt n1 with status 3 and forwards the answer's file to the asker as a
		// conversation.
		assertTrue(State.get().doubts.get(n1).status == 3
				&& State.get().convs.values().stream().anyMatch(c -> c.doubtNo == n1 && ASKER.equals(c.to) && "a1.bsd".equals(c.url)));

		Activity home = Robolectric.buildActivity(MainStudentActivity.class).setup().get();
		// The home screen shows the server balance and also saves it in the dgbalance preference.
		waitFor(() -> text(home, R.id.pt_val_tv).equals("10"));
		assertEquals(10, App.settingsharepreferance.getInt("dgbalance", 0));
		// The check screen keeps showing the last judged answer's doubt after it finishes.
		assertEquals("the doubt (118)", "Solve 2x=4", text(a, R.id.message_text_large));
	}

	@Test
	public void subjectsOfEachModeOpenTheirScreens() throws Exception {
		MainStudentActivity a = Robolectric.buildActivity(MainStudentActivity.class).setup().get();
		ListView list = a.findViewById(R.id.subjectlistview);
		a.findViewById(R.id.cleardoubtbtn).performClick();
		// The subject list is filled once the server's subjects arrive, so the test waits for an
		// adapter.
		waitFor(() -> list.getAdapter() != null);
		assertEquals("MODBOT", text(a, R.id.guru_title_tv));
		assertEquals(State.get().subjects.size(), list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("PHYSICS Earn Points/Doubt : 10", text(row, R.id.subject_name) + " " + text(row, R.id.subject_pointsperdoubt));
		// Row 1 is PHYSICS. SUBCODE goes as a string and PTVAL as an int, the same way `open`
		// sends them.
		list.performItemClick(row, 1, 1);
		Intent solve = shadowOf(a).getNextStartedActivity();
		assertEquals(ClearByStudentActivity.class.getName(), solve.getComponent().getClassName());
		assertEquals("PHYSICS 2 10", solve.getStringExtra("SUBJECT") + " " + solve.getStringExtra("SUBCODE") + " " + solve.getIntExtra("PTVAL", 0));

		// Back is handled, returning true, and the screen stays open for the second mode.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		a.findViewById(R.id.factcheckbtn).performClick();
		// Verify mode reloads the list, so the test waits until row 3 carries that mode's points
		// (BOTANY, 4).
		waitFor(() -> text(a, R.id.guru_title_tv).equals("MOD VERIFY") && ((Subject) list.getAdapter().getItem(3)).subject_pointsperdoubt == 4);
		list.performItemClick(null, 3, 3);
		Intent check = shadowOf(a).getNextStartedActivity();
		assertEquals(FactCheckActivity.class.getName(), check.getComponent().getClassName());
		assertEquals("BOTANY 4 4", check.getStringExtra("SUBJECT") + " " + check.getStringExtra("SUBCODE") + " " + check.getIntExtra("PTVAL", 0));
	}

	/** A doubt with a picture, asked of a teacher as a phone asks it (its upload and packet 116); its number. */
	static int doubt(String from, String teacher, String text) throws Exception {
		// The picture is uploaded first and its server name is passed as the doubt's image.
		return Doubts_ActivityTest.ask(from, teacher, dataSync.uploadFile(Doubts_ActivityTest.picture().getPath(), "1"), text);
	}

	/**
	 * Writes an answer straight into the server's table with no upload. url must already be a key
	 * of State.files for it to play.
	 */
	static void answer(int doubtNo, String by, String url) {
		Learn.Answer a = new Learn.Answer();
		// Ids are size plus one, so after setUp's clearing the calls in a test get 1, 2, 3 in
		// order.
		a.id = Learn.answers.size() + 1;
		a.doubtNo = doubtNo;
		a.subject = State.get().doubts.get(doubtNo).subject;
		a.type = 2;
		a.by = by;
		// The asker is always ASKER, whoever asked the doubt; only the subject is read from the
		// doubt, which must exist.
		a.asker = ASKER;
		a.url = url;
		a.text = "";
		synchronized (State.get()) {
			Learn.answers.put(a.id, a);
		}
	}

	static Activity open(Class<? extends Activity> screen, String subject, int code, int points) {
		// The extras are built the same way MainStudentActivity sends them: SUBCODE as a string
		// and PTVAL as an int.
		Intent i = new Intent(App.appContext, screen).putExtra("SUBJECT", subject).putExtra("SUBCODE", "" + code).putExtra("PTVAL", points);
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	static String text(Activity a, int id) {
		// Searches the whole window, so ids inside any part of the layout are found.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		// Buttons are TextViews too, which is how the verdict labels are read.
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
