package com.galdenex.DoubtGanga;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * This class makes packets out of a command and data. It also
 * has methods to covert a byte[] into a Packet object.
 */
public class PacketFactory {

	// Each packet is encrypted.
	// Packet consists of 2 parts. Command | Data
	// a cutter value for both parts is needed to differentiate.
	// Example: 200|What is your name
	private static byte SEPARATOR = "|".getBytes()[0];

	// E.g. 100|TOKENVALUE
	private static ByteArrayOutputStream cmdBAOS;
	private static ByteArrayOutputStream dataBAOS;
	
	private static int length;
	private static byte[] data;
	
	public static byte[] createPacket(long command, byte[] data) 
	{
		char[] cmd = (String.valueOf(command) + "|").toCharArray();//transmit as a array of char.
		byte[] fullPacket =  new byte[cmd.length + data.length];   //creating fullpacket for data hold,at first put transmit character array. then data bye
		int i =0; 
		for(i=0;i<cmd.length;i++)
		{
			fullPacket[i] = (byte)cmd[i];
		}
	
		for(int j= 0;j<data.length;j++,i++)
		{
			fullPacket[i] = data[j];
		}
	 
	    //  it encrypts data byte[]
		SecureUtil secUtil = new SecureUtil();
		return secUtil.encrypttobyte(fullPacket);
		
		
	}
	/* Example command and data. Create full request packet.
	 * Full Packet then becomes 200|PhoneNumBer
	 */
	public static byte[] createPacket(long command,String data)
	{
		data = String.valueOf(command) + "|" + data;
		byte[] en_data = data.getBytes();
		SecureUtil mSecure = new SecureUtil();
		byte[] encrypted = mSecure.encrypttobyte(en_data);
		if(encrypted==null)
			Log.i("createPacket", "enc bytes err");
		return encrypted;
	}

	public static Packet parsePacket(byte[] packetBytes,int length)
	{
		//"|" needed if we break full request packet.
		SecureUtil desSec = new SecureUtil();
		data = desSec.decrypttobyte(packetBytes);
		String com = new String(data);
		if(com.startsWith("CONN"))
			return null;
		
		PacketFactory.length = Math.min(length, data.length);
	
		cmdBAOS = new ByteArrayOutputStream();
		dataBAOS = new ByteArrayOutputStream();
		for(int i = 0; i < PacketFactory.length; i++){
			// Loop through bytes. SEPARATOR is the cutter.
			if(data[i] == SEPARATOR){
				// Loop through the rest of full request packet
				for(i++;i<PacketFactory.length;i++){
					// All characters in this inner loop is part of data only.
					dataBAOS.write(data[i]);
				}
				// Cutter found, stop this loop.
				break;
			}else{
				// Bytes found before cutter are command.
				cmdBAOS.write(data[i]);
			}
		}
		try {
			cmdBAOS.close();
			dataBAOS.close();
		} catch (IOException e) {}
		
		// Convert ByteArrayOutputStream into bytes
		return new Packet(Long.parseLong(new String(cmdBAOS.toByteArray())),dataBAOS.toByteArray());
	}
}
