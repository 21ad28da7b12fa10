/*
 * Lists the doubts shared with one user and, in the student app, lets the user ask a new one.
 * onResume rebuilds the list from dgdoubts, with reply counts from conversations. A click opens a
 * doubt's replies. A long press opens the answer viewer for the teacher, or asks the student for a
 * verdict on an answered doubt. sendDoubt stores the doubt as FAILED and shows it as SENDING, then
 * raises App's send and sync flags; chooseImage and onActivityResult copy an image to attach.
 */
package com.ib.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.dgSettings;
import com.ib.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The doubts exchanged with one user: the dgdoubts rows whose muser is that user's phone, given as the String
 * extra DGSolutionViewerActivity.EXTRA_TOUID. A student asks that user a doubt here; PushNotificationService sends it.
 */
public class Doubts_Activity extends Activity {
	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int PICK_IMAGE = 1;
	public static DoubtsListAdapter mAdapter;
	public static ListView mRecyclerView;
	public static String toUserId;

	private EditText mDoubtText;
	private ImageButton mAttachButton;
	private String attachedFile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doubts);
		// Kept static so other code can tell which user's doubts are on screen; onDestroy clears
		// it.
		toUserId = getIntent().getStringExtra(DGSolutionViewerActivity.EXTRA_TOUID);
		setTitle(App.Users_hm.containsKey(toUserId) ? App.Users_hm.get(toUserId) : toUserId);
		mDoubtText = (EditText) findViewById(R.id.doubt_et);
		mAttachButton = (ImageButton) findViewById(R.id.attach_btn);
		// Only the student app shows the box for asking a doubt.
		if (!App.IsStudentApp) findViewById(R.id.ask_layout).setVisibility(View.GONE);
		mRecyclerView = (ListView) findViewById(R.id.doubts_listview);
		mAdapter = new DoubtsListAdapter(new ArrayList<DoubtMessage>(), this);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DoubtMessage m = (DoubtMessage) mAdapter.getItem(position);
				// A doubt number of 0 or less opens nothing.
				if (m.getDoubtNo() > 0)
					startActivity(new Intent(Doubts_Activity.this, ConversationActivity.class)
							.putExtra(DGSolutionViewerActivity.EXTRA_DOUBTNO, "" + m.getDoubtNo()).putExtra(DGSolutionViewerActivity.EXTRA_TOUID, toUserId));
			}
		});
		mRecyclerView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final DoubtMessage m = (DoubtMessage) mAdapter.getItem(position);
				// Returning false leaves a long press on such a row unhandled.
				if (m.getDoubtNo() <= 0) return false;
				if (!App.IsStudentApp) {
					// Outside the student app a long press opens the doubt in the viewer, with
					// mode 1 and the question code.
					DGSolutionViewerActivity.start(Doubts_Activity.this, m.imageUrl, m.getMessageText(), m.getDoubtNo(),
							m.getMessageType().ordinal(), 1, m.getQnCode(), toUserId);
					return true;
				}
				// only an answered doubt (daction 3) gets the student's verdict, sent by PushNotificationService as 126
				if (m.getDoubtAction() != 3) return false;
				new AlertDialog.Builder(Doubts_Activity.this).setTitle("Doubt No: " + m.getDoubtNo())
						.setItems(new String[] {"Cleared", "Not cleared"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String dno = "" + m.getDoubtNo();
								// Removing the number from both lists first keeps it in exactly
								// one, so picking again replaces an earlier verdict.
								App.updateClearedActions_al.remove(dno);
								App.updateNotClearedActions_al.remove(dno);
								(which == 0 ? App.updateClearedActions_al : App.updateNotClearedActions_al).add(dno);
								// The row shows the verdict at once as daction 5 (cleared) or 6
								// (not cleared), and the flag asks for the next sync.
								mAdapter.setCleared(position, which == 0 ? 5 : 6);
								App.canSyncMessages = true;
							}
						}).show();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Nulling the statics marks the screen as gone for code that checks them.
		mAdapter = null;
		mRecyclerView = null;
		toUserId = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Emptied before the query, so a null cursor leaves an empty list.
		mAdapter.removeAll();
		// For each doubt, the first subquery counts all its replies and the second counts those
		// with msgother 0.
		Cursor c = App.sdm.readRawQueryToCursor("select d.*,(select count(*) from conversations c where c.doubtno=d.doubtno),"
				+ "(select count(*) from conversations c where c.doubtno=d.doubtno and c.msgother=0) from dgdoubts d where d.muser=? order by d.msgdate,d.id", toUserId);
		if (c == null) return;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			DoubtMessage m = new DoubtMessage(c.getString(5), c.getString(6), Status.values()[c.getInt(10)], MessageType.values()[c.getInt(9)],
					c.getLong(0), c.getLong(8), c.getLong(7), c.getString(4), c.getInt(1), c.getInt(2), c.getInt(12), c.getString(14));
			m.setConversationsCount(c.getInt(16));
			m.setMyRepliesCount(c.getInt(17));
			// Replies from the other side are the total minus this side's: 5 replies with 2 of
			// them this side's give 3.
			m.setOtherRepliesCount(c.getInt(16) - c.getInt(17));
			mAdapter.add(m);
		}
		c.close();
	}

	public void chooseImage(View v) {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request, a cancelled pick or a missing URI leaves the attachment unchanged.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		// The picked image is copied under App.ibPath/photos with a millisecond timestamp name,
		// creating the folder if needed.
		File file = new File(App.ibPath + "photos/", "dg" + System.currentTimeMillis() + ".jpg");
		file.getParentFile().mkdirs();
		try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			// attachedFile and the button preview change only after the whole copy succeeds; on an
			// exception a toast shows the error.
			attachedFile = file.getAbsolutePath();
			mAttachButton.setImageURI(Uri.fromFile(file));
		} catch (Exception e) {
			ToastUtils.shortToast("" + e);
		}
	}

	public void sendDoubt(View v) {
		int status = dgSettings.getAppStatus();
		// Asking is allowed only while the app status is 1; any other status shows its message
		// instead.
		if (status != 1) {
			ToastUtils.longToast(dgSettings.getStatusMessage(status));
			return;
		}
		String text = mDoubtText.getText().toString().trim();
		// Needs text, an image, or both.
		if (text.isEmpty() && attachedFile.isEmpty()) return;
		MessageType type = attachedFile.isEmpty() ? MessageType.TEXT : MessageType.IMAGE;
		long size = new File(attachedFile).length(), now = System.currentTimeMillis();
		// stored as FAILED (not yet sent): PushNotificationService's syncFailedDoubtsToServer sends it on the pass asked for here
		long id = App.sdm.insertDGDoubts(text, attachedFile, size, toUserId, type.ordinal(), now, Status.FAILED.ordinal(), 0, 0, 0, 0, 0, "", 1);
		// Added to the list straight away as SENDING, with the row id the insert returned.
		mAdapter.add(new DoubtMessage(text, attachedFile, Status.SENDING, type, id, now, size, toUserId, 0, 0, 0, ""));
		App.canSendFailedMessages = true;
		App.canSyncMessages = true;
		mDoubtText.setText("");
		// Resets the attachment so the next doubt starts without one.
		attachedFile = "";
		mAttachButton.setImageResource(R.drawable.attach_gallery);
	}
}
