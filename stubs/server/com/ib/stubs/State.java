package com.ib.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the app's servers, written for this project: everything the replacement knows, in memory, seeded
 * from stubs/seed.txt (or the stubs.seed property). Handlers run holding this object's lock.
 */
public class State {

	public static class User {
		public String mobile, name, type, branch, roll;
		/** The subject a teacher answers (0 for a student): a doubt asked of him is of it. */
		public int subject;
		/** The profile the phone sent (158). */
		public String cls, city, state, pin;
	}

	public static class Subject {
		public int code, points;
		public String name;
	}

	public static class Doubt {
		public int number, type, subject, status;
		public String from, to, text, url;
		public long date;
		/** The sender's local (dgdoubts) id, its question code, and the phones that have fetched it (the sender's included). */
		public long localId;
		public int qnCode;
		public final Set<String> fetchedBy = new HashSet<>();
	}

	public static class Conv {
		public int id, doubtNo, type, action;
		public String from, to, text, url;
		public long date;
		/** The sender's local id (mid) and whether the addressee has fetched it (125). */
		public long mid;
		public boolean delivered;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<Integer, Subject> subjects = new LinkedHashMap<>();
	public final Map<Integer, Doubt> doubts = new TreeMap<>();
	public final Map<Integer, Conv> convs = new TreeMap<>();
	/** Stored file name -> bytes: uploads, and what cmd 6 serves. */
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, Integer> points = new HashMap<>();
	/** Mobile -> address its last request came from (where pushes go). */
	public final Map<String, InetAddress> addresses = new HashMap<>();
	private int uploads;

	private static final State state = new State(System.getProperty("stubs.seed", "stubs/seed.txt"));

	public static State get() {
		return state;
	}

	private State(String seed) {
		try {
			for (String line : Files.readAllLines(Paths.get(seed), StandardCharsets.UTF_8)) {
				String[] f = line.split(";", -1);
				if (f[0].equals("user")) {
					User u = new User();
					u.mobile = f[1];
					u.name = f[2];
					u.type = f[3];
					u.branch = f[4];
					u.roll = f[5];
					u.subject = Integer.parseInt(f[6]);
					users.put(u.mobile, u);
				} else if (f[0].equals("subject")) {
					Subject s = new Subject();
					s.code = Integer.parseInt(f[1]);
					s.name = f[2];
					s.points = Integer.parseInt(f[3]);
					subjects.put(s.code, s);
				}
			}
		} catch (IOException e) {
			System.err.println("stubs: no seed data: " + e);
		}
	}

	/** A record of format "R": name=value fields in the order given, joined by '&', with '&' in values as "[amp]". */
	public static String record(Object... namesAndValues) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2)
			out.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(String.valueOf(namesAndValues[i + 1]).replace("&", "[amp]"));
		return out.toString();
	}

	/** The size of a stored file, 0 when there is none. */
	public long size(String name) {
		byte[] file = name == null ? null : files.get(name);
		return file == null ? 0 : file.length;
	}

	/** A new stored name keeping the upload's base name, e.g. "7_photo.jpg". */
	String newFileName(String base) {
		return ++uploads + "_" + base.replaceAll("[^\\w.-]", "_");
	}
}
