package com.ib.stubs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the app's main server, written for this project: learn to earn (174-179, 163). Crediting rule:
 * a student is served (175) the oldest open doubt (status 1) of a subject that he neither asked, answered nor skipped.
 * An answer (176) waits for one deciding verdict: a checker's (178: 1 right, 2 wrong; 3 passes it to other checkers)
 * or a verifier's (146: 1 approve, 0 reject). Right credits the solver the subject's points, marks the doubt answered
 * (status 3, unless cleared) and sends the answer to the asker as a reply (a Conv carrying that status, pushed);
 * wrong credits him nothing. A checker's deciding verdict credits him half the subject's points (at least 1), shown
 * by 174 mode 2. 179 reports the sum.
 */
public class Learn {

	public static class Answer {
		/** verdict: 0 waiting, 1 right, 2 wrong, -1 a skip. */
		public int id, doubtNo, subject, type, verdict;
		public String by, asker, url, text;
		public final Set<String> passedBy = new HashSet<>();
	}

	public static final Map<Integer, Answer> answers = new TreeMap<>();
	/** Checker -> the answer 177 served him last. */
	private static final Map<String, Integer> served = new HashMap<>();

	static void register() {
		MainServer.register(174, r -> {
			boolean check = r.split(";")[1].trim().equals("2");
			StringBuilder out = new StringBuilder();
			for (State.Subject s : State.get().subjects.values())
				out.append(s.code).append(',').append(check ? checkPoints(s.code) : points(s.code)).append('&');
			return out.toString();
		});
		MainServer.register(179, r -> "pt:" + State.get().points.getOrDefault(r.mobile(), 0));
		MainServer.register(175, Learn::nextDoubt);
		MainServer.register(176, Learn::answer);
		MainServer.register(177, Learn::nextAnswer);
		MainServer.register(178, Learn::verdict);
		MainServer.register(163, r -> {
			String folder = r.split(";")[0].trim() + "/";
			StringBuilder out = new StringBuilder();
			for (Map.Entry<String, byte[]> f : State.get().files.entrySet())
				if (f.getKey().startsWith(folder))
					out.append(f.getKey()).append('&').append(f.getValue().length).append('|');
			return out.toString();
		});
	}

	private static String nextDoubt(Request r) {
		String[] f = r.split(";");
		int subject = Integer.parseInt(f[1].trim());
		for (State.Doubt d : State.get().doubts.values())
			if (d.subject == subject && d.status == 1 && !f[0].equals(d.from) && find(f[0], d.number) == null)
				return State.record("msg", d.text, "url", d.url, "usr", d.from, "typ", d.type, "len", State.get().size(d.url), "rmid", 0,
						"qnc", d.qnCode, "sbj", d.subject, "dno", d.number, "dt", d.date, "sts", d.status);
		return "No doubt left";
	}

	private static String answer(Request r) {
		String me = r.param("from");
		State.Doubt d = State.get().doubts.get(Integer.parseInt(r.param("did")));
		if (d == null || me.equals(d.from))
			return "Not accepted";
		boolean skip = r.param("pt").equals("-1");
		Answer a = find(me, d.number);
		if (a != null)
			return skip ? "convid=" + a.id : "Already answered";
		if (!skip && !State.get().files.containsKey(r.param("url")))
			return "Answer file missing";
		a = new Answer();
		a.id = answers.size() + 1;
		a.doubtNo = d.number;
		a.subject = d.subject;
		a.type = Integer.parseInt(r.param("type"));
		a.verdict = skip ? -1 : 0;
		a.by = me;
		a.asker = d.from;
		a.url = r.param("url");
		a.text = r.param("msg");
		answers.put(a.id, a);
		return "convid=" + a.id;
	}

	private static String nextAnswer(Request r) {
		String[] f = r.split(";");
		int subject = Integer.parseInt(f[1].trim());
		served.remove(f[0]);
		for (Answer a : answers.values())
			if (a.subject == subject && a.verdict == 0 && !f[0].equals(a.by) && !f[0].equals(a.asker) && !a.passedBy.contains(f[0])) {
				served.put(f[0], a.id);
				return State.record("msg", a.text, "url", a.url, "usr", a.by, "typ", a.type, "len", State.get().size(a.url),
						"rmid", a.doubtNo, "act", 0, "slnid", a.id);
			}
		return "No answer to check";
	}

	private static String verdict(Request r) {
		String me = r.param("from");
		Answer a = answers.get(served.getOrDefault(me, 0));
		String val = r.param("val");
		if (a == null || a.verdict != 0 || !r.param("did").equals("" + a.doubtNo) || !val.matches("[123]"))
			return "Nothing to check";
		served.remove(me);
		if (val.equals("3"))
			a.passedBy.add(me);
		else {
			decide(a, val.equals("1"));
			credit(me, checkPoints(a.subject));
		}
		return "convid=" + a.id;
	}

	/** The deciding verdict on a waiting answer (a checker's or a verifier's). */
	static void decide(Answer a, boolean right) {
		a.verdict = right ? 1 : 2;
		if (!right)
			return;
		State s = State.get();
		credit(a.by, points(a.subject));
		State.Doubt d = s.doubts.get(a.doubtNo);
		if (d != null && d.status != 2)
			d.status = 3;
		State.Conv c = new State.Conv();
		c.doubtNo = a.doubtNo;
		c.type = a.type;
		c.action = d == null ? 0 : d.status;
		c.from = a.by;
		c.to = a.asker;
		c.text = a.text;
		c.url = a.url;
		Replies.add(c);
	}

	private static Answer find(String by, int doubtNo) {
		for (Answer a : answers.values())
			if (a.doubtNo == doubtNo && a.by.equals(by))
				return a;
		return null;
	}

	private static int points(int subject) {
		State.Subject s = State.get().subjects.get(subject);
		return s == null ? 0 : s.points;
	}

	private static int checkPoints(int subject) {
		return Math.max(1, points(subject) / 2);
	}

	private static void credit(String mobile, int points) {
		State.get().points.merge(mobile, points, Integer::sum);
	}
}
