package com.ib.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's call server, written for this project: plain commands on TCP 21072, each reply ending
 * "<leof/>": "VPCMD,0,<AndroidID>,<token>" -> "Token=<T>"; "VPCMD,1,<myT>,<destT>" opens channel N, asks the callee's
 * listener (21071) "VPCMD,1,<myT>,<destT>,<N>" and relays its answer ("20012,<N>" or "20013"); "VPCMD,2,0,<peerT>,<N>"
 * closes N, tells the peer's listener and answers "OK". UDP 21092 passes each "<N>|<seq>|<frame>" datagram on to
 * the other member of channel N (members learned from the source addresses).
 */
class CallServer {
	static final int PORT = 21072;
	private static final int RELAY_PORT = 21092, PHONE_PORT = 21071, ANSWER_WAIT = 30000;
	private static final String END = "<leof/>";
	private static final Map<String, String> tokens = new HashMap<>();
	private static final Map<String, InetAddress> phones = new HashMap<>();
	private static final Map<Integer, List<SocketAddress>> channels = new HashMap<>();
	private static int lastChannel;
	private static DatagramSocket relay;

	static void session(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1; ) {
			String[] f = new String(buffer, 0, n, StandardCharsets.UTF_8).trim().split(",");
			String reply = "-1";
			if (f[0].equals("VPCMD") && f.length > 3) {
				if (f[1].equals("0"))
					reply = "Token=" + login(f[2], socket.getInetAddress());
				else if (f[1].equals("1"))
					reply = call(f[2], f[3]);
				else if (f[1].equals("2") && f.length > 4)
					reply = stop(f[3], f[4]);
			}
			socket.getOutputStream().write((reply + END).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One token a device, kept across logins; the phone's address is the one it logs in from. */
	private static synchronized String login(String androidId, InetAddress address) {
		String token = tokens.computeIfAbsent(androidId, id -> String.valueOf(7001 + tokens.size()));
		phones.put(token, address);
		return token;
	}

	private static String call(String caller, String callee) {
		InetAddress address;
		int channel;
		synchronized (CallServer.class) {
			address = phones.get(callee);
			if (address == null || !phones.containsKey(caller))
				return "20013";
			channel = ++lastChannel;
		}
		String answer = tell(address, "VPCMD,1," + caller + "," + callee + "," + channel, true);
		if (!answer.equals("20012," + channel))
			return "20013";
		synchronized (CallServer.class) {
			channels.put(channel, new ArrayList<>());
		}
		return answer;
	}

	private static String stop(String peer, String channel) {
		InetAddress address;
		synchronized (CallServer.class) {
			channels.remove(Integer.valueOf(channel.trim()));
			address = phones.get(peer);
		}
		if (address != null)
			Servers.daemon(() -> tell(address, "VPCMD,2," + channel, false));
		return "OK";
	}

	/** Writes text in one write to the phone's listener; with answer, reads its reply until EOF ("" on failure). */
	private static String tell(InetAddress address, String text, boolean answer) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, PHONE_PORT), 3000);
			socket.setSoTimeout(ANSWER_WAIT);
			socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			for (int n; answer && (n = socket.getInputStream().read(buffer)) != -1; )
				reply.write(buffer, 0, n);
			return reply.toString("UTF-8").trim();
		} catch (IOException e) {
			return "";
		}
	}

	/** Starts the UDP relay once. */
	static synchronized void relay() throws IOException {
		if (relay != null)
			return;
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), RELAY_PORT));
		relay = socket;
		Servers.daemon(() -> {
			byte[] buffer = new byte[2048];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
					for (SocketAddress other : others(packet))
						socket.send(new DatagramPacket(packet.getData(), packet.getLength(), other));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** The channel's members other than the sender, which joins while the channel has room. */
	private static synchronized List<SocketAddress> others(DatagramPacket packet) {
		String head = new String(packet.getData(), 0, Math.min(packet.getLength(), 12), StandardCharsets.ISO_8859_1);
		List<SocketAddress> members = head.matches("\\d{1,9}\\|[\\s\\S]*") ? channels.get(Integer.valueOf(head.substring(0, head.indexOf('|')))) : null;
		List<SocketAddress> others = new ArrayList<>();
		if (members == null)
			return others;
		SocketAddress from = packet.getSocketAddress();
		if (!members.contains(from) && members.size() < 2)
			members.add(from);
		if (members.contains(from))
			for (SocketAddress member : members)
				if (!member.equals(from))
					others.add(member);
		return others;
	}
}
