package com.ib.chat;

import android.app.Activity;
import android.widget.ListView;

public class Doubts_Activity extends Activity {
	public static DoubtsListAdapter mAdapter;
	public static ListView mRecyclerView;
	public static String toUserId;
}
