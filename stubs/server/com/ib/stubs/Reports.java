package com.ib.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for the reports web server (HTTP 21100), written for this project: "/doubtgangareport" (also reached as
 * "//doubtgangareport") is an HTML page computed from State: doubts asked and answered, per user and per subject.
 */
class Reports {
	static final int PORT = 21100;

	static void session(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String[] request = String.valueOf(in.readLine()).split(" ");
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
			;
		boolean found = request.length > 1 && request[1].split("\\?")[0].endsWith("/doubtgangareport");
		byte[] body = (found ? page() : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.0 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n";
		byte[] reply = new byte[head.length() + body.length];
		System.arraycopy(head.getBytes(StandardCharsets.ISO_8859_1), 0, reply, 0, head.length());
		System.arraycopy(body, 0, reply, head.length(), body.length);
		socket.getOutputStream().write(reply);
	}

	/** A doubt is answered when someone other than its asker replied to it. */
	static boolean answered(State state, State.Doubt d) {
		for (State.Conv c : state.convs.values())
			if (c.doubtNo == d.number && !Objects.equals(c.from, d.from))
				return true;
		return false;
	}

	/** How many doubts match, and how many of those are answered. */
	static int[] askedAndAnswered(State state, Predicate<State.Doubt> which) {
		int[] n = new int[2];
		for (State.Doubt d : state.doubts.values())
			if (which.test(d)) {
				n[0]++;
				n[1] += answered(state, d) ? 1 : 0;
			}
		return n;
	}

	static String page() {
		State state = State.get();
		StringBuilder html = new StringBuilder("<html><head><title>DoubtGanga report</title></head><body><h2>DoubtGanga report</h2>");
		synchronized (state) {
			html.append("<p>Doubts asked: ").append(state.doubts.size()).append(", answered: ").append(askedAndAnswered(state, d -> true)[1])
					.append(", replies: ").append(state.convs.size()).append("</p><table border=\"1\"><tr><th>Name</th><th>Mobile</th>")
					.append("<th>Type</th><th>Class</th><th>City</th><th>Asked</th><th>Answered</th><th>Replies given</th><th>Points</th></tr>");
			for (State.User u : state.users.values()) {
				int[] n = askedAndAnswered(state, d -> u.mobile.equals(d.from));
				int replies = 0;
				for (State.Conv c : state.convs.values()) {
					State.Doubt d = state.doubts.get(c.doubtNo);
					replies += u.mobile.equals(c.from) && (d == null || !u.mobile.equals(d.from)) ? 1 : 0;
				}
				html.append("<tr>").append(cells(u.name, u.mobile, u.type, u.cls, u.city, n[0], n[1], replies,
						state.points.getOrDefault(u.mobile, 0))).append("</tr>");
			}
			html.append("</table><h3>Subjects</h3><table border=\"1\"><tr><th>Subject</th><th>Asked</th><th>Answered</th></tr>");
			for (State.Subject s : state.subjects.values()) {
				int[] n = askedAndAnswered(state, d -> d.subject == s.code);
				html.append("<tr>").append(Reports.cells(s.name, n[0], n[1])).append("</tr>");
			}
		}
		return html.append("</table></body></html>").toString();
	}

	static String cells(Object... values) {
		StringBuilder out = new StringBuilder();
		for (Object v : values)
			out.append("<td>").append(escape(v)).append("</td>");
		return out.toString();
	}

	static String escape(Object v) {
		return v == null ? "" : String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;");
	}
}
