package com.ib.stubs;

/**
 * Stand-in for the app's main server, written for this project: a verifier's question/solution pairs (145, 146),
 * by Learn's crediting rule. 145 serves the oldest answer of the subject still waiting for its deciding verdict (not
 * the verifier's own) with its doubt's file; 146 approve (1) or reject (0) is that verdict.
 */
class Verify {

	static void register() {
		MainServer.register(145, r -> {
			String[] f = r.split(",");
			int subject = Integer.parseInt(f[1].trim());
			for (Learn.Answer a : Learn.answers.values()) {
				State.Doubt d = State.get().doubts.get(a.doubtNo);
				if (a.subject == subject && a.verdict == 0 && !a.by.equals(f[0]) && d != null)
					return State.record("qnc", d.qnCode, "sf", a.url, "st", a.type, "by", a.by, "qf", d.url, "qt", d.type, "id", a.id) + "#";
			}
			return "No pair to verify";
		});
		MainServer.register(146, r -> {
			String[] f = r.split(",");
			Learn.Answer a = Learn.answers.get(Integer.parseInt(f[1].trim()));
			if (a == null || a.verdict != 0)
				return "Nothing to verify";
			Learn.decide(a, f[2].trim().equals("1"));
			return a.verdict == 1 ? "Approved" : "Rejected";
		});
	}
}
