package com.ib.net;

public class Packet {
	private long command;
	private byte[] data;
	
	public Packet(long command, byte[] data) {
		this.command = command;
		this.data = data;
	}
	
	public Packet(long command, String data) {
		this.command = command;
		this.data = data.getBytes();
	}
	
	public byte[] getData() {
		return data;
	}
	
	public long getCommand() {
		return command;
	}

}
