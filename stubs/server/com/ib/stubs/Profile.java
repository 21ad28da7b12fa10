package com.ib.stubs;

/**
 * Stand-in for the app's servers, written for this project: the user's profile (158), kept on the user's record,
 * the registration number typed as his roll.
 */
class Profile {

	static void register() {
		MainServer.register(158, r -> {
			State.User u = State.get().users.get(r.param("m"));
			if (u == null)
				return "Profile not saved: unknown mobile.";
			if (r.param("cl").isEmpty() || r.param("ct").isEmpty() || r.param("st").isEmpty())
				return "Profile not saved: class, city and state are needed.";
			u.cls = r.param("cl");
			u.city = r.param("ct");
			u.state = r.param("st");
			u.pin = r.param("pn");
			if (!r.param("rg").equals("0")) // the form sends 0 when none is typed
				u.roll = r.param("rg");
			return "done";
		});
	}
}
