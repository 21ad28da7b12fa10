/*
 * Keeps local chat, doubt and conversation data in step with a server from a long-running Android
 * service. On start it registers a connectivity receiver that keeps App.networkAvailable current,
 * starts a socket listener on port 21010, and launches one background thread that loops on a
 * 15-second tick. When App.canSyncMessages is raised, that thread downloads new data, resends
 * failed rows from the local database and asks the server which sent ids were delivered. Results
 * reach the UI as numbered codes posted to mHandler, which writes statuses to the database,
 * updates any open activity adapters and posts notifications. State is shared through static
 * fields of App and this class, such as flags and id lists that one step fills and a later step
 * drains. Most server exchanges open a new TCPClient, send one PacketFactory packet and read the
 * reply up to the "</se1fie>" marker.
 */
package com.galdenex.DoubtGanga;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.ib.chat.ChatActivity;
import com.ib.chat.ChatMessage;
import com.ib.chat.ConvMessage;
import com.ib.chat.ConversationActivity;
import com.ib.chat.DGMainActivity;
import com.ib.chat.DoubtMessage;
import com.ib.chat.Doubts_Activity;
import com.ib.chat.MessageType;
import com.ib.chat.Status;
import com.ib.chat.UserType;
import com.ib.net.NetworkSettings;
import com.ib.net.PacketFactory;
import com.ib.net.PushNotificationRecieverTCP;
import com.ib.net.TCPClient;
import com.ib.net.dataSync;
import com.ib.utils.FileUtils;
import com.ib.utils.ToastUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PushNotificationService extends Service {
	/**
	 * Static handle to the running instance, set on every create and start command; mHandler uses
	 * it as the context for notification intents, so those cases assume the service has been
	 * created.
	 */
	public static Context serviceContext_ = null;
	private final String LOGTAG = "iBooksCallService";
	public static final String ACTION_CONNECT = "com.galdenex.DoubtGanga.ACTION_CONNECT";
	public static final String ACTION_PING = "com.galdenex.DoubtGanga.ACTION_PING";
	public static final String ACTION_SHUT_DOWN = "com.galdenex.DoubtGanga.ACTION_SHUT_DOWN";
	NetworkChangeReceiver mNetworkReceiver;
	int mfirst = 1;
	Thread syncThread = null;
	/**
	 * Written by NetworkChangeReceiver only while a network is available, so after a disconnect it
	 * still holds the type of the last connection.
	 */
	boolean isWiFi = false;
	/**
	 * Guards against a second sync thread: set when ScheduleSyncServerData starts one, cleared
	 * when that thread exits or the service is destroyed.
	 */
	public static boolean syncServiceStarted;

	/**
	 * Builds a start intent aimed explicitly at this service class and carrying one of the three
	 * action strings.
	 */
	public static Intent startIntent(Context context) {
		Intent intent = new Intent(context, PushNotificationService.class);
		intent.setAction(ACTION_CONNECT);
		return intent;
	}

	public static Intent pingIntent(Context context) {
		Intent intent = new Intent(context, PushNotificationService.class);
		intent.setAction(ACTION_PING);
		return intent;
	}

	public static Intent closeIntent(Context context) {
		Intent intent = new Intent(context, PushNotificationService.class);
		intent.setAction(ACTION_SHUT_DOWN);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// App.ServiceStarted is process-wide, so the receiver is created and registered only when
		// no earlier start has already done so; onStartCommand repeats the same guard.
		if (!App.ServiceStarted) {
			mNetworkReceiver = new NetworkChangeReceiver();
			registerNetworkBroadcastForNougat();
		}
		App.ServiceStarted = true;
		serviceContext_ = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOGTAG, "PushService start command");
		mShutDown = false;

		if (!App.ServiceStarted) {
			mNetworkReceiver = new NetworkChangeReceiver();
			registerNetworkBroadcastForNougat();
		}
		App.ServiceStarted = true;
		serviceContext_ = this;

		// An unactivated device reruns the application's onCreate setup on each start command.
		if (!DeviceInfo.getIsDeviceActivated())
			App.getInstance().onCreate();
		// These two guards keep repeated start commands from launching a second sync thread or a
		// second socket listener on port 21010.
		if (!syncServiceStarted)
			ScheduleSyncServerData();
		if (!PushNotificationRecieverTCP.serverStarted)
			PushNotificationRecieverTCP.StartSelFieServer(21010);

		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, where the guards above decide what to restart.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// ServiceStarted is cleared before the interrupt: the interrupt only breaks the thread's
		// current sleep, which the loop's catch absorbs, and the thread then returns when it sees
		// the flag false on its next pass.
		App.ServiceStarted=false;
		syncServiceStarted = false;
		try {
			if(syncThread != null) syncThread.interrupt();
		}
		catch(Exception e) {}
		unregisterNetworkChanges();
		super.onDestroy();
	}

	public class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			checkInternet(context);
			if(App.networkAvailable) System.out.println("Connected to network");
			else System.out.println("no network");
		}
		void checkInternet(Context context) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// A network counts as available while connecting as well as when connected; no
				// active network means unavailable.
				App.networkAvailable = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
				if (App.networkAvailable)
					isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			}
			catch(Exception e){
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the service only through start intents and the
		// static state.
		return null;
	}

	/**
	 * Registration happens only on M and above, so on older versions this service leaves
	 * App.networkAvailable untouched.
	 */
	private void registerNetworkBroadcastForNougat() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	protected void unregisterNetworkChanges() {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example on versions below M; catching it lets super.onDestroy still
			// run.
			unregisterReceiver(mNetworkReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private boolean mShutDown = false;
	TCPClient mClient = null;

	public void ScheduleSyncServerData(){
		syncServiceStarted = true;
		syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Both counters count 15-second ticks; nSync decides when App.canSyncMessages is
				// raised again and nContactSync when App.canSyncContacts is.
				int nSync = 0;
				int nContactSync=0;
				while (true) {

					try {
						if(App.ServiceStarted==false) {
							syncServiceStarted = false;
							System.out.println("dg service stoped");
							return;
						}
						// While the device is not activated or the network mode is 0, the loop
						// idles in 10-second steps and raises both flags, so a full sync runs on
						// the first pass after activation.
						if(!DeviceInfo.getIsDeviceActivated() || dgSettings.networkMode==0)
						{
							try { Thread.sleep(10000); } catch (Exception e) { }
							App.canSyncContacts=true;
							App.canSyncMessages=true;
							continue;
						}
						// With no network a pending sync request is dropped and the tick count
						// restarted, so the next attempt waits a full interval instead of running
						// while offline.
						if(App.networkAvailable==false)
						{
							if(App.canSyncMessages) {
								App.canSyncMessages = false;
								nSync = 0;
							}
						}
						// Delivered ids gathered since the last pass are handed to mHandler as
						// codes 6 and 7, which write them to the database and clear the lists.
						try {
							if(App.deliveredDoubts.size()>0)
								mHandler.obtainMessage(6, -1, -1, "").sendToTarget();
							if(App.deliveredConvs.size()>0)
								mHandler.obtainMessage(7, -1, -1, "").sendToTarget();
						}
						catch(Exception e) {}

						// While the flag is set the contact counter is held at zero; it only
						// counts up once the flag has been cleared.
						if(App.canSyncContacts) {
							nContactSync = 0;
						}

						// The flag is cleared before syncing, so one request triggers one pass
						// even if a step below throws.
						if(App.canSyncMessages) {
							App.canSyncMessages=false;
							nSync = 0;

							// Bulk download is skipped while App.DoubtGangaOpened is set, and
							// App.dataSyncing is true only for its duration; the outer catch also
							// resets it if a step throws.
							if(!App.DoubtGangaOpened) {
								App.dataSyncing=true;
								if(App.IsStudentApp) dataSync.syncDoubts(5); // get user asked doubts from server
								else dataSync.syncDoubts(6); // get new doubts from server
								try { Thread.sleep(100); } catch (Exception e) { }

								dataSync.syncConversations(0); // get new Conversations for selected Doubts from Server
								try { Thread.sleep(100); } catch (Exception e) { }
								App.dataSyncing=false;
							}

							// Student builds confirm delivery of their own doubts and push action
							// updates with code 5; other builds push action updates with code 6,
							// and only when either action list is non-empty.
							if(App.IsStudentApp)
							{
								checkDeliveredStatusDG();
								updateAction(5);
							}
							else // download doubtNos to update daction (Student cleared)
							{
								try {
									if (App.updateClearedActions_al.size() > 0 || App.updateNotClearedActions_al.size() > 0)
										updateAction(6);
								} catch (Exception e) {
								}
							}

							// Conversation delivery is checked for both builds, after the doubt
							// work above.
							checkDeliveredStatusConv();

							dataSync.syncBCastSolns();

							// send failed messages to server
							if(App.canSendFailedMessages) {
								// Resent rows are queued in the delivered-status lists, so the
								// delivery checks on later passes pick them up.
								if(App.IsStudentApp) syncFailedDoubtsToServer();
								if(!App.DoubtGangaOpened) syncFailedConvsToServer();
							}

							// Queued error lines are joined with CRLF into one payload, e.g. [a,
							// b] gives "a\r\nb\r\n"; the list is cleared only when sendErrolog
							// reports success, so failed sends are retried next pass.
							if(App.errorMessagesToSync!=null)
							{
								if(App.errorMessagesToSync.size()>0)
								{
									String msg="";
									for(String s:App.errorMessagesToSync)
									{
										msg += s + "\r\n";
									}

									if(PushNotificationService.sendErrolog(msg))
									{
										App.errorMessagesToSync.clear();
									}
								}
							}

							// The pending notification goes through mHandler as code 10 so it is
							// posted on the handler's thread, and the flag is cleared first so it
							// shows once.
							if(App.showPendingNotification)
							{
								App.showPendingNotification=false;
								mHandler.obtainMessage(10, -1, -1, "").sendToTarget();
							}
						}

						// Ticks are 15 seconds; nContactSync reaching 40 means 40 × 15 s = 600 s
						// since the counter was last reset.
						Thread.sleep(15000);
						nContactSync++;
						if(nContactSync>=(4*10)) {// close to 10 min
							App.canSyncContacts=true;
							nContactSync = 0;
						}
						nSync++;
						// A positive dgSettings.syncTime sets the interval to syncTime × 3 ticks,
						// e.g. syncTime 2 gives 6 ticks = 90 s; otherwise the default is 10 ticks
						// = 150 s.
						if(dgSettings.syncTime>0) {
							if(nSync >= (dgSettings.syncTime*3)) {
								App.canSyncMessages = true;
								nSync = 0;
							}
						}
						else if(nSync>=10) {
							    App.canSyncMessages = true;
							    nSync = 0;
						}

					} catch (Exception e) {
						// Any exception, including an interrupt during a sleep, ends only the
						// current pass: the syncing flag is reset and the loop continues, leaving
						// exit to the ServiceStarted check.
						App.dataSyncing=false;
						Log.i(LOGTAG, "Exit sync " + e);
					}

				}

			}
		});
		syncThread.start();
	}

	/**
	 * Stops and releases the player on a separate thread after dur_ milliseconds; any exception
	 * from the sleep or the player is ignored.
	 */
	private void StopMediaAfter(final MediaPlayer mp, final long dur_) {

		Thread stopper = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					Thread.sleep(dur_);
					if (mp != null) {
						mp.stop();
						mp.release();
					}

				} catch (Exception e) {

				}
			}
		});
		stopper.start();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void PlaySound() {

		try{
			// Returns without sound when the global zen_mode setting reads 1 or 2; on older
			// versions, or if the setting cannot be read, the check is skipped.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				int zen_mode = Settings.Global.getInt(getContentResolver(), "zen_mode");
				if (zen_mode == 1 || zen_mode == 2)
					return;
			}
		}
		catch (Exception e){}

		// Sound plays only when dgSettings.soundNotification is 1; the player releases itself on
		// completion, so no reference is kept.
		if(dgSettings.soundNotification == 1) {

			try {
				MediaPlayer mp = MediaPlayer.create(this, R.raw.blip);


				try {
					mp.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mp.start();
				mp.setLooping(false);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) { player.release(); }
				});

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * Asks the server which conversation messages in App.cid_deliveredStatus have been delivered.
	 * Ids are joined with commas, e.g. {"12","15"} gives "12,15", and sent with the mobile number
	 * and country code as packet type 124. Each id in the comma-separated reply is queued in
	 * App.deliveredConvs and applied by mHandler code 7; ids leave cid_deliveredStatus only there,
	 * so undelivered ones are asked again next pass.
	 */
	private void checkDeliveredStatusConv()
	{
		String dids="";

		if(App.cid_deliveredStatus.size()>0) {
			String sep="";
			for(String id:App.cid_deliveredStatus) {
				dids += sep + id;
				sep=",";
			}
			if(dids.length()>0)
			{
				TCPClient client = new TCPClient();
				try {
					//Connect to server
					if (!client.isConnected()) {
						client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
					}

					if (client.isConnected()) {
						byte[] bytePacket = PacketFactory.createPacket(124L, UserInfo.MobileNo + "~" + dids + "~" + UserInfo.CountryCode);
						client.sendBytes(bytePacket, bytePacket.length);
						String messages = client.receive("</se1fie>");
						messages=messages.replace("</se1fie>","");
						// A reply containing "No Data" means nothing to apply; blank tokens from
						// stray commas are skipped.
						if(messages.indexOf("No Data")==-1) {
							StringTokenizer tk=new StringTokenizer(messages,",");
							while(tk.hasMoreElements())
							{
								String id=tk.nextToken();
								if(id.trim().length()>0)
								{
									App.deliveredConvs.add(id.trim());
								}
							}

							mHandler.obtainMessage(7, -1, -1, "").sendToTarget(); // update delivered status of messages in GUI
						}

						client.disconnect();
					}
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Reports doubt actions in two batches: ids from App.updateClearedActions_al with marker 2 and
	 * ids from App.updateNotClearedActions_al with marker 3, each followed by the caller's action
	 * code. Each id the server echoes back is applied to dgdoubts and removed from its list; ids
	 * not echoed stay for the next pass.
	 */
	private void updateAction(int action) {
		String clearedDids="";
		String notClearedDids="";

		if(App.updateClearedActions_al.size()>0) {
			String sep="";
			for(String id:App.updateClearedActions_al) {
				clearedDids += sep + id;
				sep=",";
			}
		}

		if(App.updateNotClearedActions_al.size()>0) {
			String sep="";
			for(String id:App.updateNotClearedActions_al) {
				notClearedDids += sep + id;
				sep=",";
			}
		}

		if(clearedDids.length()>0)
		{
			TCPClient client = new TCPClient();
			try {
				//Connect to server
				if (!client.isConnected()) {
					client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
				}

				if (client.isConnected()) {
					// Payload example: ids 101 and 102 with action 5 give "101,102;2;5;" followed
					// by the mobile number, ';' and the country code.
					byte[] bytePacket = PacketFactory.createPacket(126L, clearedDids + ";2;" + action + ";" + UserInfo.MobileNo + ";" + UserInfo.CountryCode);
					client.sendBytes(bytePacket, bytePacket.length);
					String receivedDids = client.receive("</se1fie>");
					receivedDids=receivedDids.replace("</se1fie>","");
					if(receivedDids.indexOf("No Data")==-1) {
						StringTokenizer tk=new StringTokenizer(receivedDids,",");
						while(tk.hasMoreElements())
						{
							String id=tk.nextToken();
							if(id.trim().length()>0)
							{
								// The id is parsed to a number before it goes into the SQL text,
								// so only numeric ids reach the query; a non-numeric id is still
								// removed from the list.
								Long doubtNo = parseDoubtNo(id);
								if (doubtNo != null)
									App.sdm.updateQuery("update dgdoubts set daction=5 where doubtno="+doubtNo);  // clear Cleared actions
								App.updateClearedActions_al.remove(id.trim());
							}
						}
					}

					client.disconnect();
				}
			} catch (Exception e) {
			}

		}

		if(notClearedDids.length()>0)
		{
			TCPClient client = new TCPClient();
			try {
				//Connect to server
				if (!client.isConnected()) {
					client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
				}
				if (client.isConnected()) {
					byte[] bytePacket = PacketFactory.createPacket(126L, notClearedDids + ";3;" + action + ";" + UserInfo.MobileNo + ";" + UserInfo.CountryCode);
					client.sendBytes(bytePacket, bytePacket.length);
					String receivedDids = client.receive("</se1fie>");
					receivedDids=receivedDids.replace("</se1fie>","");
					if(receivedDids.indexOf("No Data")==-1) {
						StringTokenizer tk=new StringTokenizer(receivedDids,",");
						while(tk.hasMoreElements())
						{
							String id=tk.nextToken();
							if(id.trim().length()>0)
							{
								// Not-cleared replies only move rows whose daction is still 3, so
								// a row already in another state is left alone.
								Long doubtNo = parseDoubtNo(id);
								if (doubtNo != null)
									App.sdm.updateQuery("update dgdoubts set daction=6 where daction=3 and doubtno="+doubtNo);  // flag not cleared doubts
								App.updateNotClearedActions_al.remove(id.trim());
							}
						}
					}

					client.disconnect();
				}
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Returns null instead of throwing for an id that is not a whole number after trimming, e.g. "
	 * 42 " gives 42 and "4a" gives null.
	 */
	private static Long parseDoubtNo(String id) {
		try {
			return Long.parseLong(id.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Same exchange as checkDeliveredStatusConv but for doubts: App.did_deliveredStatus is sent as
	 * packet type 119, confirmed ids go to App.deliveredDoubts, and mHandler code 6 applies them.
	 */
	private void checkDeliveredStatusDG()
	{
		String dids="";

		if(App.did_deliveredStatus.size()>0) {
			String sep="";
			for(String id:App.did_deliveredStatus) {
				dids += sep + id;
				sep=",";
			}
			if(dids.length()>0)
			{
				TCPClient client = new TCPClient();
				try {
					//Connect to server
					if (!client.isConnected()) {
						client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
					}

					if (client.isConnected()) {
						byte[] bytePacket = PacketFactory.createPacket(119L, UserInfo.MobileNo + "~" + dids + "~" + UserInfo.CountryCode);
						client.sendBytes(bytePacket, bytePacket.length);
						String messages = client.receive("</se1fie>");
						messages=messages.replace("</se1fie>","");
						if(messages.indexOf("No Data")==-1) {
							StringTokenizer tk=new StringTokenizer(messages,",");
							while(tk.hasMoreElements())
							{
								String id=tk.nextToken();
								if(id.trim().length()>0)
								{
									App.deliveredDoubts.add(id.trim());
								}
							}

							mHandler.obtainMessage(6, -1, -1, "").sendToTarget(); // update delivered status of messages in GUI
						}

						client.disconnect();
					}
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Resends locally stored doubts whose status column is 4. Rows are first copied into
	 * DoubtMessage objects and the cursor closed, then each is uploaded and sent, so no cursor
	 * stays open across network calls.
	 */
	private void syncFailedDoubtsToServer()
	{
		ArrayList<DoubtMessage> failedDoubts = new ArrayList<DoubtMessage>();
		Cursor dCursor;
		try{
		    dCursor=App.sdm.readRawQueryToCursor("select * from dgdoubts where status=4");

			if(dCursor!=null)
			{
				if (dCursor.getCount()>0)
				{
					dCursor.moveToFirst();
					while (dCursor.isAfterLast()==false) {

						// Columns are read by position, so this depends on the dgdoubts column
						// order; column 13 is not read, and column 14 falls back to an empty user
						// number if it cannot be read.
						int messageID = dCursor.getInt(0);
						int DoubtNO= dCursor.getInt(1);
						int SendToUser= dCursor.getInt(2);
						int myuser = dCursor.getInt(3);
						String MessageText = dCursor.getString(4);
						String imgurl = dCursor.getString(5);
						String qnCode=dCursor.getString(6);
						long msgGrp = dCursor.getLong(7);
						long msgTime = dCursor.getLong(8);
						int mtype = dCursor.getInt(9);
						int status = dCursor.getInt(10);
						int sentdelStatus= dCursor.getInt(11);
						int convCount= dCursor.getInt(12);
						String userNo="";
						try {
							userNo = dCursor.getString(14);
						}
						catch (Exception e){}

						MessageType MType = MessageType.TEXT;
						if (mtype== 1) { MType = MessageType.IMAGE;}
						else if (mtype== 2) { MType = MessageType.AUDIO; }
						else if (mtype== 3) { MType = MessageType.VIDEO; }
						else if (mtype== 4) { MType = MessageType.ICLASS; }
						else if (mtype== 5) { MType = MessageType.DOCUMENT; }

					    Status messageStatus= Status.FAILED;
						// Rows with neither a question code nor an image are not resent.
						if((qnCode.length()>0) || (imgurl.length()>0)) // add only doubts which contains qn code or image
						  failedDoubts.add(new DoubtMessage(imgurl,qnCode,messageStatus, MType, messageID,msgTime, msgGrp, MessageText, DoubtNO, SendToUser, convCount, userNo));
						dCursor.moveToNext();
					}
				}
				dCursor.close();
			}
		}
		catch (Exception e){}

		try
		{
			if(failedDoubts.size()>0)
			{

				for(DoubtMessage failedDoubt:failedDoubts)
				{
					String imgurl="";

					// An attached file is uploaded first; an empty result from uploadFile still
					// lets the doubt be sent, with an empty url.
					if(!failedDoubt.imageUrl.isEmpty())
						imgurl= uploadFile(failedDoubt.imageUrl, ""+failedDoubt.getMessageType().ordinal());
					String response=sendDoubtToServer(failedDoubt.getMessageText(),failedDoubt.getMessageType().ordinal(),imgurl,failedDoubt.messageID, failedDoubt.getDoubtNo(),failedDoubt.getQnCode(),failedDoubt.SendToUser, failedDoubt.getDoubtReference());
					// A successful reply has the form "doubtno=<n>"; e.g. "doubtno=1234" stores
					// 1234 as the doubt number, marks the row SENT and queues its message id for
					// the delivery check, and code 8 carries 1234 in arg1. Any other reply leaves
					// the row failed for a later pass.
					if (response.indexOf("doubtno=")>-1)
					{
						String dno=response.replace("doubtno=","").trim();
						ContentValues cv=new ContentValues();
						cv.put("status", ""+ Status.SENT.ordinal());
						cv.put("doubtno", dno);
						App.sdm.updateDGDoubts(""+failedDoubt.messageID,cv);
						App.did_deliveredStatus.add(""+failedDoubt.messageID);

						mHandler.obtainMessage(8, Integer.parseInt(dno), -1, "" + failedDoubt.messageID).sendToTarget(); // update sent status of messages in GUI
					}
				}
			}
		}
		catch(Exception e ){}
	}

	/**
	 * Sends one doubt as packet type 116 and returns the server's reply with the marker removed.
	 * It returns a short text without connecting when the recipient or the own mobile number is
	 * empty, and an empty string when the connection fails or a step throws.
	 */
	private String sendDoubtToServer(String msg, int mType, String imgurl, long mid, int did,int qnc, String toUser, String ref)
	{
		String result="";
		if(toUser.isEmpty()) { result="not a valid user"; return result;}
		if(UserInfo.MobileNo.isEmpty()) { result="not active"; return result;}

		TCPClient client = new TCPClient();
		try
		{
			//Connect to server
			if (!client.isConnected()) {
				client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
			}

			if (client.isConnected()) {
				// Fields are joined as key=value pairs with '&'; an '&' inside the url or message
				// text is replaced by "[amp]" so it cannot be taken as a field separator.
				String sendMsg="from=" + UserInfo.MobileNo + "&to=" + toUser + "&url=" + imgurl.replace("&", "[amp]") + "&type=" + mType + "&msg=" + msg.replace("&", "[amp]")+ "&mid=" + mid + "&did=" + did + "&qnc=" + qnc + "&ref=" + ref + "&cc=" + UserInfo.CountryCode;
				byte[] bytePacket = PacketFactory.createPacket(116L, sendMsg);

				client.sendBytes(bytePacket, bytePacket.length);
				String resp = client.receive("</se1fie>");
				resp=resp.replace("</se1fie>","");
				result=resp;
				client.disconnect();
				return result;
			}
		}
		catch (Exception e)
		{
			return result;
		}
		return result;
	}

	/**
	 * Sends the error text as packet type 131 and returns true once a reply has been read,
	 * whatever it says; false when the connection fails or any step throws.
	 */
	public static boolean sendErrolog(String msg) {
		boolean res = false;
		try {
			TCPClient client = new TCPClient();
			try {
				if (!client.isConnected()) {
					client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
				}
				if (client.isConnected()) {
					byte[] bytePacket = PacketFactory.createPacket(131L, msg);
					client.sendBytes(bytePacket, bytePacket.length);
					client.receive("</se1fie>");
					res=true;
					client.disconnect();
				}
			} catch (Exception e) {
			}
		}
		catch (Exception e)
		{
			return res;
		}
		return res;
	}


    /**
     * Resends own conversation messages for doubt numbers above 1500 whose status is 2 or 4,
     * following the same read-then-send pattern as syncFailedDoubtsToServer.
     */
    private void syncFailedConvsToServer()
	{
		ArrayList<ConvMessage> failedConvs = new ArrayList<ConvMessage>();
		Cursor dCursor;

		try {
			dCursor = App.sdm.readRawQueryToCursor("select * from conversations where doubtno>1500 and (status=2 or status=4)");

			if (dCursor != null) {
				if (dCursor.getCount() > 0) {
					dCursor.moveToFirst();
					while (dCursor.isAfterLast() == false) {

						// Positional reads again: column 11 is skipped and column 12 holds the
						// reference.
						int messageID = dCursor.getInt(0);
						int DoubtNO = dCursor.getInt(1);
						String MessageText = dCursor.getString(2);
						String imgurl = dCursor.getString(3);
						String qnCode = dCursor.getString(4);
						long msgGrp = dCursor.getLong(5);
						int userType = dCursor.getInt(6);
						long msgTime = dCursor.getLong(7);
						int mtype = dCursor.getInt(8);
						String userID = dCursor.getString(9);
						int status = dCursor.getInt(10);
						int ref= dCursor.getInt(12);

						MessageType MType = MessageType.TEXT;
						if (mtype== 1) { MType = MessageType.IMAGE;}
						else if (mtype== 2) { MType = MessageType.AUDIO; }
						else if (mtype== 3) { MType = MessageType.VIDEO; }
						else if (mtype== 4) { MType = MessageType.ICLASS; }
						else if (mtype== 5) { MType = MessageType.DOCUMENT; }

						UserType uType = UserType.SELF;
						// Rows from the other side (user type 1) are never resent; own rows
						// qualify only with a question code or an image.
						if(userType==1) uType = UserType.OTHER;
						else {
							Status messageStatus = Status.FAILED;
						    if((qnCode.length()>0) || (imgurl.length()>0)) {
								failedConvs.add(new ConvMessage(imgurl, qnCode, uType, messageStatus, MType, messageID, msgTime, msgGrp, MessageText + "", DoubtNO, ref, ""));
							}
						}
						dCursor.moveToNext();
					}
				}
				dCursor.close();
			}
		}
		catch (Exception e){}

		try
		{
			if(failedConvs.size()>0)
			{

				for(ConvMessage failedConv:failedConvs)
				{
					String imgurl="";

					if(!failedConv.imageUrl.isEmpty())
						imgurl= uploadFile(failedConv.imageUrl, ""+failedConv.getMessageType().ordinal());
					String response=sendConvToServer(failedConv.getMessageText(),failedConv.getMessageType().ordinal(),imgurl,failedConv.messageID,""+ failedConv.DoubtNO,failedConv.UserID);
					// Success replies look like "convid=<id>"; the id is stored, the row marked
					// SENT, its message id queued in App.cid_deliveredStatus, and code 9 updates
					// an open conversation screen.
					if (response.indexOf("convid=")>-1)
					{
						String cid=response.replace("convid=","").trim();
						ContentValues cv=new ContentValues();
						cv.put("status", ""+ Status.SENT.ordinal());
						cv.put("convid", cid);
						App.sdm.updateConversations(""+failedConv.messageID,cv);
						App.cid_deliveredStatus.add(""+failedConv.messageID);

						mHandler.obtainMessage(9, -1, -1, "" + failedConv.messageID).sendToTarget(); // update sent status of messages in GUI

					}

				}
			}
		}
		catch(Exception e ){}
	}

	/**
	 * Same request shape as sendDoubtToServer without qnc and ref, sent as packet type 121; an
	 * empty doubt number returns without connecting.
	 */
	private String sendConvToServer(String msg, int mType, String imgurl, long mid, String did,String roll)
	{
		String result="";
		if(did.isEmpty()) { result="not valid"; return result;}
		if(UserInfo.MobileNo.isEmpty()) { result="not active"; return result;}


		TCPClient client = new TCPClient();
		try
		{
			//Connect to server
			if (!client.isConnected()) {
				client.connect(NetworkSettings.getHost(), NetworkSettings.getPort());
			}

			if (client.isConnected()) {
				String sendMsg="from=" + UserInfo.MobileNo + "&to=" + roll + "&url=" + imgurl.replace("&", "[amp]") + "&type=" + mType + "&msg=" + msg.replace("&", "[amp]")+ "&mid=" + mid + "&did=" + did + "&cc=" + UserInfo.CountryCode;
				byte[] bytePacket = PacketFactory.createPacket(121L, sendMsg);

				client.sendBytes(bytePacket, bytePacket.length);
				String resp = client.receive("</se1fie>");
				resp=resp.replace("</se1fie>","");
				result=resp;
				client.disconnect();
				return result;
			}
		}
		catch (Exception e)
		{
			return result;
		}
		return result;
	}


	/**
	 * Uploads a local file over the separate upload port and returns the server-side name, or an
	 * empty string when the file is missing or unreadable, the connection fails, or a handshake
	 * step is not accepted.
	 */
	private String uploadFile(String imgUrl, String type){
		String result="";
		File fl = new File(imgUrl);
		if(!fl.exists()) return result;

		byte[] mFile =FileUtils.ReadFile(fl);
		if(mFile==null) return result;

		TCPClient client = new TCPClient();
		if(client.connect(NetworkSettings.getHost(), NetworkSettings.getFileUploadPort())) {
			// Handshake: a header with name, size and type is sent, and the server's answer must
			// contain the "</e0f>" marker or it is discarded.
			if (client.sendBytes(("file=" + fl.getName() + "&size=" + mFile.length + "&type=" + type + "&user=usr</id0stl1teF1le>").getBytes())) {
				String fileName=client.receiveString();//wait for acceptance
				if(fileName.indexOf("</e0f>")==-1) fileName="";

				// E.g. an answer "HOK&file=a1.jpg</e0f>" yields "a1.jpg"; only with a non-empty
				// name are the file bytes sent, and the name is returned only if the server then
				// answers exactly "HDONE".
				if(fileName.indexOf("HOK&file=")>-1 ||fileName.equals("HOK"))
				{
					fileName=fileName.replace("HOK&file=","").replace("</e0f>","");
					if(!fileName.trim().isEmpty()) {
						client.sendBytes(mFile);
						String resp = client.receiveString();
						if(resp.equals("HDONE"))
							result=fileName;
					}
				}
				else result="";

				client.disconnect();
			}
		}
		else
		{
			System.out.println("Connection Problem!");
		}
		return result.trim();
	}

	/**
	 * Requests docfile over the given open client as packet type 6 and streams the reply into
	 * dirToSave + fileName. dirToSave is concatenated directly, so it must end with a path
	 * separator; the directory is created if missing. A file_size of 0 or less returns true with
	 * no request; a null client returns false.
	 */
	public boolean downloadFile(String docfile, String dirToSave, String fileName, long file_size, TCPClient dclient) {
		File f = new File(dirToSave);
		if (!f.exists()) {
			f.mkdirs();
		}

		if (file_size > 0) {
			if (dclient != null) {
				try {
					String theMessageText = "ibdwd;" + docfile.trim() + ";0;0";
					Log.i("downloadFile", " downloading file " + docfile);
					byte[] packet = PacketFactory.createPacket(6L, theMessageText);
					dclient.sendBytes(packet);
					DataInputStream fileInputStream = new DataInputStream(dclient.socket.getInputStream());

					FileOutputStream fout = null;
					try {
						fout = new FileOutputStream(dirToSave + fileName.trim());
						byte[] buffer = new byte[1024];
						long totalBytes = 0;
						int len;
						while ((len = fileInputStream.read(buffer)) != -1) {
							try {
								fout.write(buffer, 0, len);
								totalBytes += len;
							} catch (Exception e) {
								break;
							}
							// Reading stops at end of stream or once file_size bytes have been
							// written; the result is true only if at least file_size bytes
							// arrived, e.g. with full 1024-byte reads, size 3000 ends after three
							// reads (3072 bytes).
							if (totalBytes >= file_size) break;
						}
						fout.close();
						return totalBytes >= file_size;

					} catch (Exception e) {
						e.printStackTrace();
						if (fout != null) fout.close();
						return false;
					}

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * FLAG_NO_CREATE makes getActivity return null instead of creating the PendingIntent, so a
	 * non-null result means a matching one already exists.
	 */
	private boolean isNotificationVisible() {
		Intent notificationIntent = new Intent(serviceContext_, DGMainActivity.class);
		PendingIntent test = PendingIntent.getActivity(serviceContext_, App.NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_NO_CREATE);
		return test != null;
	}

	/**
	 * Posts a generic "New Message" notification that opens the given intent. Both branches notify
	 * under App.NOTIFICATION_ID, so each call replaces the previous notification rather than
	 * adding another.
	 */
	private void addDefaultNotification(Intent notificationIntent) {
		Notification notification2;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int icon = R.mipmap.ic_launcher;
		long when = System.currentTimeMillis();
		PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 10011, notificationIntent, 0); // This is the intent that is launched when notification is tapped.
		Notification notification = new Notification(icon, "New Message", when);
		long[] vibrate = new long[]{-1};
		// Below Jelly Bean the deprecated constructor is used without a content intent; from Jelly
		// Bean the builder attaches the tap intent. Both set a red LED blinking 300 ms on and 300
		// ms off.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.JELLY_BEAN)  {
			notification.vibrate = vibrate;
			notification.ledARGB = Color.RED;
			notification.ledOffMS = 300;
			notification.ledOnMS = 300;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			mNotificationManager.notify(App.NOTIFICATION_ID, notification);
		}
		else {
			notification2 = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  {
				notification2 = new Notification.Builder(getApplicationContext())
						.setContentTitle("Doubt Ganga").setContentText("New Message")
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentIntent(intent)
						.build();
			}

			if(notification2!=null) {
				notification2.vibrate = vibrate;
				notification2.ledARGB = Color.RED;
				notification2.ledOffMS = 300;
				notification2.ledOnMS = 300;
				notification2.defaults |= Notification.DEFAULT_LIGHTS;
				notification2.flags |= Notification.FLAG_SHOW_LIGHTS;
				mNotificationManager.notify(App.NOTIFICATION_ID, notification2);
			}
		}
	}

	/**
	 * Runs on the looper of the thread that created the service, which lets the sync thread and
	 * other posters update the database, open screens and notifications through numbered codes.
	 * msg.obj carries the payload: a string id, a contact list or a message object, depending on
	 * the code.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ChatMessage chatMsg;
			ConvMessage convMsg;
			DoubtMessage doubtMsg;
			String[] strContacts;

			switch (msg.what) {
				case 0:
					ToastUtils.longToast(msg.obj+"");
					break;

				case 1:	//DIO_REMOTE_CONTACTS_FOUND
					String contacts=msg.obj+"";
					String mobileNo="";
					String fullname="";
					String autoDetails="";
					String crsmode="";
					String branch="";
					String avatar="";
					String type="";
					int rollNo=0;
					int crsType=0;
					int userId=-1;
					Cursor c;
					StringTokenizer tk;
					// Code 1 payload: records separated by '|', each a comma list of phone, name,
					// type and optional branch, course mode, avatar, roll number and course type,
					// where '?' marks a missing value. A payload with no '|' at all is ignored.
					if(contacts.indexOf("|")>-1)
					{
					tk=new StringTokenizer(contacts,"|");
					while(tk.hasMoreTokens()) {
						autoDetails=tk.nextToken();
						if(autoDetails.indexOf(",")>-1)
						{
							try {
								branch="";
								crsmode="";
								avatar="";
								rollNo=0;
								crsType=0;
								strContacts = autoDetails.split(",");
								mobileNo = strContacts[0];
								fullname = strContacts[1];
								type = strContacts[2];
								// Optional fields are reset per record; if a record has fewer
								// fields, the index error stops filling at that point and the rest
								// keep their defaults, e.g. "98,Ann,1" stores only phone, name and
								// type.
								try {
									branch = strContacts[3].replace("?", "");
									crsmode = strContacts[4].replace("?", "");
									avatar = strContacts[5].replace("?", "");
									rollNo = Integer.parseInt(strContacts[6].replace("?", "0"));
									crsType = Integer.parseInt(strContacts[7].replace("?", "0"));
								} catch (Exception e) {}

								// Single quotes in the phone number are doubled before it goes
								// into the SQL text. A matching user row is updated; otherwise a
								// new user is inserted.
								c=App.sdm.readRawQueryToCursor("select id from users where phone='" + mobileNo.trim().replace("'", "''") + "'");
								userId=-1;
								if(c!=null && c.getCount()>0) {
									c.moveToFirst();
									userId=c.getInt(0);
								}
								if(c!=null) c.close();
								if(userId>0)
								{
									ContentValues cv=new ContentValues();
									cv.put("fullname",fullname);
									cv.put("avatar",avatar);
									cv.put("branch",branch);
									cv.put("crsmode",crsmode);
									cv.put("rollno",rollNo);
									cv.put("type",type);
									cv.put("mcatid", crsType);
									App.sdm.updateUsers("" + userId, cv);

								}
								else{
									App.sdm.insertUsers(mobileNo,fullname,"",avatar,"0",type,branch,crsmode,rollNo,crsType,0);
								}
							} catch (Exception e) {}
						}
					}

				}
					break;
				case 2: //DIO_REMOTE_CHAT_ARRIVED
					try{
						chatMsg=(ChatMessage)msg.obj;
						// A chat is added to the open chat screen only when it comes from the user
						// that screen shows; otherwise, or when the messenger is not started, a
						// notification is posted. The sound plays in every case, even if this
						// block throws.
						Intent notificationIntent = new Intent(serviceContext_, DGMainActivity.class);
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (!App.MessengerStarted) {
							addDefaultNotification(notificationIntent);
						}
						else {
							if(ChatActivity.mAdapter!=null)
							{
								if(ChatActivity.toUserId!=null && ChatActivity.toUserId.equals(chatMsg.groupUserName)){
									ChatActivity.mAdapter.add(chatMsg);
									if (ChatActivity.mAdapter.getCount() > 0)
										ChatActivity.mRecyclerView.smoothScrollToPosition(ChatActivity.mAdapter.getCount() - 1);
								}
								else {
									addDefaultNotification(notificationIntent);
								}
							}
							else{
								addDefaultNotification(notificationIntent);
							}

						}

					}
					catch (Exception e)
					{
					}
					PlaySound();
					break;

				case 3:	// delvered message
					// Marks each queued message delivered in the database and on an open chat
					// screen, drops it from App.mid_deliveredStatus, then clears the queue; a
					// failing id shows a toast and the loop moves on.
					for(String ms:App.deliveredMessages) {
						try {
							ContentValues cv = new ContentValues();
							cv.put("status", "" + Status.DELIVERED.ordinal());
							App.sdm.updateMessages("" + ms.trim(), cv);

							if (ChatActivity.mAdapter != null) {
								int mIdx = ChatActivity.mAdapter.getIndex(Long.parseLong(ms.trim()));
								if (mIdx > -1) {
									ChatActivity.mAdapter.setMsgStatus(mIdx, Status.DELIVERED);
								}
							}
							if(App.mid_deliveredStatus.contains(""+ms)) App.mid_deliveredStatus.remove(""+ms);
						}catch (Exception e) {  ToastUtils.longToast("update indx " + e);}
					}
					App.deliveredMessages.clear();
					break;

				case 4: // sent message
					try {
						// Only an open chat screen is updated here; the database row is not
						// changed.
						String sentmsg=msg.obj+"";

						if (ChatActivity.mAdapter != null) {
							int mIdx = ChatActivity.mAdapter.getIndex(Long.parseLong(sentmsg.trim()));
							if (mIdx > -1) {
								ChatActivity.mAdapter.setMsgStatus(mIdx, Status.SENT);
							}
						}
					}
					catch (Exception e)
					{
					}

					break;

				case 5:
					try
					{
						convMsg=(ConvMessage)msg.obj;
						if (!App.MessengerStarted) {
							Intent notificationIntent = new Intent(serviceContext_, DGMainActivity.class);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							addDefaultNotification(notificationIntent);
						}
						else {
							// Shown only on an open conversation for the same doubt number; with
							// the messenger started but another screen open nothing is shown,
							// though the sound still plays.
							if(ConversationActivity.mAdapter!=null && ConversationActivity.DoubtID==convMsg.DoubtNO){
								ConversationActivity.mAdapter.add(convMsg);
								if (ConversationActivity.mAdapter.getCount() > 0)
									ConversationActivity.mRecyclerView.smoothScrollToPosition(ConversationActivity.mAdapter.getCount() - 1);
							}
						}

					}
					catch (Exception e)
					{
					}
					PlaySound();
					break;
				case 6: // delvered doubts
					// Applies server-confirmed doubt deliveries to the database row, the
					// delivered-status queue and an open doubts screen, then clears
					// App.deliveredDoubts so the sync thread stops posting code 6.
					for(String dd:App.deliveredDoubts) {
						try {
							ContentValues cv = new ContentValues();
							cv.put("status", "" + Status.DELIVERED.ordinal());
							App.sdm.updateDGDoubts("" + dd.trim(), cv);

							if (App.did_deliveredStatus.contains(""+dd)) App.did_deliveredStatus.remove(""+dd);

							if (Doubts_Activity.mAdapter != null) {
								int mIdx = Doubts_Activity.mAdapter.getIndex(Long.parseLong(dd.trim()));
								if (mIdx > -1) {
									Doubts_Activity.mAdapter.setMsgStatus(mIdx, Status.DELIVERED,-1);
								}
							}
						}catch (Exception e) {  ToastUtils.longToast("update indx " + e);}
					}
					App.deliveredDoubts.clear();
					break;

				case 7: // delvered convs
					// Same as code 6 for conversations; clearing App.deliveredConvs ends the
					// repeated code 7 posts from the sync thread.
					for(String dd:App.deliveredConvs) {
						try {
							ContentValues cv = new ContentValues();
							cv.put("status", "" + Status.DELIVERED.ordinal());
							App.sdm.updateConversations("" + dd.trim(), cv);

							if(App.cid_deliveredStatus.contains(""+dd)) App.cid_deliveredStatus.remove(""+dd);

							if (ConversationActivity.mAdapter != null) {
								int mIdx = ConversationActivity.mAdapter.getIndex(Long.parseLong(dd.trim()));
								if (mIdx > -1) {
									ConversationActivity.mAdapter.setMsgStatus(mIdx, Status.DELIVERED,-1);
								}
							}
						}catch (Exception e) {  ToastUtils.longToast("update indx " + e);}
					}
					App.deliveredConvs.clear();
					break;

				case 8:	// resent doubt success
					try {
						// msg.obj is the local message id; arg1 carries the doubt number the
						// server assigned, passed to the adapter with the SENT status.
						String sentdid=msg.obj+"";
						if (Doubts_Activity.mAdapter != null) {
							int mIdx = Doubts_Activity.mAdapter.getIndex(Long.parseLong(sentdid.trim()));
							if (mIdx > -1) {
								Doubts_Activity.mAdapter.setMsgStatus(mIdx, Status.SENT,msg.arg1);
							}
						}
					}
					catch (Exception e)
					{
					}
					break;

				case 9:	// resent conv success
					try {
						// Code 9 has no server number to pass, so -1 is used.
						String sentcid=msg.obj+"";
						if (ConversationActivity.mAdapter != null) {
							int mIdx = ConversationActivity.mAdapter.getIndex(Long.parseLong(sentcid.trim()));
							if (mIdx > -1) {
								ConversationActivity.mAdapter.setMsgStatus(mIdx, Status.SENT,-1);
							}
						}
					}
					catch (Exception e)
					{
					}
					break;

				case 10: // show pending notification
						// Code 10 always posts the notification, regardless of
						// App.MessengerStarted.
						Intent notificationIntent = new Intent(serviceContext_, DGMainActivity.class);
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						addDefaultNotification(notificationIntent);
				break;

				case 11:
					try
					{
						doubtMsg=(DoubtMessage)msg.obj;
						if (!App.MessengerStarted) {
							Intent notificationIntent1 = new Intent(serviceContext_, DGMainActivity.class);
							notificationIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							addDefaultNotification(notificationIntent1);
						}
						else {
							// New doubts appear on the open doubts screen only when its user
							// matches the doubt's recipient; with the messenger not started a
							// notification is posted instead.
							if(Doubts_Activity.mAdapter!=null && Doubts_Activity.toUserId==doubtMsg.SendToUser){
								Doubts_Activity.mAdapter.add(doubtMsg);
								if (Doubts_Activity.mAdapter.getCount() > 0)
									Doubts_Activity.mRecyclerView.smoothScrollToPosition(Doubts_Activity.mAdapter.getCount() - 1);
							}
						}

					}
					catch (Exception e)
					{
					}
					PlaySound();
					break;
				case 12:
					// Records that an update is available and tells the user with a toast.
					App.AvailableNewUpdate=true;
					ToastUtils.longToast("Available new Update ");
				break;

				default:
					break;
			}
		}
	};
}
