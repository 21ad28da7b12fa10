package com.ib.stubs;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's main server, written for this project: what the main screen's background sync asks.
 * 103 contacts (a student's are the teachers, a teacher's the students; type 1 teacher, 2 student), 139-142
 * resource videos and their watch records, 153 feedback, 170-172 broadcast solutions (teachers' replies to
 * other users' doubts). Each phone gets a video or solution until it acknowledges it.
 */
class Hub {
	/** Resource videos by id (text, url, from, type; none seeded). */
	static final Map<Integer, State.Conv> videos = new LinkedHashMap<>();
	static final List<String> watches = new ArrayList<>(), feedbacks = new ArrayList<>();
	private static final Map<String, Set<Integer>> videosAcked = new HashMap<>(), solutionsAcked = new HashMap<>();
	/** Address -> mobile of its last 139 (141 carries only the id). */
	private static final Map<InetAddress, String> videoAsker = new HashMap<>();

	static void register() {
		MainServer.register(103, r -> {
			State.User me = State.get().users.get(r.mobile());
			StringBuilder out = new StringBuilder();
			if (me != null)
				for (State.User u : State.get().users.values())
					if (!u.type.equals(me.type))
						out.append(u.mobile).append(',').append(u.name.replace(",", " ")).append(',')
								.append(u.type.equals("teacher") ? 1 : 2).append(',').append(u.branch).append(",?,?,")
								.append(u.roll).append(",?|");
			return out.toString();
		});
		MainServer.register(139, r -> {
			videoAsker.put(r.peer, r.mobile());
			return ids(videos.keySet(), acked(videosAcked, r.mobile()));
		});
		MainServer.register(140, r -> {
			State.Conv v = videos.get(Integer.parseInt(r.payload.trim()));
			return v == null ? "-1" : State.record("msg", v.text, "url", v.url, "usr", v.from, "typ", v.type,
					"len", State.get().size(v.url), "rmid", v.doubtNo, "act", v.action);
		});
		MainServer.register(141, r -> {
			acked(videosAcked, videoAsker.get(r.peer)).add(Integer.parseInt(r.payload.trim()));
			return "OK";
		});
		MainServer.register(142, r -> {
			watches.add(r.payload);
			return "saved";
		});
		MainServer.register(153, r -> {
			if (!State.get().users.containsKey(r.param("mob")))
				return "Failed!";
			feedbacks.add(r.payload);
			return "success";
		});
		MainServer.register(170, r -> ids(solutions(r.mobile()), acked(solutionsAcked, r.mobile())));
		MainServer.register(171, r -> {
			State.Conv s = State.get().convs.get(Integer.parseInt(r.split(";")[0].trim()));
			if (s == null || !solutions(r.mobile()).contains(s.id))
				return "-1";
			State.Doubt d = State.get().doubts.get(s.doubtNo);
			State.Subject subject = d == null ? null : State.get().subjects.get(d.subject);
			return State.record("msg", s.text, "url", s.url, "usr", s.from, "typ", s.type, "len", State.get().size(s.url),
					"rmid", s.doubtNo, "x", s.action, "dt", s.date, "gp", subject == null ? "" : subject.name);
		});
		MainServer.register(172, r -> {
			acked(solutionsAcked, r.mobile()).add(Integer.parseInt(r.split(";")[0].trim()));
			return "OK";
		});
	}

	/** Teachers' replies on doubts of others: neither to nor from this phone's user. */
	private static Set<Integer> solutions(String mobile) {
		Set<Integer> ids = new LinkedHashSet<>();
		for (State.Conv c : State.get().convs.values()) {
			State.User from = State.get().users.get(c.from);
			if (from != null && from.type.equals("teacher") && !mobile.equals(c.to) && !mobile.equals(c.from))
				ids.add(c.id);
		}
		return ids;
	}

	private static Set<Integer> acked(Map<String, Set<Integer>> acks, String mobile) {
		return acks.computeIfAbsent(String.valueOf(mobile), k -> new HashSet<>());
	}

	/** The ids not yet acknowledged, each followed by ',' (the phone reads a list only if it has one). */
	private static String ids(Set<Integer> all, Set<Integer> acked) {
		StringBuilder out = new StringBuilder();
		for (int id : all)
			if (!acked.contains(id))
				out.append(id).append(',');
		return out.toString();
	}
}
