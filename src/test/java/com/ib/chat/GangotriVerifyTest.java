/*
 * Drives the answer-verification screen through two student answers to one doubt, using the server
 * state in State and Learn. One answer is a recording and one is a tiny audio file. The test
 * replays the recording and approves it, then plays the audio in a dialog and rejects it. It
 * checks each answer's verdict, the solver's credit and that the approved answer is forwarded to
 * the asker. Media is faked through Robolectric's MediaPlayer shadow, which must be set up before
 * the activity is built.
 */
package com.ib.chat;

import static com.ib.chat.LearnToEarnTest.ASKER;
import static com.ib.chat.LearnToEarnTest.PHYSICS;
import static com.ib.chat.LearnToEarnTest.SOLVER;
import static com.ib.chat.LearnToEarnTest.answer;
import static com.ib.chat.LearnToEarnTest.doubt;
import static com.ib.chat.LearnToEarnTest.text;
import static com.galdenex.DoubtGanga.Activated.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;

import com.galdenex.DoubtGanga.Activated;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.R;
import com.ib.net.clsSecurity;
import com.ib.stubs.Learn;
import com.ib.stubs.State;
import com.ib.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** gangotriVerifyActivity: a verifier approves or rejects the answers students sent, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class GangotriVerifyTest {

	@Test
	public void approveAndRejectPairsAfterReplayingTheirAnswers() throws Exception {
		Activated.as("9100000001", "Anita Rao", false);
		// The maps are cleared under the State monitor, the same lock LearnToEarnTest.answer takes
		// while writing answers, so answer ids start again at 1.
		synchronized (State.get()) {
			State.get().doubts.clear();
			State.get().points.clear();
			Learn.answers.clear();
		}
		int n = doubt(ASKER, PHYSICS, "Why is the sky blue?");
		File bsd = new File(App.ibPath, "rec.bsd");
		bsd.getParentFile().mkdirs();
		// Writes a one-packet recording (the list's first element is null) encrypted to a local
		// file, then stores its bytes on the server as v1.bsd so the first answer replays.
		clsSecurity.SaveEncryptedBSDV2(bsd.getPath(), new ArrayList<>(Arrays.asList(null, "076|D5,5,0|M40,40,0|".getBytes())), "BSD_KEY_PLACEHOLDER");
		State.get().files.put("v1.bsd", FileUtils.ReadFile(bsd));
		// These four bytes are not real audio; the media info provider below is what lets this
		// answer play.
		State.get().files.put("v2.amr", new byte[] {1, 2, 3, 4});
		answer(n, SOLVER, "v1.bsd");
		answer(n, "9200000004", "v2.amr");
		ShadowMediaPlayer.MediaInfo audio = new ShadowMediaPlayer.MediaInfo(500, 0);
		// Every data source gets the same info, a 500 ms duration with no preparation delay, so
		// any file starts at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> audio);
		// The one-element array lets the lambda keep the shadow of the last MediaPlayer created,
		// for the state check after Play.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);

		Activity a = Robolectric.buildActivity(gangotriVerifyActivity.class).setup().get();
		ImageView answerView = a.findViewById(R.id.Ansimage);
		// Answers come in id order, so the solver's recording is shown first; "Done!" marks the
		// end of loading it.
		waitFor(() -> text(a, R.id.sol_by_text).equals("By : " + SOLVER) && "Done!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.attach_audio_write, shadowOf(answerView.getDrawable()).getCreatedFromResId());
		a.findViewById(R.id.Questionimg).performClick();
		assertEquals(0, a.findViewById(R.id.image_touchimageview).getVisibility());
		answerView.performClick();
		waitFor(() -> "play finish".equals(ShadowToast.getTextOfLatestToast()));

		// Submit approves the shown answer (verdict 1) and moves on to the second answer.
		a.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> text(a, R.id.sol_by_text).equals("By : 9200000004") && "Done!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, Learn.answers.get(1).verdict);
		answerView.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.buttonPlay).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Rejecting the last answer gives verdict 2, and with nothing left the toast reads "Data
		// not Found".
		a.findViewById(R.id.btn_reject).performClick();
		waitFor(() -> "Data not Found".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, Learn.answers.get(2).verdict);
		assertEquals("solver credited on approval", 10, (int) State.get().points.get(SOLVER));
		assertTrue(State.get().convs.values().stream().anyMatch(c -> c.doubtNo == n && ASKER.equals(c.to) && "v1.bsd".equals(c.url)));
	}
}
