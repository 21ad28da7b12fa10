package com.ib.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PacketFactory {

	private static byte[] data;
	private static int length;
	private static ByteArrayOutputStream cmdBAOS;
	private static ByteArrayOutputStream dataBAOS;

	private static byte SEPARATOR = 124;

	public static byte[] createPacket(long command, byte[] payload) {
		char[] cmd = (String.valueOf(command) + "|").toCharArray();
		byte[] p = new byte[cmd.length + payload.length];
		int pos = 0;
		for (pos = 0; pos < cmd.length; pos++)
			p[pos] = (byte) cmd[pos];
		int i = 0;
		while (i < payload.length) {
			p[pos] = payload[i];
			i++;
			pos++;
		}
		SecureUtil util = new SecureUtil();
		return util.encrypttobyte(p);
	}

	public static byte[] createPacket(long command, String payload) {
		byte[] p1 = (String.valueOf(command) + "|" + payload).getBytes();
		byte[] p= new SecureUtil().encrypttobyte(p1);
		if(p==null)
		{
			Log.i("createPacket","enc bytes err");
		}
		return p; 
	}

	public static synchronized Packet parsePacket(byte[] cmddata, int length) {
		SecureUtil util = new SecureUtil();
		// only the received bytes are decrypted; the plain text is shorter than the cipher text
		PacketFactory.data = util.decrypttobyte(Arrays.copyOf(cmddata, length));
		PacketFactory.length = data.length;

		cmdBAOS = new ByteArrayOutputStream();
		dataBAOS = new ByteArrayOutputStream();

		for (int i = 0; i < PacketFactory.length; i++) {
			if (data[i] == SEPARATOR) {
				int x = i + 1;
				while (x < PacketFactory.length)
					dataBAOS.write(data[x++]);
				break;
			} else {
				cmdBAOS.write(data[i]);
			}
		}
		try {
			cmdBAOS.close();
			dataBAOS.close();
		} catch (IOException e) {
		}

		return new Packet(Long.parseLong(new String(cmdBAOS.toByteArray())),
				dataBAOS.toByteArray());
	}

}
