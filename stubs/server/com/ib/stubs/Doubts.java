package com.ib.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's main server, written for this project: doubts. 116 stores a doubt for its addressee, of
 * the subject he answers (his seed line), and pushes them; 117, 118 and 120 list, give and acknowledge the doubts a
 * phone has not fetched yet; 119 tells the sender which of its doubts the addressee has fetched; 126 applies a
 * verdict; 132 compares a phone's open doubts with the server's. Doubt.status is the doubt's action as the app
 * numbers it: 1 open, 3 answered, 2 cleared, 6 not cleared.
 */
class Doubts {

	static void register() {
		MainServer.register(116, Doubts::ask);
		MainServer.register(117, r -> {
			String[] f = r.split(";");
			StringBuilder numbers = new StringBuilder();
			for (State.Doubt d : State.get().doubts.values())
				if (f[0].equals(f[1].equals("5") ? d.from : d.to) && !d.fetchedBy.contains(f[0]))
					numbers.append(d.number).append(',');
			return numbers.length() == 0 ? "No Data" : numbers.toString();
		});
		MainServer.register(118, r -> {
			State.Doubt d = doubt(r.payload);
			if (d == null)
				return "No Data";
			return State.record("msg", d.text, "url", d.url, "usr", d.from, "typ", d.type, "len", State.get().size(d.url),
					"rmid", d.localId, "qnc", d.qnCode, "sbj", d.subject, "to", d.to, "dt", d.date, "sts", d.status);
		});
		MainServer.register(120, r -> {
			String[] f = r.split(";");
			State.Doubt d = doubt(f[0]);
			if (d != null && (f[1].equals(d.to) || f[1].equals(d.from)) && d.fetchedBy.add(f[1]) && f[1].equals(d.to))
				Push.push(d.from, 2, "");
			return "OK";
		});
		MainServer.register(119, r -> {
			String[] f = r.split("~");
			List<String> ids = Arrays.asList(f[1].split(","));
			// a phone's local id names its newest doubt with that id (a reinstalled phone numbers from 1 again)
			Map<Long, State.Doubt> latest = new LinkedHashMap<>();
			for (State.Doubt d : State.get().doubts.values())
				if (d.from.equals(f[0]) && ids.contains("" + d.localId))
					latest.put(d.localId, d);
			List<String> delivered = new ArrayList<>();
			for (State.Doubt d : latest.values())
				if (d.fetchedBy.contains(d.to))
					delivered.add("" + d.localId);
			return delivered.isEmpty() ? "No Data" : String.join(",", delivered);
		});
		MainServer.register(126, r -> {
			String[] f = r.split(";");
			List<String> accepted = new ArrayList<>();
			for (String number : f[0].split(",")) {
				State.Doubt d = doubt(number);
				if (d != null && f[3].equals(f[2].equals("5") ? d.from : d.to)) {
					d.status = f[1].equals("2") ? 2 : 6;
					accepted.add(number.trim());
				}
			}
			return accepted.isEmpty() ? "No Data" : String.join(",", accepted);
		});
		MainServer.register(132, r -> {
			String[] f = r.split(";");
			List<String> flags = new ArrayList<>();
			for (String number : f[1].split(",")) {
				State.Doubt d = doubt(number.replace("*", ""));
				if (d != null && (f[0].equals(d.from) || f[0].equals(d.to)) && (d.status == 1 || d.status == 2))
					flags.add(d.number + "-" + (d.status == 2 ? 2 : 0)); // 0 is open: an answered doubt is left out
			}
			for (State.Doubt d : State.get().doubts.values())
				if ((f[0].equals(d.from) || f[0].equals(d.to)) && !d.fetchedBy.contains(f[0]))
					flags.add(d.number + "-0");
			return flags.isEmpty() ? "No Data" : String.join(",", flags);
		});
	}

	private static String ask(Request r) {
		State state = State.get();
		String from = r.param("from"), to = r.param("to"), url = r.param("url");
		if (!state.users.containsKey(from) || !state.users.containsKey(to) || from.equals(to))
			return "not a valid user";
		if (r.param("msg").isEmpty() && url.isEmpty() || !url.isEmpty() && !state.files.containsKey(url))
			return "empty doubt";
		State.Doubt d = new State.Doubt();
		d.number = 1501;
		for (int n : state.doubts.keySet())
			d.number = Math.max(d.number, n + 1);
		d.from = from;
		d.to = to;
		d.subject = state.users.get(to).subject;
		d.url = url;
		d.text = r.param("msg");
		d.type = Integer.parseInt(r.param("type"));
		d.qnCode = Integer.parseInt(r.param("qnc"));
		d.localId = Long.parseLong(r.param("mid"));
		d.status = 1;
		d.date = System.currentTimeMillis();
		d.fetchedBy.add(from);
		state.doubts.put(d.number, d);
		Push.push(to, 2, "");
		return "doubtno=" + d.number;
	}

	private static State.Doubt doubt(String number) {
		try {
			return State.get().doubts.get(Integer.parseInt(number.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
