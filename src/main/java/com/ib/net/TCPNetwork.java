package com.ib.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens for peers on PORT (the port MainActivity.connect dials); one accepted connection at a time.
 */
public class TCPNetwork {
	private static final int PORT = 21071;
	private ServerSocket server;
	private Socket socket;

	public TCPNetwork() {
	}

	/**
	 * on opens the listening socket on bind (null = this phone's NetworkSettings.myPublicIP when set, as audiomain
	 * binds, else any address); off closes it.
	 */
	public void setListen(boolean on, InetAddress bind) {
		try {
			if (server != null) server.close();
		} catch (IOException e) {
		}
		server = null;
		if (on) {
			try {
				if (bind == null && NetworkSettings.myPublicIP.indexOf(".") > -1)
					bind = InetAddress.getByName(NetworkSettings.myPublicIP);
				server = new ServerSocket(PORT, 50, bind);
			} catch (IOException e) {
				System.out.println("TCPNetwork listen: " + e);
			}
		}
	}

	/**
	 * Blocks until a peer connects. Returns false when not listening or closed (after a pause,
	 * so callers looping on it do not spin).
	 */
	public boolean listen() {
		try {
			Socket accepted = server.accept();
			closePeer();
			socket = accepted;
			return true;
		} catch (Exception e) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
			return false;
		}
	}

	public InputStream createReceiveStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream createSendStream() throws IOException {
		return socket.getOutputStream();
	}

	public String getPeer() {
		return socket == null ? "" : socket.getInetAddress().getHostAddress();
	}

	/**
	 * Closes the peer connection and the listening socket, which ends a pending listen().
	 */
	public void disconnect() {
		closePeer();
		setListen(false, null);
	}

	private void closePeer() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}
}
