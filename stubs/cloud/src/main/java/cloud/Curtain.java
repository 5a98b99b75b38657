// Stand-in for the curtain motors (jd-ct8x, jd-ctn9x, jd-ctmodel01). Motor m is c (curtain), h (halyard)
// or s (screen): mSta 2 opens (mPro toward 100), 1 closes (toward 0), 0 stops, 3 calibrates (reports 3,
// then 0 at position 0); mdPro moves to that position. It moves STEP % per PERIOD ms with a presence at
// each step and reports mSta 0 when there. A boolean on (curtain module) opens or closes at once.
package cloud;

final class Curtain implements Behaviour {
	static final int STEP = 10, PERIOD = 1000;
	/** The motor speed as the app reads it: % of the travel per 20 ms. */
	static final String SPEED = String.valueOf(STEP * 20.0 / PERIOD);

	@Override
	public Svc handle(Device d, Svc in, boolean set) {
		Svc s = d.svc(in.name);
		if (!set)
			return s.copy();
		s.apply(in);
		if (in.get("on") != null)
			s.put("cPro", in.is("on") ? 100 : 0);
		for (String m : new String[] {"c", "h", "s"}) {
			String sta = m + "Sta", pro = m + "Pro", to = m + "dPro";
			if (in.get(to) != null)
				s.put(sta, s.num(to) > s.num(pro) ? 2 : s.num(to) < s.num(pro) ? 1 : 0);
			else if (in.get(sta) != null)
				s.put(to, s.num(sta) == 2 ? 100 : s.num(sta) == 1 ? 0 : s.num(pro));
			else
				continue;
			if (s.num(sta) == 3)
				d.later(m, PERIOD, () -> {
					s.put(sta, 0).put(pro, 0).put(to, 0);
					d.announce(s.copy(), false);
				});
			else
				move(d, s, m);
		}
		d.announce(s.copy(), false);
		return s.copy();
	}

	/** Schedules motor m's next step toward its target, or stops it there. */
	private static void move(Device d, Svc s, String m) {
		if (s.num(m + "Pro") == s.num(m + "dPro")) {
			d.cancel(m);
			s.put(m + "Sta", 0);
			return;
		}
		d.later(m, PERIOD, () -> {
			int p = s.num(m + "Pro"), t = s.num(m + "dPro");
			s.put(m + "Pro", p < t ? Math.min(t, p + STEP) : Math.max(t, p - STEP));
			move(d, s, m);
			d.announce(s.copy(), false);
		});
	}
}
