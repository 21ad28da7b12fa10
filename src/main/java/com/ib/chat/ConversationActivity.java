/*
 * Shows the replies on one doubt and lets the user add a text reply. onCreate parses the doubt
 * number into the static DoubtID and binds the shared convMessages list to the static adapter.
 * loadConversations refills that list from the conversations table on each resume and after each
 * send. A send first stores the reply as PENDING, then redraws, then starts sendRepliesTask. That
 * task blocks App.canSendFailedMessages while dataSync pushes pending replies, and reloads
 * afterwards if the screen still exists.
 */
package com.ib.chat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.R;
import com.ib.Player.VideoPlayer;
import com.ib.net.dataSync;

import java.util.ArrayList;

/**
 * The replies on one doubt: String extras DGSolutionViewerActivity.EXTRA_DOUBTNO (the doubt number) and EXTRA_TOUID (the
 * doubt's other party). A text reply is stored PENDING for that party and sent by dataSync.syncFailedConvsToServer.
 */
public class ConversationActivity extends Activity {
	public static ConvListAdapter mAdapter;
	public static ListView mRecyclerView;
	public static int DoubtID;

	private ArrayList<ConvMessage> convMessages = new ArrayList<ConvMessage>();
	private EditText mTextMessage;
	private String toUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		// The extra must hold a number; surrounding spaces are trimmed, but any other text makes
		// parseInt throw and the screen fails to open.
		DoubtID = Integer.parseInt(getIntent().getStringExtra(DGSolutionViewerActivity.EXTRA_DOUBTNO).trim());
		toUserId = getIntent().getStringExtra(DGSolutionViewerActivity.EXTRA_TOUID);
		mTextMessage = (EditText) findViewById(R.id.et_message);
		mRecyclerView = (ListView) findViewById(R.id.conv_listview);
		mAdapter = new ConvListAdapter(convMessages, this);
		mRecyclerView.setAdapter(mAdapter);

		mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMessage(convMessages.get(position));
			}
		});

		findViewById(R.id.btn_send).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String text = mTextMessage.getText().toString().trim();
				if (text.isEmpty()) return;
				// Stored before any network call, so the reply survives a failed send and shows at
				// once with PENDING status.
				App.sdm.insertConversations(text, "", 0, toUserId, MessageType.TEXT.ordinal(), System.currentTimeMillis(),
						Status.PENDING.ordinal(), 1, 0, DoubtID, -1);
				mTextMessage.setText("");
				loadConversations();
				// THREAD_POOL_EXECUTOR runs the send in parallel instead of queueing it behind
				// other AsyncTasks on the default serial executor.
				new sendRepliesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadConversations();
	}

	@Override
	protected void onDestroy() {
		// Clearing the statics marks the screen as gone; sendRepliesTask checks mAdapter before it
		// reloads.
		mAdapter = null;
		mRecyclerView = null;
		super.onDestroy();
	}

	/** Images and .bsd recordings open in the viewer, videos in VideoPlayer. */
	private void openMessage(ConvMessage message) {
		MessageType type = message.getMessageType();
		// Images, and audio whose URL contains ".bsd", open in the solution viewer; video opens in
		// the player; any other type does nothing on click.
		if (type == MessageType.IMAGE || (type == MessageType.AUDIO && message.imageUrl.indexOf(".bsd") > -1))
			DGSolutionViewerActivity.start(this, message.imageUrl, message.getMessageText(), DoubtID, type.ordinal(), 0, 0, message.UserID);
		else if (type == MessageType.VIDEO)
			startActivity(new Intent(this, VideoPlayer.class).putExtra("VFILE", message.imageUrl));
	}

	private void loadConversations() {
		convMessages.clear();
		// Rows come in id order, which is insertion order, and the last one is scrolled into view
		// below.
		Cursor cursor = App.sdm.readRawQueryToCursor("select * from conversations where doubtno=? order by id", "" + DoubtID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String user = cursor.getString(2);
				boolean other = cursor.getInt(6) == 1;
				String name = App.Users_hm.containsKey(user) ? App.Users_hm.get(user) : user;
				// Mapping by column position: 6 equal to 1 means the other party's reply, 9
				// indexes Status and 8 indexes MessageType. The sender shows by name when
				// App.Users_hm knows the phone, else by the raw id.
				convMessages.add(new ConvMessage(cursor.getString(3), cursor.getString(4), other ? UserType.OTHER : UserType.SELF,
						Status.values()[cursor.getInt(9)], MessageType.values()[cursor.getInt(8)], cursor.getLong(0), cursor.getLong(7),
						cursor.getLong(5), user, cursor.getInt(1), cursor.getInt(12), name));
			}
			cursor.close();
		}
		mAdapter.notifyDataSetChanged();
		// Jumps to the newest reply; an empty list is left unscrolled.
		if (mAdapter.getCount() > 0) mRecyclerView.setSelection(mAdapter.getCount() - 1);
	}

	private class sendRepliesTask extends AsyncTask<Void, Void, Void> {
		sendRepliesTask() {
			// The constructor runs on the UI thread when the task is created. This blocks other
			// senders of failed messages before the background work begins.
			App.canSendFailedMessages = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			dataSync.syncFailedConvsToServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			App.canSendFailedMessages = true;
			// mAdapter is null after onDestroy, so a send that finishes after the screen closed
			// skips the reload.
			if (mAdapter != null) loadConversations();
		}
	}
}
