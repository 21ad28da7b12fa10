package com.ib.stubs;

import java.net.InetAddress;
import java.util.regex.Pattern;

/** Stand-in for the app's servers, written for this project: one decrypted "<cmd>|<payload>" packet of the main server. */
public class Request {
	public final int cmd;
	public final String payload;
	public final InetAddress peer;
	byte[] raw;

	Request(int cmd, String payload, InetAddress peer) {
		this.cmd = cmd;
		this.payload = payload;
		this.peer = peer;
	}

	/** The payload's fields between separators, empty ones kept. */
	public String[] split(String separator) {
		return payload.split(Pattern.quote(separator), -1);
	}

	/** The value of name= in a "a=..&b=.." payload ("[amp]" back to "&"), or "". */
	public String param(String name) {
		return param(payload, name);
	}

	static String param(String fields, String name) {
		for (String field : fields.split("&"))
			if (field.startsWith(name + "="))
				return field.substring(name.length() + 1).replace("[amp]", "&");
		return "";
	}

	/** The sender's mobile: from=, mob= or m=, else the first field of 7 to 15 digits; null if none. */
	public String mobile() {
		for (String key : new String[] {"from", "mob", "m"})
			if (!param(key).isEmpty())
				return param(key);
		for (String field : payload.split("[;,~]"))
			if (field.trim().matches("\\d{7,15}"))
				return field.trim();
		return null;
	}

	/** Makes the reply exactly these bytes, no terminator (cmd 6); the handler then returns null. */
	public void reply(byte[] bytes) {
		raw = bytes;
	}
}
