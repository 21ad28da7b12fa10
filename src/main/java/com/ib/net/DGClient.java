package com.ib.net;

import android.os.Handler;
import android.util.Log;

import com.galdenex.DoubtGanga.App;
import com.galdenex.DoubtGanga.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class DGClient extends Thread {
	public Socket socket;
	boolean connected = false;
	PrintStream output;
	DataInputStream input;

	Handler srvHandler;

	public DGClient(Handler srvHandler) {
		this.srvHandler = srvHandler;
		this.connected = false;
		this.start();
		startCheckConnection();
	}

	String TAG = "AppTCPClient";

	public void run() {
		while (true) {
			if (App.DoubtGangaOpened)
				break;
			try {
				if (!App.networkAvailable) {
					Thread.sleep(2000);
					continue;
				}
			} catch (Exception e) {
				continue;
			}
			try {
				if (!connected) {
					input = null;
					connect(NetworkSettings.getHost(),
							NetworkSettings.getPort());
				}
				if (connected) {
					if (input == null)
						input = new DataInputStream(socket.getInputStream());
					byte[] buffer = new byte[256];
					int bytesRead = input.read(buffer);
					String data = new String(buffer, 0, bytesRead);

					if (data.indexOf("|") > -1) {
						String cmd = data.substring(0, data.indexOf("|"));
						String datapayload = data.substring(data.indexOf("|") + 1);
					}
				}
			} catch (Exception ex) {
				connected = false;
				try {
					socket.close();
				} catch (Exception err) {
				}
			}
			try {
				Thread.sleep(1);
			} catch (Exception err) {
			}
		}
		disconnect();
	}

	// Sends a keep-alive packet every 15 seconds while connected.
	public void startCheckConnection() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (App.DoubtGangaOpened)
						break;
					if (connected) {
						byte[] data = com.galdenex.DoubtGanga.PacketFactory.createPacket(156, "" + UserInfo.MobileNo);
						sendBytes(data, data.length);
					}
					try {
						Thread.sleep(15000);
					} catch (Exception err) {
					}
				}
			}
		});
		t.start();
	}

	public byte[] receiveBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (input == null)
				input = new DataInputStream(socket.getInputStream());
			do {
				baos.write(input.readByte());
			} while (input.available() > 0);
			baos.close();
		} catch (IOException e) {
			Log.i(TAG, "Receive() -> Error: " + e);
			connected = false;
		}
		return baos.toByteArray();
	}

	public String receiveString() {
		byte[] data = receiveBytes();
		if (data == null)
			return "";
		if (data.length == 0)
			return "";
		return new String(data, 0, data.length);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean connect(String address, int port) {
		connected = false;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, port));
			connected = true;
			Log.i(TAG, "Connect() -> Connected ");
		} catch (SocketTimeoutException e) {
			Log.i(TAG, "Connect() -> time out: " + e);
			connected = false;
		} catch (UnknownHostException e) {
			Log.i(TAG, "Connect() -> UnknownHost: " + e);
			connected = false;
		} catch (ConnectException e) {
			Log.i(TAG, "Connect() -> Connect Error: " + e);
			connected = false;
		} catch (IOException e) {
			Log.i(TAG, "Connect() -> IOError: " + e);
			connected = false;
		} catch (Exception e) {
			Log.i(TAG, "Connect() -> Error: " + e);
			connected = false;
		}
		return connected;

	}

	public void disconnect() {
		try {
			connected = false;
			socket.close();
			socket.shutdownOutput();
			socket.shutdownInput();
			socket = null;
		} catch (Exception ex) {
			socket = null;
		}
	}

	public boolean send(String data) {
		boolean ok = false;
		try {
			if (connected) {
				output = new PrintStream(socket.getOutputStream());
				output.println(data);
				output.flush();
				ok = true;
			}
		} catch (IOException e) {
			connected = false;
			Log.i(TAG, "Send() -> Error: " + e);
		}
		return ok;
	}

	public boolean sendChars(char[] data) {
		boolean ok = false;
		try {
			if (connected) {
				output = new PrintStream(socket.getOutputStream());
				output.print(data);
				ok = true;
			}
		} catch (IOException e) {
			connected = false;
			Log.i(TAG, "Send() -> Error: " + e);
		}
		return ok;
	}

	public boolean sendBytes(byte[] data) {
		boolean ok = false;
		try {
			if (connected) {
				output = new PrintStream(socket.getOutputStream());
				output.write(data);
				output.flush();
				ok = true;
			}
		} catch (IOException e) {
			connected = false;
			Log.i(TAG, "Send() -> Error: " + e);
		}
		return ok;
	}

	public boolean sendBytes(byte[] data, int length) {
		boolean ok = false;
		try {
			if (connected) {
				output = new PrintStream(socket.getOutputStream());
				output.write(data, 0, length);
				output.flush();
				ok = true;
			}
		} catch (IOException e) {
			connected = false;
			System.out.println(" Error: " + e);
		}
		return ok;
	}
}
