// Stand-in for the colour lights' firmware (jd-l5c, jd-lcw6s): any setting but on=false also switches the
// light on; a hue, saturation or colour (hex ARGB string, turned into hue and saturation) selects colour
// mode 0. The delay service switches it (action o=1 on, o=0 off) when its countdown of time seconds ends.
package cloud;

final class Light implements Behaviour {
	@Override
	public Svc handle(Device d, Svc in, boolean set) {
		if (set && in.name.equals("delay")) {
			if (in.num("time") > 0)
				d.later("delay", in.num("time") * 1000L, () -> {
					d.update(new Svc("light").put("on", "o=1".equals(d.svc("delay").get("action"))), true);
					d.update(new Svc("delay").put("time", 0), true);
				});
			else
				d.cancel("delay");
		} else if (set) {
			if (in.get("on") == null || in.is("on"))
				in.put("on", true);
			if (in.get("color") != null) {
				long argb = Long.parseLong(in.get("color"), 16);
				float[] hsb = java.awt.Color.RGBtoHSB((int) (argb >> 16) & 255, (int) (argb >> 8) & 255, (int) argb & 255, null);
				in.put("hue", Math.round(hsb[0] * 360) % 360).put("saturation", Math.round(hsb[1] * 100));
			}
			if (in.get("hue") != null || in.get("saturation") != null)
				in.put("mode", 0);
		}
		return Behaviour.store(d, d.svc(in.name), in, set);
	}
}
