package com.ib.chat;

import android.app.Activity;
import android.widget.ListView;

public class ChatActivity extends Activity {
	public static ChatListAdapter mAdapter;
	public static ListView mRecyclerView;
	public static String toUserId;
}
