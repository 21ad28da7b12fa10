package com.ib.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's servers, written for this project: starts the replacements on 127.0.0.1 (main server
 * 21411, uploads 21312, caller reports 21017, web reports 21100, calls 21072 and UDP 21092). Tests call start();
 * alone, from the project folder: mvn -q test-compile && java -cp target/test-classes com.ib.stubs.Servers
 */
public class Servers {
	private static final List<ServerSocket> listening = new ArrayList<>();
	private static final List<Thread> accepting = new ArrayList<>();

	/** The commands each feature adds to the main server: one line a feature. */
	private static void registerFeatures() {
		Licence.register();
		Uploads.register();
		Hub.register();
		Learn.register();
		Verify.register();
		Doubts.register();
		Replies.register();
		Profile.register();
		Exam.register();
	}

	/** Starts everything once; returns when listening. */
	public static synchronized void start() throws IOException {
		if (!listening.isEmpty())
			return;
		State.get();
		registerFeatures();
		listening.add(listen(MainServer.PORT, MainServer::session));
		listening.add(listen(Uploads.PORT, Uploads::session));
		listening.add(listen(LegacyReports.PORT, LegacyReports::session));
		listening.add(listen(Reports.PORT, Reports::session));
		listening.add(listen(CallServer.PORT, CallServer::session));
		CallServer.relay();
	}

	/** Returns when the ports are free: a socket closed under a blocked accept() lets its port go when that returns. */
	public static synchronized void stop() throws IOException, InterruptedException {
		for (ServerSocket server : listening)
			server.close();
		for (Thread thread : accepting)
			thread.join();
		listening.clear();
		accepting.clear();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Server replacements listening on 127.0.0.1: " + MainServer.PORT + ", " + Uploads.PORT + ", "
				+ LegacyReports.PORT + ", " + Reports.PORT + ", " + CallServer.PORT);
		Thread.currentThread().join();
	}

	interface Session {
		void run(Socket socket) throws Exception;
	}

	private static ServerSocket listen(int port, Session session) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		accepting.add(daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					daemon(() -> {
						try (Socket s = socket) {
							session.run(s);
						} catch (Exception e) {
							// the connection ends
						}
					});
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}));
		return server;
	}

	static Thread daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
