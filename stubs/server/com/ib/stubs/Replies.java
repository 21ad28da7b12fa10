package com.ib.stubs;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's main server, written for this project: replies on a doubt. 121 stores a reply of one
 * party of a stored doubt for the other party (an attachment must be an uploaded file) and pushes that party; the
 * addressee's reply makes a doubt not yet cleared answered (status 3), which the reply carries as act;
 * 122 lists the replies addressed to a mobile that it has not acknowledged, 123 gives one, 125 acknowledges it
 * (delivered; the sender is pushed); 124 answers which of the sender's local ids are delivered; 137 locates an
 * uploaded file by name for cmd 6.
 */
class Replies {

	static void register() {
		MainServer.register(121, Replies::store);
		MainServer.register(122, r -> {
			String mobile = r.split(";")[0].trim(), ids = "";
			for (State.Conv c : State.get().convs.values())
				if (mobile.equals(c.to) && !c.delivered)
					ids += c.id + ",";
			return ids.isEmpty() ? "No Data" : ids;
		});
		MainServer.register(123, r -> {
			State.Conv c = State.get().convs.get(Integer.parseInt(r.payload.trim()));
			if (c == null)
				return "No Data";
			return State.record("msg", c.text, "url", c.url, "usr", c.from, "typ", c.type, "len", State.get().size(c.url),
					"rmid", c.doubtNo, "act", c.action);
		});
		MainServer.register(125, r -> {
			State.Conv c = State.get().convs.get(Integer.parseInt(r.payload.trim()));
			if (c == null)
				return "No Data";
			c.delivered = true;
			Push.push(c.from, 2, "");
			return "OK";
		});
		MainServer.register(124, r -> {
			String[] f = r.split("~");
			List<String> asked = Arrays.asList(f[1].split(","));
			String ids = "";
			for (State.Conv c : State.get().convs.values())
				if (c.delivered && f[0].equals(c.from) && asked.contains("" + c.mid))
					ids += (ids.isEmpty() ? "" : ",") + c.mid;
			return ids.isEmpty() ? "No Data" : ids;
		});
		MainServer.register(137, r -> {
			String name = r.split(";")[2].trim();
			byte[] file = State.get().files.get(name);
			return file == null ? "No File" : name + "&" + file.length;
		});
	}

	private static String store(Request r) {
		State state = State.get();
		State.Doubt d = state.doubts.get(Integer.parseInt(r.param("did").trim()));
		String from = r.param("from");
		if (d == null || !(from.equals(d.from) || from.equals(d.to)))
			return "No such doubt";
		State.Conv c = new State.Conv();
		c.type = Integer.parseInt(r.param("type").trim());
		c.url = r.param("url");
		c.text = r.param("msg");
		if (c.type == 0 ? c.text.trim().isEmpty() : !state.files.containsKey(c.url))
			return "No content";
		c.doubtNo = d.number;
		c.from = from;
		c.to = from.equals(d.from) ? d.to : d.from;
		if (from.equals(d.to) && d.status != 2)
			d.status = 3;
		c.action = from.equals(d.to) ? d.status : 0;
		c.mid = Long.parseLong(r.param("mid").trim());
		add(c);
		return "convid=" + c.id;
	}

	/** Numbers a reply after the last one, stores it and pushes its addressee. */
	static void add(State.Conv c) {
		State state = State.get();
		c.id = state.convs.keySet().stream().max(Integer::compare).orElse(0) + 1;
		c.date = System.currentTimeMillis();
		state.convs.put(c.id, c);
		Push.push(c.to, 2, "");
	}
}
