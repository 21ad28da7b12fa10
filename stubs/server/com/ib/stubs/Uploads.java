package com.ib.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's file server, written for this project: uploads on TCP 21312 (plain: header
 * "file=&size=&type=&user=</id0stl1teF1le>", "HOK&file=<stored name></e0f>", the bytes, "HDONE") kept in State,
 * and the main server's cmd 6 ("ibdwd;<name>;0;0" or "dgx;<path>;0;0") answering exactly the stored bytes.
 */
class Uploads {
	static final int PORT = 21312;
	private static final String HEADER_END = "</id0stl1teF1le>";

	static void register() {
		MainServer.register(6, r -> {
			String[] fields = r.split(";");
			r.reply(fields.length > 1 ? State.get().files.get(fields[1].trim()) : null);
			return null;
		});
	}

	static void session(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		StringBuilder header = new StringBuilder();
		while (header.indexOf(HEADER_END) < 0) {
			int c = in.read();
			if (c < 0)
				return;
			header.append((char) c);
		}
		String fields = header.substring(0, header.length() - HEADER_END.length());
		String file = Request.param(fields, "file");
		long size = Long.parseLong(Request.param(fields, "size"));
		if (file.isEmpty() || size <= 0 || size > Integer.MAX_VALUE) {
			out.write("HNO</e0f>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		State state = State.get();
		String stored;
		synchronized (state) {
			stored = state.newFileName(file);
		}
		out.write(("HOK&file=" + stored + "</e0f>").getBytes(StandardCharsets.UTF_8));
		byte[] data = new byte[(int) size];
		new DataInputStream(in).readFully(data);
		synchronized (state) {
			state.files.put(stored, data);
		}
		out.write("HDONE".getBytes(StandardCharsets.UTF_8));
	}
}
