/*
 * Covers the guru invitation screen (StudentguruActivity), the exam it downloads and the
 * background pass that opens it. invite activates a student and sets dgSettings so the screen
 * opens on stage 5. click presses buttons by position because they have no ids. question waits for
 * the download dialog to close, then reads the HTML last loaded into the question WebView. answer
 * reads the stored response for one question from the examresponse table. The tests chain these
 * steps: agree, tick, press Next or Previous, then check the stored row and the question shown.
 */
package com.galdenex.DoubtGanga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ib.chat.StudentguruActivity;
import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The guru invitation (StudentguruActivity) and its exam, and the background pass that opens it. */
@RunWith(RobolectricTestRunner.class)
public class GuruExamTest {

	/**
	 * studentGuru 5 with level cleared 0 makes the screen open on stage 5, and its text must greet
	 * the student as "Dear " followed by the name.
	 */
	static StudentguruActivity invite(String mobile, String name) throws Exception {
		Activated.as(mobile, name, true);
		dgSettings.studentGuru = 5;
		dgSettings.studentGuruLevelCleared = 0;
		StudentguruActivity a = Robolectric.buildActivity(StudentguruActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_stage_5).getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.desc_textview)).getText().toString().startsWith("Dear " + name));
		return a;
	}

	/** Clicks button index of the button row at row of panel (the layout's buttons carry onClick, no id). */
	static void click(Activity a, int panel, int row, int index) {
		((ViewGroup) ((ViewGroup) a.findViewById(panel)).getChildAt(row)).getChildAt(index).performClick();
	}

	/** Waits for the exam download to end; the question shown, or null. */
	static String question(Activity a) throws Exception {
		// The latest dialog is the download's progress dialog; once it is hidden the download is
		// over, whether or not an exam arrived.
		Activated.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		WebView wv = a.findViewById(R.id.webViewQst);
		// null means the WebView was never given data, so no question was shown.
		return shadowOf(wv).getLastLoadDataWithBaseURL() == null ? null : shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	static void tick(Activity a, int box) {
		a.findViewById(box).performClick();
	}

	static String answer(int qstNo) {
		// Returns the student's answer, the mark and ncorrect joined by commas, or null when no
		// response exists. qstno counts from 0 while the question text counts from 1.
		Cursor c = App.sdm.readRawQueryToCursor("select mstudans, mmark, ncorrect from examresponse where testid='DGGURU' and qstno=" + qstNo);
		String s = c.moveToFirst() ? c.getString(0) + "," + c.getInt(1) + "," + c.getInt(2) : null;
		c.close();
		return s;
	}

	@Test
	public void agreeShowsTheExamAndKeepsTheTicks() throws Exception {
		StudentguruActivity a = invite("9200000001", "Kiran Das");
		// Index 0 in row 1 of stage 5 is Agree, which sets level cleared to 1 and shows the exam.
		click(a, R.id.layout_stage_5, 1, 0);
		assertEquals(1, dgSettings.studentGuruLevelCleared);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_stage_5_qst).getVisibility());
		assertEquals("<p>1) What is 7 x 8?</p><p>(a)54</p><p>(b)56</p><p>(c)64</p><p>(d)48</p>", question(a));

		tick(a, R.id.checkBoxOptB);
		click(a, R.id.layout_stage_5_qst, 2, 1);
		// Ticking b and pressing Next stores "b,4,1" for the first question: answer b, mark 4,
		// ncorrect 1.
		assertEquals("b,4,1", answer(0));
		assertTrue(question(a).startsWith("<p>2) Which of these are prime numbers?"));
		// The ticks are cleared when the second question is shown.
		assertFalse(((CheckBox) a.findViewById(R.id.checkBoxOptB)).isChecked());

		tick(a, R.id.checkBoxOptB);
		click(a, R.id.layout_stage_5_qst, 2, 0);
		// The same tick b on question 2 followed by Previous stores mark -1 and ncorrect 0. Going
		// back restores the first question's tick from its stored answer.
		assertEquals("b,-1,0", answer(1));
		assertTrue(question(a).startsWith("<p>1) "));
		assertTrue(((CheckBox) a.findViewById(R.id.checkBoxOptB)).isChecked());
	}

	@Test
	public void reopenedExamShowsItsQuestions() throws Exception {
		Activated.as("9200000001", "Kiran Das", true);
		dgSettings.studentGuru = 5;
		dgSettings.studentGuruLevelCleared = 1; // agreed earlier, the screen brought back
		// With level 1 the screen goes straight to the exam; no Agree is needed.
		StudentguruActivity a = Robolectric.buildActivity(StudentguruActivity.class).setup().get();
		assertTrue(question(a).startsWith("<p>1) What is 7 x 8?"));
		click(a, R.id.layout_stage_5_qst, 2, 1);
		assertTrue(question(a).startsWith("<p>2) "));
	}

	@Test
	public void notAgreeKeepsLevel9AndNoExamShowsNoQuestion() throws Exception {
		StudentguruActivity a = invite("9200000002", "Meera Iyer");
		// Index 1 is Not agree. It sets level 9 both in dgSettings and in the saved preferences,
		// and it finishes the screen.
		click(a, R.id.layout_stage_5, 1, 1);
		assertEquals(9, dgSettings.studentGuruLevelCleared);
		assertEquals(9, App.settingsharepreferance.getInt(App.prefDGGuruLvl, 0));
		assertTrue(a.isFinishing());

		// This second number gets no exam, so Agree loads no question and Next and Previous leave
		// it that way.
		a = invite("9100000001", "Anita Rao");
		click(a, R.id.layout_stage_5, 1, 0);
		assertNull(question(a));
		click(a, R.id.layout_stage_5_qst, 2, 1); // Next with no exam
		click(a, R.id.layout_stage_5_qst, 2, 0);
		assertNull(question(a));
	}

	@Test
	public void aFileTheServerDoesNotSendIsNotDownloaded() throws Exception {
		Activated.as("9200000001", "Kiran Das", true);
		TCPClient client = new TCPClient();
		client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
		// downloadFile returns false when the server has nothing for the requested path.
		assertFalse(StudentguruActivity.downloadFile("dgguru\\none.bsd", App.ibPath + "dgxqd/", "none.bsd", 2048, client));
		client.disconnect();
	}

	@Test
	public void backgroundPassOpensTheInvitationOnlyForAnInvitedStudent() throws Exception {
		Activated.as("9200000001", "Kiran Das", true);
		App.networkAvailable = true;
		// The start intent carries a Messenger on the main looper and SYNC 0. The same intent is
		// reused for every pass, and onHandleIntent is called directly.
		Intent start = new Intent().putExtra("MESSENGER", new Messenger(new Handler(Looper.getMainLooper()))).putExtra("SYNC", 0);
		DoubtGangaBGService bgs = Robolectric.buildService(DoubtGangaBGService.class, start).create().get();
		for (int[] guruAndLevel : new int[][] {{0, 0}, {5, 9}, {5, 0}}) {
			dgSettings.studentGuru = guruAndLevel[0];
			dgSettings.studentGuruLevelCleared = guruAndLevel[1];
			// Each case runs the pass twice and then takes one started activity. Only studentGuru
			// 5 with level 0 may open the invitation.
			bgs.onHandleIntent(start);
			bgs.onHandleIntent(start);
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(guruAndLevel[0] == 5 && guruAndLevel[1] == 0, opened != null);
			if (opened != null) {
				assertEquals(StudentguruActivity.class.getName(), opened.getComponent().getClassName());
				// The intent the service started, when built into the activity, shows stage 5.
				assertEquals(View.VISIBLE, Robolectric.buildActivity(StudentguruActivity.class, opened).setup().get()
						.findViewById(R.id.layout_stage_5).getVisibility());
			}
		}
	}
}
