package com.ib.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TCPClient {
	public Socket socket;
	boolean connected = false;
	PrintStream output;
	DataInputStream input;
	public String servererrmsg = "";

	public TCPClient() {
		connected = false;
	}

	String TAG = "AppTCPClient";

	public boolean isConnected() {
		return connected;
	}

	public boolean connect(String address, int port) {
		connected = false;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), 10000);

			connected = true;
			Log.i(TAG, "Connect() -> Connected ");
		} catch (SocketTimeoutException e) {
			servererrmsg = " Time out: " + e;
			Log.i(TAG, "Connect() -> time out: " + e);
			connected = false;
		} catch (UnknownHostException e) {
			servererrmsg = " UnknownHost: " + e;
			Log.i(TAG, "Connect() -> UnknownHost: " + e);
			connected = false;
		} catch (ConnectException e) {
			servererrmsg = " Connect Error: " + e;
			Log.i(TAG, "Connect() -> Connect Error: " + e);
			connected = false;
		} catch (IOException e) {
			servererrmsg = " IOError: " + e;
			Log.i(TAG, "Connect() -> IOError: " + e);
			connected = false;
		} catch (Exception e) {
			servererrmsg = " Error: " + e;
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
				ok = !output.checkError();
				connected = ok;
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
				ok = !output.checkError();
				connected = ok;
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
				ok = !output.checkError();
				connected = ok;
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
				ok = !output.checkError();
				connected = ok;
			}
		} catch (IOException e) {
			connected = false;
			System.out.println(" Error: " + e);
		}
		return ok;
	}

	public String receiveString_old() {
		String data = "";

		if (connected) {
			try {

				try {
					synchronized (socket) { this.socket.wait(1000); }
				} catch (Exception err) {
				}
				input = new DataInputStream(socket.getInputStream());
				do {
					byte c = input.readByte();
					data += (char) c;
				} while (input.available() > 0);
			} catch (IOException e) {
				Log.i(TAG, "Receive() -> Error: " + e);
				connected = false;
			}
		}
		return data;
	}

	public byte[] receiveBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (connected) {
			try {

				try {
					synchronized (socket) { this.socket.wait(1000); }
				} catch (Exception err) {
				}
				input = new DataInputStream(socket.getInputStream());
				do {
					byte c = input.readByte();
					baos.write(c);
				} while (input.available() > 0);
				baos.close();

			} catch (IOException e) {
				Log.i(TAG, "Receive() -> Error: " + e);
				servererrmsg = "Receive() -> Error: " + e;
				connected = false;
			}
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

	public byte[] receive_old() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (connected) {

			try {
				try {
					this.socket.wait(1000);
				} catch (Exception err) {
				}

				input = new DataInputStream(socket.getInputStream());
				byte[] buffer = new byte[1024];
				int n = 0;
				String prvread = "";
				String curread = "";
				while ((n = input.read(buffer)) != -1) {
					if (n > 0)
						baos.write(buffer, 0, n);
					curread = new String(buffer, 0, n);

					if ((prvread + curread).toLowerCase().indexOf(
							"<!--e0fresult-->") > -1)
						break;
					prvread = curread;
				}
				baos.close();
			} catch (IOException e) {
				Log.i(TAG, "Receive() -> Error: " + e);
				connected = false;
			}
		}
		return baos.toByteArray();
	}

	public byte[] receive() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (connected) {

			try {
				try {
					this.socket.wait(1000);
				} catch (Exception err) {
				}

				input = new DataInputStream(socket.getInputStream());
				byte[] buffer = new byte[1024];
				int n = 0;
				String prvread = "";
				String curread = "";
				while ((n = input.read(buffer)) != -1) {
					if (n > 0)
						baos.write(buffer, 0, n);
					curread = new String(buffer, 0, n);

					if ((prvread + curread).toLowerCase().indexOf(
							"<!--e0fresult-->") > -1)
						break;
					prvread = curread;
				}
				baos.close();
			} catch (IOException e) {
				connected = false;
			}
		}
		return baos.toByteArray();
	}

	public byte[] receiveBytes(int length) {
		if (connected) {
			try {
				try {
					this.socket.wait(1000);
				} catch (Exception err) {
				}
				input = new DataInputStream(socket.getInputStream());
				byte[] b = new byte[length];
				for (int i = 0; i < length; i++)
					b[i] = input.readByte();
				return b;
			} catch (IOException e) {
				System.out.println(" Error: " + e);
				connected = false;
				return null;
			}
		} else {
			System.out.println("Return " + null);
			return null;
		}
	}

	public byte[] receiveUpTo(int length) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (connected) {

			try {
				try {
					this.socket.wait(1000);
				} catch (Exception err) {
				}

				input = new DataInputStream(socket.getInputStream());

				byte[] b = new byte[length];

				int n = input.read(b);

				if (n > 0) {

					baos.write(b, 0, n);

				}

				baos.close();

			} catch (IOException e) {
				Log.i(TAG, "Receive() -> Error: " + e);
				connected = false;
			}
		}
		return baos.toByteArray();
	}

	public String receive_String() {
		String data = "";

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (connected) {
			try {

				this.socket.setSoTimeout(10000);

				input = new DataInputStream(socket.getInputStream());

				System.out.println("go to receive");

				// read until the "<eof>" marker arrives
				do {
					byte[] b = new byte[1024];
					int n1 = input.read(b, 0, b.length);
					System.out.println("receiving..." + n1);
					if (n1 < 0)
						break;
					if (n1 > 0) {
						String read = new String(b, 0, n1);
						baos.write(b, 0, n1);
						data += read;
					}
				} while (data.indexOf("<eof>") <= -1);
				
				System.out.println(data);
			} catch (Exception err) {
				System.out.println("err " + err.toString());
				connected = false;
			}
		}

		return data;
	}

	public String receive(String endcontent) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (connected) {
			try {
				try {
					this.socket.wait(1000);
				} catch (Exception err) {
				}

				input = new DataInputStream(socket.getInputStream());
				byte[] buffer = new byte[1024];
				int n = 0;
				String prvread = "";
				String curread = "";
				while ((n = input.read(buffer)) != -1) {
					if (n > 0)
						baos.write(buffer, 0, n);
					curread = new String(buffer, 0, n);

					if ((prvread + curread).indexOf(endcontent) > -1)
						break;
					prvread = curread;
				}
				baos.close();
			} catch (IOException e) {
				connected = false;
			}
		}

		return new String(baos.toByteArray(), 0, baos.size()).replace(
				endcontent, "");
	}

}
