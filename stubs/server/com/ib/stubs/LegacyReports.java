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
 * The caller's details are the screen's extras in one line, "<CallFrom>~<CallerName>~<Branch>~<Roll>~<sName>~<pName>~<LrNo>":
 * a student "2~name~branch~roll~name~~0", a teacher (a lecturer, 3) "3~name~branch~roll~~subject~roll"; an unknown
 * number gets "Unknown caller".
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
			if (u == null)
				return "Unknown caller";
			if ("student".equals(u.type))
				return String.join("~", "2", u.name, u.branch, u.roll, u.name, "", "0");
			State.Subject s = state.subjects.get(u.subject);
			return String.join("~", "3", u.name, u.branch, u.roll, "", s == null ? "" : s.name, u.roll);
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
