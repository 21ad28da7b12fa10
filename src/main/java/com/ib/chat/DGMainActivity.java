/*
 * Entry screen listing the users this one can exchange doubts with. onCreate sends a device that
 * is not activated to ActivationActivity and stops there. Otherwise it builds the user list and
 * side menu, sets App's opened flags, and starts DoubtGangaBGService with a Messenger. The service
 * reports back through that Messenger; it shows toasts or reloads the list. loadUsers rebuilds the
 * list and App.Users_hm, which the chat and doubt screens use for titles and names. A tap on a
 * user opens Doubts_Activity, and a long press opens ChatActivity.
 */
package com.ib.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galdenex.DoubtGanga.ActivationActivity;
import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.DeviceInfo;
import com.galdenex.DoubtGanga.DoubtGangaBGService;
import com.galdenex.DoubtGanga.DoubtGanga_Profile;
import com.galdenex.DoubtGanga.PushNotificationService;
import com.galdenex.DoubtGanga.R;
import com.galdenex.DoubtGanga.SettingsActivity;
import com.galdenex.DoubtGanga.UserInfo;
import com.galdenex.DoubtGanga.dgSettings;
import com.galdenex.DoubtGanga.reportsActivity;
import com.ib.utils.ToastUtils;

import java.util.ArrayList;

/**
 * Main screen: the users this user may ask or answer, with their doubt counts, and the side menu.
 * While it exists the background sync (DoubtGangaBGService) runs and reports to it.
 */
public class DGMainActivity extends Activity implements OnClickMenu {

	ListView usersListView, menuListView;
	ChatDialogListAdapter mAdapter;

	/**
	 * The Handler is built while the activity is constructed on the main thread, so its messages
	 * run there and may touch the views directly.
	 */
	final Messenger messenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 4: // sync started
				case 5: // sync ended
				case 7: // sync failed, with the reason
					ToastUtils.shortToast("" + msg.obj);
					break;
				case 6: // new doubts or resources
					loadUsers();
					break;
				case 11: // contacts reply, stored by the service's parser
					if (PushNotificationService.serviceContext_ != null)
						((PushNotificationService) PushNotificationService.serviceContext_).mHandler.handleMessage(Message.obtain(null, 1, msg.obj));
					loadUsers();
					break;
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On this early return mAdapter stays null, which onResume and onDestroy test to skip
		// their work.
		if (!DeviceInfo.getIsDeviceActivated()) {
			startActivity(new Intent(this, ActivationActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_dgmain);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		usersListView = (ListView) findViewById(R.id.users_listview);
		menuListView = (ListView) findViewById(R.id.menu_listview);
		mAdapter = new ChatDialogListAdapter(this, new ArrayList<UsersItem>(), this);
		usersListView.setAdapter(mAdapter);
		usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openUser(Doubts_Activity.class, position);
			}
		});
		usersListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				openUser(ChatActivity.class, position);
				return true;
			}
		});

		ArrayList<String> sections = new ArrayList<String>();
		sections.add("Search");
		// "Subjects" appears only in the student app or for settings user type 1. onClick matches
		// these exact strings, so a renamed entry here must be renamed there too.
		if (App.IsStudentApp || dgSettings.UserType == 1)
			sections.add("Subjects");
		sections.add("Profile");
		sections.add("Report");
		sections.add("Settings");
		menuListView.setAdapter(new MenuItemsAdapter(this, sections, this));

		App.DoubtGangaOpened = true;
		App.MessengerStarted = true;
		// The Messenger travels in the intent so the service can send the what codes handled
		// above; SYNC 1 is the value it is started with here.
		Intent sync = new Intent(this, DoubtGangaBGService.class);
		sync.putExtra("MESSENGER", messenger);
		sync.putExtra("SYNC", 1);
		startService(sync);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null)
			loadUsers();
	}

	@Override
	protected void onDestroy() {
		// Only an instance that got past activation set these flags, so only such an instance
		// clears them.
		if (mAdapter != null) {
			App.DoubtGangaOpened = false;
			App.MessengerStarted = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button toggles the side menu between shown and gone.
			menuListView.setVisibility(menuListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Users with their doubts: total, and cleared (daction 2 or 5). */
	void loadUsers() {
		// Clears the adapter and refills it, so each call shows the current users table.
		mAdapter.removeAll();
		// Two correlated subqueries count, per user phone, all of that user's doubts and those
		// with daction 2 or 5.
		Cursor c = App.sdm.readRawQueryToCursor("select phone,fullname,avatar,type,branch,crsmode,rollno,subcode,"
				+ "(select count(*) from dgdoubts where muser=phone),"
				+ "(select count(*) from dgdoubts where muser=phone and daction in (2,5)) from users order by fullname");
		if (c != null) {
			while (c.moveToNext()) {
				// Refreshes the shared id-to-name map while reading each row.
				App.Users_hm.put(c.getString(0), c.getString(1));
				// Columns 8 and 9 are the two counts; for a user with 7 doubts, 3 of them in
				// daction 2 or 5, the item gets 7 and 3.
				mAdapter.add(new UsersItem(c.getString(0), c.getString(1), "", "", 0, c.getInt(8), c.getInt(9), 0,
						c.getString(4), c.getString(5), c.getString(2), c.getInt(3), false, c.getInt(6), c.getInt(7)));
			}
			c.close();
		}
		mAdapter.notifyChange();
	}

	void openUser(Class<?> screen, int position) {
		Intent intent = new Intent(this, screen);
		// The next screen receives the user's mobile number as its user id.
		intent.putExtra(DGSolutionViewerActivity.EXTRA_TOUID, mAdapter.get(position).getMobileNo());
		startActivity(intent);
	}

	@Override
	public void onClick(String selection) {
		menuListView.setVisibility(View.GONE);
		if (selection.equals("Search")) {
			final EditText roll = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Roll number").setView(roll)
					.setPositiveButton("Search", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// SearchUser gives a negative index when no user has that roll number;
							// otherwise the row is checked and scrolled to.
							int i = mAdapter.SearchUser(roll.getText().toString().trim(), 0);
							if (i < 0) {
								ToastUtils.shortToast("Not found");
								return;
							}
							usersListView.setItemChecked(i, true);
							usersListView.setSelection(i);
						}
					}).show();
		} else if (selection.equals("Subjects")) {
			startActivity(new Intent(this, App.IsStudentApp ? MainStudentActivity.class : gangotriVerifyActivity.class));
		} else if (selection.equals("Profile")) {
			Intent intent = new Intent(this, DoubtGanga_Profile.class);
			intent.putExtra("MOBILE", UserInfo.MobileNo);
			intent.putExtra("UNAME", UserInfo.UserName);
			startActivity(intent);
		} else if (selection.equals("Report")) {
			startActivity(new Intent(this, reportsActivity.class));
		} else if (selection.equals("Settings")) {
			startActivity(new Intent(this, SettingsActivity.class));
		}
	}
}
