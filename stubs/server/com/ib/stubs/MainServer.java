package com.ib.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's main server (TCP 21411), written for this project. Reads DES packets (either key),
 * hands "<cmd>|<payload>" to the Handler registered for cmd and answers in plain text ending "</se1fie>", in one write.
 */
public class MainServer {
	public static final int PORT = 21411;
	private static final Map<Integer, Handler> handlers = new HashMap<>();

	public static synchronized void register(int cmd, Handler handler) {
		handlers.put(cmd, handler);
	}

	/** One connection: requests and replies strictly alternate until the phone closes it. */
	static void session(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			packet.write(buffer, 0, n);
			String plain = Des.decrypt(packet.toByteArray());
			if (plain == null)
				continue;
			packet.reset();
			byte[] reply = answer(plain, socket.getInetAddress());
			if (reply == null)
				return;
			out.write(reply);
			out.flush();
		}
	}

	static byte[] answer(String plain, InetAddress peer) {
		int bar = plain.indexOf('|');
		Request request = new Request(Integer.parseInt(plain.substring(0, bar)), plain.substring(bar + 1), peer);
		Handler handler;
		synchronized (MainServer.class) {
			handler = handlers.get(request.cmd);
		}
		String text;
		State state = State.get();
		synchronized (state) {
			String mobile = request.mobile();
			if (mobile != null)
				state.addresses.put(mobile, peer);
			try {
				text = handler == null ? "-1" : handler.handle(request);
			} catch (Exception e) {
				System.err.println("stubs: " + request.cmd + "|" + request.payload + ": " + e);
				text = "-1";
			}
		}
		return text == null ? request.raw : (text + "</se1fie>").getBytes(StandardCharsets.UTF_8);
	}
}
