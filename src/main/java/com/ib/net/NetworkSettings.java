package com.ib.net;

public class NetworkSettings {
	public static String sipHost = "192.168.0.53"; // private
	public static int sipPort = 21072;
	
	private static String host = "server.example";
	private static int port = 21411;
	private static int fileUploadPort = 21312;

	public static String myPublicIP = "";

	public static String userToken = "0";

	public static String getHost() {
		return host;
	}

	public static int getPort() {
		return port;
	}

	public static int getFileUploadPort() {
		return fileUploadPort;
	}

}
