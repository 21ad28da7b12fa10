/*
 * Exercises the chat screen reached from the hub's contact list. A long press on a contact opens
 * ChatActivity with only that contact's messages. A delivered notice handled by the push service's
 * handler switches a sent message's tick and its stored status. Pausing clears the screen's static
 * fields and resuming fills them again. A second test reuses one row view for two messages to
 * check that nothing of the first message's picture remains.
 */
package com.ib.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdenex.DoubtGanga.Activated;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.PushNotificationService;
import com.galdenex.DoubtGanga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	static int tick(View row) {
		// Returns the resource id the status icon's drawable was created from, so ticks compare as
		// ints such as R.drawable.ic_single_tick.
		return shadowOf(((ImageView) row.findViewById(R.id.user_reply_status)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheUsersMessagesAndTheirDeliveredStatus() throws Exception {
		Activated.as("9200000001", "Kiran Das", true);
		PushNotificationService service = Activated.startPushService();
		App.sdm.insertUsers("9100000001", "Anita Rao", "", "", "0", "1", "MPC", "", 0, 0, 0);
		long mine = App.sdm.insertMessages("Hello teacher", "", 0, "9100000001", 0, 1000, Status.SENT.ordinal(), 0, 0, 0, 0, 0);
		App.sdm.insertMessages("Hello Kiran", "", 0, "9100000001", 0, 2000, Status.DELIVERED.ordinal(), 0, 1, 0, 0, 0);
		// This message belongs to another user and must be left out, which is why the list count
		// asserted below is 2.
		App.sdm.insertMessages("Not shown", "", 0, "9100000002", 0, 3000, Status.SENT.ordinal(), 0, 0, 0, 0, 0);
		ActivityController<DGMainActivity> main = Robolectric.buildActivity(DGMainActivity.class).setup();
		DGMainActivity hub = main.get();
		ListView users = hub.findViewById(R.id.users_listview);
		// A long press on the first contact starts the chat; that started intent is taken from the
		// hub's shadow and used to build ChatActivity.
		users.getOnItemLongClickListener().onItemLongClick(users, users.getChildAt(0), 0, 0);
		Intent open = shadowOf(hub).getNextStartedActivity();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Anita Rao", chat.get().getTitle().toString());
		ListView list = chat.get().findViewById(R.id.chat_listview);
		// ChatActivity keeps its list, adapter and partner id in static fields, which the push
		// service's handler updates while the chat is open.
		assertEquals(list, ChatActivity.mRecyclerView);
		assertEquals("9100000001", ChatActivity.toUserId);
		assertEquals(2, list.getCount());
		assertEquals("Hello teacher", ((TextView) list.getChildAt(0).findViewById(R.id.message_text)).getText().toString());
		assertEquals(R.drawable.ic_single_tick, tick(list.getChildAt(0)));
		assertEquals("Hello Kiran", ((TextView) list.getChildAt(1).findViewById(R.id.message_text)).getText().toString());

		App.deliveredMessages.add("" + mine); // as the server's "delivered" push leaves it
		// Message 3 on the service's handler applies the ids queued in App.deliveredMessages: the
		// row switches to the double tick and the stored status becomes DELIVERED.
		service.mHandler.sendEmptyMessage(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_double_tick, tick(list.getChildAt(0)));
		Cursor c = App.sdm.readRawQueryToCursor("select status from messages where id=" + mine);
		c.moveToFirst();
		assertEquals(Status.DELIVERED.ordinal(), c.getInt(0));
		c.close();

		chat.pause();
		// After pausing, all three static fields are null, so no update reaches a chat that is off
		// screen; resuming reloads the adapter from the database, where the message is now
		// DELIVERED.
		assertNull(ChatActivity.mAdapter);
		assertNull(ChatActivity.mRecyclerView);
		assertNull(ChatActivity.toUserId);
		chat.resume();
		assertEquals(Status.DELIVERED, ((ChatMessage) ChatActivity.mAdapter.getItem(0)).getMessageStatus());
		chat.pause().stop().destroy();
		// Both screens and the service are torn down so the service's sync loop does not run on
		// into later tests.
		main.pause().stop().destroy();
		service.onDestroy();
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnMessage() throws Exception {
		ArrayList<ChatMessage> messages = new ArrayList<>();
		messages.add(new ChatMessage("", Doubts_ActivityTest.picture().getPath(), UserType.SELF, Status.SENT, MessageType.IMAGE, 1, 1000, 0, "", false));
		messages.add(new ChatMessage("", "", UserType.SELF, Status.PENDING, MessageType.AUDIO, 2, 2000, 0, "", false));
		ChatListAdapter adapter = new ChatListAdapter(messages, Robolectric.buildActivity(Activity.class).setup().get());
		// The row built for position 0 (an image) is passed back as convertView for position 1 (a
		// pending audio message), as a ListView recycles rows.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		Activated.idleFor(1000); // the picture's load has ended by now
		// A pending message shows no status icon, and the audio icon must stay in place after the
		// first row's picture load has had time to finish.
		assertNull(((ImageView) row.findViewById(R.id.user_reply_status)).getDrawable());
		assertEquals(R.drawable.attach_audio, shadowOf(((ImageView) row.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
	}
}
