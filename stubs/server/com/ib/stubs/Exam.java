package com.ib.stubs;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Stand-in for the app's main server, written for this project: the guru exam (159) for a student. Builds the exam
 * file from stubs/exam.txt (or the stubs.exam property) in the format the guru screen reads (a Java-serialized
 * ArrayList<String[]>, DES/ECB/PKCS5 with the screen's key), keeps it for cmd 6 ("dgx;<path>;0;0") and replies
 * "<path>*<size>".
 */
class Exam {
	private static final String KEY = "EXAM_KEY_PLACEHOLDER";

	static void register() {
		MainServer.register(159, r -> {
			String mobile = r.split(";")[0].trim();
			State.User user = State.get().users.get(mobile);
			if (user == null || !user.type.equals("student"))
				return "No exam";
			ArrayList<String[]> questions = new ArrayList<>();
			for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.exam", "stubs/exam.txt")), StandardCharsets.UTF_8))
				if (!line.startsWith("#") && !line.trim().isEmpty())
					questions.add(line.split(";", -1));
			ByteArrayOutputStream serialized = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
				out.writeObject(questions);
			}
			byte[] file = Des.cipher(Cipher.ENCRYPT_MODE, KEY, serialized.toByteArray());
			String path = "dgguru\\" + mobile + ".bsd";
			State.get().files.put(path, file);
			return path + "*" + file.length;
		});
	}
}
