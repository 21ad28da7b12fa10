/*
 * Voice-call screen that logs in to a signalling server over TCP, places and ends calls through
 * it, and listens on a local socket for incoming call requests. Button handlers, background
 * threads and the listen thread do the network work off the UI thread. They report back by posting
 * numbered messages to lHandler, which starts or stops audio and swaps the call and stop buttons.
 * A call sends the token stored by login, so login should finish first. tcpsrvclient is shared by
 * login, doCall and doStop, and SoundIO.channelid holds the current call's channel between accept,
 * call and stop.
 */
package com.galdenex.DoubtGanga;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ib.audio.SoundIO;
import com.ib.audio.audiomain;
import com.ib.chat.DGMainActivity;
import com.ib.net.NetworkSettings;
import com.ib.net.TCPClient;
import com.ib.net.TCPNetwork;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class MainActivity extends Activity {

	Button callbtn, exitbtn, stopbtn,testbtn;
	TextView tokentv,notifytv;
	EditText calladdrs;
	
	audiomain audio_;	
	private OutputStream m_sendStream;
	private DataInputStream m_receiveStream;
	private ListenThread m_listenThread;	
		
	/**
	 * Listening side, used by ListenThread and by the accept/reject dialog, which replies through
	 * a send stream taken from this same object.
	 */
	TCPNetwork tcplister =	new TCPNetwork();
	/**
	 * One server connection shared by login, doCall and doStop; doCall and doStop reconnect only
	 * when isConnected reports false, while login always connects.
	 */
	TCPClient tcpsrvclient = new TCPClient();

		
	/**
	 * Set true by handler cases 0 and 3 and false by cases 1 and 4; connect() reads it to choose
	 * between sending a greeting and a goodbye.
	 */
	boolean mconnected = false;
	private ProgressDialog progressdialog;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		calladdrs = (EditText)findViewById(R.id.calltoet);	
		calladdrs.setText("");
		
		tokentv = (TextView)findViewById(R.id.tokentv);
		tokentv.setText(""+NetworkSettings.userToken);
		notifytv = (TextView)findViewById(R.id.notificationtv);
		
		callbtn = (Button)findViewById(R.id.callbtn);	
		exitbtn = (Button)findViewById(R.id.exitbtn);
		stopbtn = (Button)findViewById(R.id.stopbtn);
		testbtn = (Button)findViewById(R.id.testbtn);
		testbtn.setVisibility(View.GONE);
		
		// The audio engine is handed lHandler, the same handler that receives the numbered
		// call-state messages below.
		audio_ = new audiomain(this,lHandler);
		
		callbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {					
				try
				{
					// The buttons switch to the in-call state before the address is checked, so an
					// empty address only shows a toast and leaves the stop button showing.
					callbtn.setVisibility(View.GONE);
					stopbtn.setVisibility(View.VISIBLE);
										
					String toaddrs= calladdrs.getText().toString();
					if(toaddrs.trim().length()>0)
						doCall(toaddrs); // call user to ibooks server
					else
						Toast.makeText(getApplicationContext(),"Enter a valid address", Toast.LENGTH_LONG).show();					
				}catch (Exception e) {
					Toast.makeText(getApplicationContext(),"StartAudiomain "+e, Toast.LENGTH_LONG).show();
				}								
		    }
		});
		
		testbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			// Sent to open the DoubtGanga Chat main
				Intent intent = new Intent(MainActivity.this, DGMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);									
		    }
		});
		
		stopbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				callbtn.setVisibility(View.VISIBLE);
				stopbtn.setVisibility(View.GONE);
				
				try
				{
					if(audio_!=null)
						audio_.stop();
				}catch(Exception e){}
			
				String toAdr= calladdrs.getText().toString();
				// The stop request carries "destination,channel", e.g. address "user42" and
				// channel 7 give "user42,7", which doStop sends as "VPCMD,2,0,user42,7".
				if(toAdr.trim().length()>0)
					doStop(toAdr+","+SoundIO.channelid);
				else
					Toast.makeText(getApplicationContext(),"User not selected", Toast.LENGTH_LONG).show();
				
				// Reset after the stop string is built, so doStop still carries the old channel.
				SoundIO.channelid = 0;
		    }
		});
		
		exitbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(audio_!=null)
					audio_.stop();

				if(tcpsrvclient!=null)
					tcpsrvclient.disconnect();	
				
				// Closing the listen socket through setTerminate lets the listen loop end before
				// the activity finishes; onDestroy repeats the same teardown.
				m_listenThread.setTerminate();
				MainActivity.this.finish();
		    }
		});

		// start listen for accept request from other peer
		m_listenThread =new ListenThread();			
		// Started before login so incoming requests can be accepted as soon as the screen is up.
		m_listenThread.start();
		
		progressdialog = new ProgressDialog(this);
		progressdialog.setMessage("Connecting....");
	
		SelectSIPServer();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		m_listenThread.setTerminate();
		audio_.stop();		
		
		if(tcpsrvclient!=null)
			tcpsrvclient.disconnect();			
	}
	
	public void SelectSIPServer()
	{
		// A token longer than one character keeps the current sipHost; two specific mobile numbers
		// get fixed hosts; otherwise the user must pick from a non-cancelable list. The chosen
		// index is used in R.array.srvaddresses, so that array must stay in the same order as
		// R.array.servers.
		if(NetworkSettings.userToken.length()>1)
		{
			progressdialog.show();
			new loginTask().execute();
		}else
		if(UserInfo.MobileNo.equals("150002"))
		{
			NetworkSettings.sipHost = "192.168.0.32";
			progressdialog.show();
			new loginTask().execute();
		}else
		if(UserInfo.MobileNo.equals("5550000000"))
		{
			NetworkSettings.sipHost = "192.168.0.53";
			progressdialog.show();
			new loginTask().execute();
		}else		
		try
		{						
			AlertDialog.Builder builder = new AlertDialog.Builder(this);			
		    builder.setTitle("Select Server");
		    builder.setItems(R.array.servers, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		dialog.dismiss();		    		
		    		String lst[]=getResources(). getStringArray(R.array.srvaddresses);
		    		NetworkSettings.sipHost = lst[which];		    		
		    		progressdialog.show();
		    		new loginTask().execute();
		       }
		    });
		    builder.setCancelable(false);
		    builder.show();
		}catch(Exception e){}
	}	
	
	/**
	 * login() runs on a background thread; onPostExecute runs on the UI thread, closes the
	 * progress dialog, toasts the result through handler case 2 and shows the possibly new token.
	 */
	private class loginTask extends AsyncTask<Void, Void, String> {
	     @Override
	     protected String doInBackground(Void... unused) {
	    	return login();
	     }
	     
	 	@Override
	     protected void onPostExecute(String sResponse) {
	    	 progressdialog.dismiss();
	    	 lHandler.obtainMessage(2, -1,-1,sResponse).sendToTarget();
	    	 tokentv.setText(NetworkSettings.userToken);
	     }
	}	

	/**
	 * Probes a host on port 21071: when not yet connected it sends "10011" and maps the numeric
	 * reply, 20012 to case 0 (start audio to that host), 20013 to case 1, anything else to case 2.
	 * A non-numeric reply makes parseInt throw and is reported as " connect err3". A failed host
	 * lookup only shows a toast; the thread still starts.
	 */
	public void connect(final String strHostname)
	{
		try
		{
			InetAddress addr = InetAddress.getByName(strHostname);
		} catch (UnknownHostException e) {
			Toast.makeText(getApplicationContext(),""+e, Toast.LENGTH_LONG).show();
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					TCPClient tcpclient = new TCPClient();
					if(tcpclient.connect(strHostname,21071)) // connect to the IBooks server
					{		
						if(!mconnected)
						{	
							tcpclient.send("10011"); // send hi to the server
							String response = tcpclient.receiveString();
							
							int inp = Integer.parseInt(response);
							
							if(inp==20012)
								lHandler.obtainMessage(0, -1, -1, strHostname).sendToTarget();	// ok!
							else
							if(inp==20013)
								lHandler.obtainMessage(1, -1, -1, strHostname).sendToTarget(); // reject
							else
								lHandler.obtainMessage(2, -1, -1, "no respond "+strHostname).sendToTarget();
							
						}else{
							tcpclient.send("10012"); // bye
							mconnected = false;
						}
					}else{
						lHandler.obtainMessage(2, -1,-1,"Failed to connect "+strHostname).sendToTarget();
					}				
				}catch(Exception e){
					lHandler.obtainMessage(2, -1,-1," connect err3").sendToTarget();
				}
			}
		}).start();

	}
	
	/**
	 * Sends "VPCMD,0,<device id>,<current token>" and reads until the "<leof/>" marker. A reply
	 * containing "Token=" becomes the new token after every "Token=" is removed and the rest
	 * trimmed, e.g. "Token=AB12 " gives "AB12". Any other reply is returned for display, a failed
	 * connect returns "" and an exception returns its text.
	 */
	public String login()
	{
		String sResponse="";
		try 
		{
			//connect to ibooksDoubtGanga server
			if(DeviceInfo.AndroidID.isEmpty())				
				DeviceInfo.AndroidID="TESTUSER0002";
			
			if(tcpsrvclient.connect(NetworkSettings.sipHost, NetworkSettings.sipPort))
			{
				//Send the user details to the ibooks sever and get a token						
				//connected to the IBooks Server, send user token 
				
				String senddata = "VPCMD,"+0+","+DeviceInfo.AndroidID+","+NetworkSettings.userToken;
				tcpsrvclient.sendBytes(senddata.getBytes());
							
				String response = tcpsrvclient.receive("<leof/>");
				int idx = response.indexOf("Token=");
				if(idx>-1)
				{
					// The returned text reaches the UI through loginTask, which toasts it and
					// shows the stored token.
					NetworkSettings.userToken = response.replace("Token=", "").trim();	
					sResponse="User ID "+NetworkSettings.userToken;
				}
				else{
					sResponse=""+response;
				}					
			}			
		}catch(Exception e)
		{
			sResponse=""+e;
		}
		return sResponse;
	}

	/**
	 * Sends "VPCMD,1,<own token>,<destination>" and expects "code" or "code,channel". For
	 * "20012,5" the channel becomes 5 and case 0 starts audio toward sipHost; "20013" gives case
	 * 1. An empty reply skips parsing and reports "not respond". Any other reply is shown as is,
	 * and a non-numeric code throws and is reported with the "err : " prefix.
	 */
	public void doCall(final String toAddress)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					boolean conn = tcpsrvclient.isConnected();
					if(!conn)
						conn = tcpsrvclient.connect(NetworkSettings.sipHost, NetworkSettings.sipPort);
					if(conn)
					{						
						//Format "VPCMD,N,Src Token,Dest Token"
						String senddata = "VPCMD,"+1+","+NetworkSettings.userToken+","+toAddress;
						tcpsrvclient.sendBytes(senddata.getBytes());
						
						String respond = tcpsrvclient.receive("<leof/>");
						String chno="0";
						String responseCode;
						int idx = respond.indexOf(",");
						if(idx>-1)
						{
							String data[] = respond.split(",");
							responseCode = data[0].trim();
							chno = data[1].trim();
						} else {
							responseCode = respond.trim();
						}
						// The emptiness check comes before parseInt so an empty reply maps to 0
						// instead of throwing.
						int inp = respond.isEmpty() ? 0 : Integer.parseInt(responseCode);
						if(inp==20012)
						{
							SoundIO.channelid = Integer.parseInt(chno);
							lHandler.obtainMessage(0, -1, -1, NetworkSettings.sipHost).sendToTarget();	
						}	
						else if(inp==20013)
							lHandler.obtainMessage(1, -1, -1, NetworkSettings.sipHost).sendToTarget();
						else if(respond.isEmpty())
							lHandler.obtainMessage(2, -1, -1, "not respond " + toAddress).sendToTarget();
						else
							lHandler.obtainMessage(2, -1, -1, ""+respond).sendToTarget();						
					}else{
						lHandler.obtainMessage(2, -1,-1,"Failed to connect "+toAddress).sendToTarget();
					}				
				}catch(Exception e){
					lHandler.obtainMessage(2, -1, -1, "err : " + e).sendToTarget();
				}			
			}
		}).start();
	}
	
	public void disconnect()
	{
		
	}
	
	/**
	 * Sends "VPCMD,2,0," plus "destination,channel" and reads the reply up to "<leof/>" without
	 * using it; failures are dropped silently.
	 */
	public void doStop(final String toAddress) 
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					boolean conn = tcpsrvclient.isConnected();
					if(!conn)
						conn = tcpsrvclient.connect(NetworkSettings.sipHost, NetworkSettings.sipPort);
					if(conn)
					{			
						//Format "VPCMD,2,0,Dest Token,Channel"
						String senddata = "VPCMD,2,0,"+toAddress;
						tcpsrvclient.sendBytes(senddata.getBytes());
						tcpsrvclient.receive("<leof/>");												
					}				
				}catch(Exception e){
				}
			}
		}).start();
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so its cases run there and may
	 * touch views. Codes: 0 outgoing call accepted, 1 rejected, 2 toast, 3 incoming call accepted
	 * here, 4 remote end, 5 fill the caller's address. For 0 and 3 the object is the host that
	 * audio streams to.
	 */
	private final Handler lHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0: // when other party accept a call request
					String ip = ""+msg.obj;
					mconnected = true;					
					
					// Both call directions start audio on ports 21092 and 21093.
					audio_.StartAudiomain(""+ip,21092,21093);	// Start audio and chat			
					
					callbtn.setVisibility(View.GONE);
					stopbtn.setVisibility(View.VISIBLE);
					testbtn.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(),"Accepted!"+SoundIO.channelid, Toast.LENGTH_LONG).show();
				break;
			
			case 1: // other party received call request but reject
					mconnected = false;
					
					callbtn.setVisibility(View.VISIBLE);
					stopbtn.setVisibility(View.GONE);
					testbtn.setVisibility(View.GONE);
					
					Toast.makeText(getApplicationContext(),"Rejected!", Toast.LENGTH_LONG).show();
				break;
				
			case 2: // System notification
					Toast.makeText(getApplicationContext(),""+msg.obj, Toast.LENGTH_LONG).show();
				break;
				
			case 3: // when call request accepted by this peer
					String ipp = ""+msg.obj;
					mconnected = true;
								
					audio_.StartAudiomain(""+ipp,21092,21093);
					
					callbtn.setVisibility(View.GONE);
					stopbtn.setVisibility(View.VISIBLE);
					testbtn.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(),"Call established!", Toast.LENGTH_LONG).show();						
				break;
				
			case 4: //when the other party end the call
					mconnected = false;
					callbtn.setVisibility(View.VISIBLE);
					stopbtn.setVisibility(View.GONE);
					testbtn.setVisibility(View.GONE);
					
					// Clearing the channel here keeps a later stop from sending the ended call's
					// channel.
					SoundIO.channelid = 0;
					audio_.stop(); //stop call from here
					Toast.makeText(getApplicationContext(),"Call end!", Toast.LENGTH_LONG).show();
				break;
				
			case 5: // show the caller's address in the call field
					String user = ""+msg.obj;					
					calladdrs.setText(user);
				break;
			}
		}
	};
	
	/**
	 * Accepts one connection at a time and reads one message from it. A call request raises the
	 * accept dialog; anything else, including an empty read, is treated as the other side ending
	 * the call.
	 */
	private class ListenThread extends Thread
	{
		private volatile boolean m_bTerminate;
		private InputStream m_recvStream;
		Ringtone ringtoneSound;
		
		/**
		 * Disconnecting after setting the flag lets the loop leave a blocked listen() and exit.
		 */
		public  void setTerminate()
		{
			m_bTerminate=true;
			tcplister.disconnect();
		}
		
		private void StartRing()
		{
			try
			{
				Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);			
				ringtoneSound = RingtoneManager.getRingtone(getApplicationContext(), alert);
		        if(ringtoneSound!=null)
		        	ringtoneSound.play();
			}catch(Exception e){}		        
		}
		
		private void StopRing()
		{
			try
			{
				if(ringtoneSound!=null)
					ringtoneSound.stop();
			}catch(Exception e){}
		}

		/**
		 * Accept stores the channel, posts case 5 then case 3 to fill the address and start audio
		 * toward sipHost, and replies "20012,<channel>"; Reject replies "20013". These are the
		 * codes doCall and connect look for. The channel text must be numeric for the accept path
		 * to run.
		 */
		protected void showCallDialog(final String fromuser,final String chno)
		{			
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				// Add the buttons    
				builder.setMessage("Call received from "+fromuser+". Do you want to accept?")
					   .setTitle("Channel="+chno);
				
				builder.setCancelable(false);
				
				builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   StopRing();
		        	   try {
		        		   int channel = Integer.parseInt(chno);
			        	   SoundIO.channelid = channel;
			        	   lHandler.obtainMessage(5, -1,-1,""+fromuser).sendToTarget();
			        	   lHandler.obtainMessage(3, -1,-1,""+NetworkSettings.sipHost).sendToTarget();	// Start audio chat here			        	   
			        	   
			        	   String msg="20012,"+chno;
			        	   m_sendStream = tcplister.createSendStream();
			        	   m_sendStream.write(msg.getBytes());
			     	       m_sendStream.flush();
			     	       m_sendStream.close();
						} catch (IOException e) { }
		        	   dialog.dismiss();
		           }
		       });
		       // Add a Reject button to the alert
		       builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   StopRing();
		        	   try {
		        		   m_sendStream = tcplister.createSendStream();
		     	           m_sendStream.write("20013".getBytes());
		     	           m_sendStream.flush();
		     	           m_sendStream.close();
		      	           } catch (IOException e) { } 
		        	   dialog.dismiss();
		           }
		       });
							
				// Create the AlertDialog
		       builder.show();
			}catch(Exception e){
				StopRing();
				lHandler.obtainMessage(2, -1, -1, " "+e).sendToTarget();
			}
		}
			
		/**
		 * Created with the thread object in onCreate on the main thread, so the ring and dialog
		 * run there. The payload has "VPCMD,1," removed, e.g. "VPCMD,1,alice,bob,9" gives
		 * "alice,bob,9": caller "alice", channel "9", middle field ignored. Text with a comma
		 * needs at least three fields; text without one, such as "10011", uses the listener's peer
		 * as caller and channel "0".
		 */
		private final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
					case 0:
							String fromuser="";
							String chno="0";
							String data = ""+msg.obj;
							int idx = data.indexOf(",");
							if(idx>-1)
							{
								String[] dt = data.split(",");
								fromuser = dt[0].trim();
								chno = dt[2].trim();
							}
							else
								fromuser = ""+tcplister.getPeer();
							
							StartRing();
							showCallDialog(fromuser,chno);
						break;
					
					case 1:
							audio_.stop();
						break;
						
					case 2: // System notification						
							  Toast.makeText(getApplicationContext(),""+msg.obj, Toast.LENGTH_LONG).show();
						break;
				}
			}
		};
		
		/**
		 * synchronized because notify() needs this thread object's monitor; the parsing matches
		 * mHandler case 0.
		 */
		private synchronized void showMessage(String data) throws InterruptedException 
		{
			String fromuser="";
			String chno="0";
			
			int idx = data.indexOf(",");
			if(idx>-1)
			{
				String[] dt = data.split(",");
				fromuser = dt[0].trim();
				chno = dt[2].trim();
			}
			else
				fromuser = ""+tcplister.getPeer();
			
			showCallDialog(fromuser,chno);
			
			notify();
		 }
		
		@Override
		public void run() {
			// The listening socket is opened here, on the thread, before the loop.
			tcplister.setListen(true,null); // start server socket to listen for connection
			
			while (!m_bTerminate) {				
				if(tcplister.listen()) {
					String recvData="";
					try {
				        byte[] msgbuf = new byte[256];
				        m_recvStream = tcplister.createReceiveStream();
						// One read of at most 256 bytes per connection; an IOException or a
						// non-positive length leaves recvData empty.
						int length = m_recvStream.read(msgbuf, 0, msgbuf.length);
						if(length>0)
							recvData= new String(msgbuf, 0, length);
					} catch (IOException e) { recvData=""; }	     	        	
				              	  
					try {
						// Requests arrive in either the "VPCMD,1,..." form or the bare "10011"
						// greeting sent by connect().
						if(recvData.startsWith("VPCMD,1") || recvData.trim().equals("10011")) // an incoming connection request
						{
							mHandler.obtainMessage(0, -1,-1,""+recvData.replace("VPCMD,1,", "")).sendToTarget();
						} else {
							lHandler.obtainMessage(4, -1,-1,"stoped").sendToTarget();
						}
					} catch(Exception e1){}										        
				}
			}// while loop end;			
			
			// Runs once the flag is set and listen() returns, closing the listening socket.
			tcplister.setListen(false,null); // shut down listening
		}
	}
}
