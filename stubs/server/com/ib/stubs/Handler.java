package com.ib.stubs;

/** Stand-in for the app's servers, written for this project: answers one command of the main server (21411). */
public interface Handler {

	/** Returns the reply text (the server adds "</se1fie>"), or null to send Request.reply's bytes or, without them, close. */
	String handle(Request r) throws Exception;
}
