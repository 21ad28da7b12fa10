/*
 * Converts between long samples and 16-bit little-endian PCM bytes through BigInteger, whose
 * big-endian byte arrays are swapped into low-byte-first order.
 */
package com.ib.audio;

public class Conversions
{
	public static byte[] LongTo16bitPCMbyte(long[] in)
	{
		byte[] out = new byte[in.length * 2];
		byte[] temp;
		long sample;

		for(int i = 0; i < out.length; i++ )
		{
			sample = in[i / 2];

			temp = java.math.BigInteger.valueOf(sample).toByteArray();

			if(temp.length == 1)
			{
				out[i] = temp[0];
				if(sample < 0)
				{
					out[i + 1] = (byte) 0xFF;
				}
				else
				{
					out[i + 1] = (byte) 0x00;
				}
			}
			else
			{
				// Each pass fills two bytes; for example, 300 gives BigInteger bytes 0x01,0x2C,
				// which are stored as 0x2C,0x01.
				out[i] = temp[1];
				out[i + 1] = temp[0];
			}
			i++;
		}

		return out;
	}

	public static long[] PCM16bitByteToLong(byte[] in)
	{
		long[] out = new long[in.length / 2];
		for(int i = 0; i < out.length; i++ )
		{
			byte[] buffer = new byte[2];
			buffer[0] = in[i * 2 + 1];
			buffer[1] = in[i * 2];
			out[i] = new java.math.BigInteger(buffer).longValue();
		}

		return out;
	}
}
