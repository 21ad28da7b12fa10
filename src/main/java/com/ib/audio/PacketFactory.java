/*
 * Builds UDP datagrams by writing a text header of a timestamp and a running sequence number in
 * front of the audio bytes. It splits received buffers back into those parts at the first two
 * separator bytes. A second builder joins four dial-tone fields with the same separator. The parse
 * methods keep their input and three output buffers in static fields, so overlapping calls from
 * several threads would share them.
 */
package com.ib.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wire format is ASCII "timestamp|sequence|" followed by raw payload; SEPARATOR is 124, the '|' byte.
 */
public class PacketFactory
{
	/**
	 * Process-wide counter, shared by every createPacket caller and advanced once per packet.
	 */
	private static long sequence = 0;
	private static byte[] data;
	private static int length;
	private static ByteArrayOutputStream timestampBAOS;
	private static ByteArrayOutputStream seqBAOS;
	private static ByteArrayOutputStream dataBAOS;
	private static byte SEPARATOR = 124;

	public static DatagramPacket createPacket(long timestamp, byte[] audioData,	InetSocketAddress address) throws SocketException
	{
		// For timestamp 1500 and sequence 7 the header is "1500|7|", seven bytes long.
		String time = String.valueOf(timestamp) + "|" + String.valueOf(sequence++) + "|";
		char[] timeArray = time.toCharArray();

		byte[] packetData = new byte[timeArray.length + audioData.length];

		int i = 0;
		while(i < timeArray.length)
		{
			// Each header char is a digit, '-' or '|', so the narrowing cast keeps it as one ASCII
			// byte.
			packetData[i] = (byte) timeArray[i];
			i++;
		}

		int j = 0;
		while(j < audioData.length)
		{
			packetData[i] = audioData[j];
			i++;
			j++;
		}

		DatagramPacket packet = new DatagramPacket(packetData, packetData.length, address.getAddress(),
				address.getPort());

		return packet;
	}
	
	/**
	 * Parses the bytes before the first separator, or the whole array if there is none, as an int;
	 * a non-numeric field or a value beyond int range throws NumberFormatException.
	 */
	public static int getPacketSessionID(byte[] data){
		try{
			timestampBAOS = new ByteArrayOutputStream();
			for(int i = 0; i < data.length; i++ )
			{
				if(data[i] == SEPARATOR)
				{
					break;
				}
				timestampBAOS.write(data[i]);
				
			}
			timestampBAOS.close();
		}
		catch(Exception e){}
		
		return Integer.parseInt(new String(timestampBAOS.toByteArray()));
	}

	public static Packet parsePacket(DatagramPacket dp)
	{
		data = dp.getData();
		length = dp.getLength();

		timestampBAOS = new ByteArrayOutputStream();
		seqBAOS = new ByteArrayOutputStream();
		dataBAOS = new ByteArrayOutputStream();

		// Bytes before the first separator form the timestamp, those up to the second form the
		// sequence, and the rest form the payload, including any later separators; for example,
		// "12|3|a|b" gives 12, 3 and "a|b".
		for(int i = 0; i < length; i++ )
		{
			if(data[i] == SEPARATOR)
			{
				for(i++ ; i < length; i++ )
				{
					if(data[i] == SEPARATOR)
					{
						for(i++ ; i < length; i++ )
						{
							dataBAOS.write(data[i]);
						}
						break;
					}
					seqBAOS.write(data[i]);
				}
				break;
			}
			timestampBAOS.write(data[i]);
		}

		try
		{
			timestampBAOS.close();
			seqBAOS.close();
			dataBAOS.close();
		}
		catch(IOException ex)
		{
			Logger.getLogger(PacketFactory.class.getName()).log(Level.SEVERE, null, ex);
		}

		// A missing separator leaves the sequence empty, and Long.parseLong then throws
		// NumberFormatException.
		return new Packet(Long.parseLong(new String(timestampBAOS.toByteArray())),
				Long.parseLong(new String(seqBAOS.toByteArray())), dataBAOS.toByteArray());
	}

	public static Packet parsePacket2(DatagramPacket dp)
	{
		data = dp.getData();
		length = dp.getLength();

		timestampBAOS = new ByteArrayOutputStream();
		seqBAOS = new ByteArrayOutputStream();
		dataBAOS = new ByteArrayOutputStream();

		for(int i = 0; i < length; i++ )
		{
			if(data[i] == SEPARATOR)
			{
				for(i++ ; i < length; i++ )
				{
					if(data[i] == SEPARATOR)
					{
						for(i++ ; i < length; i++ )
						{
							dataBAOS.write(data[i]);
						}
						break;
					}
					seqBAOS.write(data[i]);
				}
				break;
			}
			timestampBAOS.write(data[i]);
		}

		try
		{
			timestampBAOS.close();
			seqBAOS.close();
			dataBAOS.close();
		}
		catch(IOException ex)
		{
			Logger.getLogger(PacketFactory.class.getName()).log(Level.SEVERE, null, ex);
		}

		return new Packet(Long.parseLong(new String(timestampBAOS.toByteArray())),
				Long.parseLong(new String(seqBAOS.toByteArray())), dataBAOS.toByteArray());
	}

	public static byte[] createDTPacket(int TelephoneID, int DTSequence, String FromExtension,
			String sDialedDigit) throws SocketException
	{
		// Fields are joined with no trailing separator and encoded in the platform default
		// charset; for example, 5, 2, "101", "9" gives "5|2|101|9".
		return (String.valueOf(TelephoneID) + "|" + String.valueOf(DTSequence) + "|" + FromExtension + "|" + sDialedDigit).getBytes();
	}

	public static String parseDTPacket(byte[] dp, int v_length)
	{
		// The CONN check decodes the whole array, not only v_length bytes, and such buffers return
		// null.
		if (new String(dp).startsWith("CONN"))
		{
			return null;
		}
		data = dp;
		length = v_length;

		timestampBAOS = new ByteArrayOutputStream();
		seqBAOS = new ByteArrayOutputStream();
		dataBAOS = new ByteArrayOutputStream();

		// With the dial-tone layout the telephone ID goes to the timestamp buffer, the sequence to
		// the sequence buffer, and extension and digit, with their separator, to the data buffer;
		// the method itself returns an empty string.
		for(int i = 0; i < length; i++ )
		{
			if(data[i] == SEPARATOR)
			{
				for(i++ ; i < length; i++ )
				{
					if(data[i] == SEPARATOR)
					{
						for(i++ ; i < length; i++ )
						{
							dataBAOS.write(data[i]);
						}
						break;
					}
					seqBAOS.write(data[i]);
				}
				break;
			}
			timestampBAOS.write(data[i]);
		}

		try
		{
			timestampBAOS.close();
			seqBAOS.close();
			dataBAOS.close();
		}
		catch(IOException ex)
		{
			Logger.getLogger(PacketFactory.class.getName()).log(Level.SEVERE, null, ex);
		}

		return "";
	}
}
