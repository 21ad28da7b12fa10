package com.ib.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the app's servers, written for this project: tells a phone (its listener on 21010, or the
 * stubs.push.port property) "<cmd>|<payload>": 0/2 sync messages, 1 sync contacts, 3 "delivered<id>".
 */
public class Push {

	/** Fire and forget to the address the mobile's last request came from; nothing if unknown, failures ignored. */
	public static void push(String mobile, int cmd, String payload) {
		InetAddress address;
		synchronized (State.get()) {
			address = State.get().addresses.get(mobile);
		}
		if (address == null)
			return;
		byte[] packet = Des.encrypt(cmd + "|" + payload);
		int port = Integer.getInteger("stubs.push.port", 21010);
		Servers.daemon(() -> {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(address, port), 3000);
				socket.setSoTimeout(3000);
				socket.getOutputStream().write(packet);
				socket.getInputStream().read(new byte[16]);
			} catch (IOException e) {
				// the phone is not listening: it syncs on its own later
			}
		});
	}
}
