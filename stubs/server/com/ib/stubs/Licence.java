package com.ib.stubs;

/**
 * Stand-in for the app's servers, written for this project: the licence commands. Activation (101, 102, 110),
 * deactivation (111) and verification (134) are always refused; nothing here grants or extends a licence.
 */
class Licence {

	static void register() {
		MainServer.register(101, r -> "-3");
		MainServer.register(102, r -> "No passcode sent: activation is closed on this server.");
		MainServer.register(110, r -> "Passcode not accepted: activation is closed on this server.");
		MainServer.register(111, r -> "Deactivation refused by this server.");
		MainServer.register(134, r -> "dgnotverified");
	}
}
