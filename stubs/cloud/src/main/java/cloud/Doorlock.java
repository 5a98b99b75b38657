// Stand-in for the door locks (jd-dlplus, jd-dlrj45). lock=true with the lock's password unlocks it (lock,
// police 0, unlockType 9, unlockappuser), lock=false locks it; tamper and unmode need the password too; a
// wrong password raises police 15; mode, mute and volume are taken as sent; sub_cmd 6 clears the alarm
// (police 0), other sub_cmds change nothing. Presence carries only what changed.
package cloud;

final class Doorlock implements Behaviour {
	@Override
	public boolean delta() {
		return true;
	}

	@Override
	public Svc handle(Device d, Svc in, boolean set) {
		Svc s = d.svc(in.name), out = new Svc(in.name);
		if (!set)
			return s.copy();
		boolean right = String.valueOf(s.get("password")).equals(in.get("password"));
		if (in.num("sub_cmd") == 6)
			out.put("police", 0);
		if (in.get("lock") != null && !in.is("lock"))
			out.put("lock", false);
		else if (in.is("lock") && right)
			out.put("lock", true).put("police", 0).put("unlockType", 9).put("unlockappuser", String.valueOf(in.get("unlockappuser")));
		for (String k : right ? new String[] {"mode", "mute", "volume", "tamper", "unmode"} : new String[] {"mode", "mute", "volume"})
			if (in.values.containsKey(k))
				out.values.put(k, in.values.get(k));
		if (!right && (in.is("lock") || in.get("tamper") != null || in.get("unmode") != null))
			out.put("police", 15);
		if (!out.values.isEmpty()) {
			s.apply(out);
			d.announce(out, false);
		}
		return s.copy();
	}
}
