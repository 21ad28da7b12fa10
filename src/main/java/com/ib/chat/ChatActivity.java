/*
 * Shows the stored messages exchanged with one user. onCreate reads the user id from the intent
 * and sets the title. Each onResume rebuilds the list from the messages table and publishes the
 * adapter, list and user id in the static fields. onPause clears those fields, so they are
 * non-null only between onResume and onPause.
 */
package com.ib.chat;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.R;

import java.util.ArrayList;

/**
 * The chat messages with one user (the TOUID extra). The static members are set only while the
 * screen is shown, so PushNotificationService updates it then and leaves it alone otherwise.
 */
public class ChatActivity extends Activity {
	public static ChatListAdapter mAdapter;
	public static ListView mRecyclerView;
	public static String toUserId;

	String userId;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		userId = getIntent().getStringExtra(DGSolutionViewerActivity.EXTRA_TOUID);
		listView = (ListView) findViewById(R.id.chat_listview);
		// An id with no entry in App.Users_hm leaves the screen's default title.
		if (App.Users_hm.containsKey(userId))
			setTitle(App.Users_hm.get(userId));
	}

	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
		Cursor c = App.sdm.readRawQueryToCursor("select * from messages where muser=? order by msgdate,id", userId);
		if (c != null) {
			while (c.moveToNext()) {
				// Columns are read by position from select *, so the messages table's column order
				// must match these indexes. Column 9 equal to 1 marks the other user's message.
				// Columns 7 and 5 index Status.values() and MessageType.values(), and a number
				// outside either enum throws.
				ChatMessage m = new ChatMessage(c.getString(1), c.getString(2), c.getInt(9) == 1 ? UserType.OTHER : UserType.SELF,
						Status.values()[c.getInt(7)], MessageType.values()[c.getInt(5)], c.getLong(0), c.getLong(6), c.getLong(3),
						c.getString(4), c.getInt(12) == 1);
				m.setRefID(c.getLong(10));
				m.setReplyOfID(c.getLong(11));
				messages.add(m);
			}
			c.close();
		}
		// A new adapter on each resume picks up rows stored while the screen was paused.
		mAdapter = new ChatListAdapter(messages, this);
		listView.setAdapter(mAdapter);
		mRecyclerView = listView;
		toUserId = userId;
	}

	@Override
	protected void onPause() {
		mAdapter = null;
		mRecyclerView = null;
		toUserId = null;
		super.onPause();
	}
}
