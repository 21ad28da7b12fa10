package com.ib.net;

import android.util.Log;

import com.galdenex.DoubtGanga.App;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PushNotificationRecieverTCP implements Runnable {

	private Socket client;
	static final int BUF_SIZE = 2048;
	static ServerSocket listen_socket;
	public static boolean serverStarted = false;

	public PushNotificationRecieverTCP(Socket client) {
		this.client = client;
		new Thread(this).start();
	}

	public static void StartSelFieServer(final int srvport) {
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						listen_socket = new ServerSocket(srvport);
						while (true) {
							try {
								System.out.println("SelFie Server started...");
								serverStarted = true;
								Socket client = listen_socket.accept();
								new PushNotificationRecieverTCP(client);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e1) {
					}
				}
			});
			t.start();
		} catch (Exception err) {
		}
	}

	public void run() {
		String data = "";
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			PrintStream out = new PrintStream(client.getOutputStream());
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			try {
				while (true) {
					byte[] receivedata = new byte[256];
					int len = in.read(receivedata, 0, receivedata.length);
					if (len < 0)
						break;
					received.write(receivedata, 0, len);
					if (in.available() > 0)
						continue;
					Packet p = null;
					try {
						p = PacketFactory.parsePacket(received.toByteArray(), received.size());
					} catch (Exception err) {
					}
					received.reset();

					data="";
					if (p != null) {
						long cmd = p.getCommand();
						byte[] payload = p.getData();

						String str = new String(payload, 0, payload.length);

						Log.i("Pushnotification", "recieved " + cmd + ","
								+ str);
						data = "";
						switch ((int) cmd) {
						case 0:
							data = "OK";
							App.canSyncContacts = true;
							App.canSyncMessages = true;
							break;
						case 1:
							data = "OK";
							App.canSyncContacts = true;
							break;
						case 2:
							data = "OK";
							App.canSyncMessages = true;
							break;
						case 3:
							data = "OK";
							App.deliveredMessages.add(str.trim().replace("delivered", ""));
							
							break;
						}
					} else {
						Log.i("Pushnotification", "Invalid ");
						App.canSyncMessages = true;
					}

					if (data.length() > 0) {
						out.write(data.getBytes(), 0, data.length());
						out.flush();
						continue;
					}

					try {
						Thread.sleep(1);
					} catch (Exception err) {
					}
				}
			} catch (IOException e) {
				Log.i("Pushnotification", "Error " + e);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
