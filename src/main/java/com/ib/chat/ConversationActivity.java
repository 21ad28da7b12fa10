package com.ib.chat;

import android.app.Activity;
import android.widget.ListView;

public class ConversationActivity extends Activity {
	public static ConvListAdapter mAdapter;
	public static ListView mRecyclerView;
	public static int DoubtID;
}
