package com.ib.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's legacy report server (TCP 21017, netConn), written for this project: one request a line,
 * each reply in one write: "AnDr01d_cmd12:C0NSN" the keep-alive, "AnDr01d_cmd0:<branch>~<roll>~<token>" a student's
 * report page built from State, "AnDr01d_cmd1:<mobile>" the caller's details. Other lines get no reply.
 */
class LegacyReports {
	static final int PORT = 21017;

	static void session(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = socket.getOutputStream();
		for (String line; (line = in.readLine()) != null; ) {
			String reply;
			synchronized (State.get()) {
				reply = answer(line.trim());
			}
			if (reply != null) {
				out.write(reply.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
	}

	static String answer(String line) {
		State state = State.get();
		if (line.equals("AnDr01d_cmd12:C0NSN"))
			return "receive_Success";
		if (line.startsWith("AnDr01d_cmd1:")) {
			State.User u = state.users.get(line.substring(13).trim());
			return u == null ? "Unknown caller" : u.name + " (" + u.type + ") Branch:" + u.branch + " Roll:" + u.roll;
		}
		if (!line.startsWith("AnDr01d_cmd0:"))
			return null;
		String[] f = line.substring(13).split("~", -1);
		for (State.User u : state.users.values())
			if (f.length > 1 && "student".equals(u.type) && u.branch.equals(f[0]) && u.roll.equals(f[1]))
				return report(state, u);
		return "<html>No report for branch " + f[0] + (f.length > 1 ? " roll " + f[1] : "") + "</html>";
	}

	/** The student's points, and doubts asked and answered by subject. */
	private static String report(State state, State.User u) {
		StringBuilder page = new StringBuilder("<html><body><h3>" + Reports.escape(u.name) + "</h3><p>Branch: " + u.branch + " Roll: " + u.roll
				+ " Mobile: " + u.mobile + " Points: " + state.points.getOrDefault(u.mobile, 0)
				+ "</p><table border=1><tr><th>Subject</th><th>Doubts</th><th>Answered</th></tr>");
		for (State.Subject s : state.subjects.values()) {
			int[] n = Reports.askedAndAnswered(state, d -> u.mobile.equals(d.from) && d.subject == s.code);
			page.append("<tr>").append(Reports.cells(s.name, n[0], n[1])).append("</tr>");
		}
		return page.append("</table></body></html>").toString();
	}
}
