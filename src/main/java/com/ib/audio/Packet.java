/*
 * Holds one audio packet's timestamp, sequence number and payload, set once by the constructor;
 * getData hands back the stored array itself.
 */
package com.ib.audio;

public class Packet {
	private long timestamp;
	private long seq;
	private byte[] data;

	public Packet(long timestamp, long seq, byte[] data) {
		this.timestamp = timestamp;
		this.seq = seq;
		this.data = data;
	}

	public long getSeq() {
		return seq;
	}

	public byte[] getData() {
		return data;
	}
}
