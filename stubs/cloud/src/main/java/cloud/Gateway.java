// Stand-in for the RF gateway (jd-rfgw): its accessories are its services Accessory#<id>. Gateway lists
// them as <item id type/> (in answers and in every Gateway presence); Accessory is read and changed by its
// int id; a Gateway item with crud="delete" removes that accessory.
package cloud;

import java.util.LinkedHashMap;
import java.util.Map;

final class Gateway implements Behaviour {
	@Override
	public Svc state(Device d, Svc in) {
		return in.name.equals("Accessory") ? d.svc("Accessory#" + in.get("id")) : d.svc(in.name);
	}

	@Override
	public Svc handle(Device d, Svc in, boolean set) {
		if (in.name.equals("Accessory"))
			return Behaviour.store(d, state(d, in), in, set);
		if (set)
			for (Map<String, String> it : in.items)
				if ("delete".equals(it.get("crud")))
					d.state.remove("Accessory#" + it.get("id"));
		Svc g = new Svc("Gateway");
		for (Svc a : d.state.values())
			if (a.name.equals("Accessory") && a.get("id") != null) {
				Map<String, String> it = new LinkedHashMap<>();
				it.put("id", a.get("id"));
				it.put("type", a.get("type"));
				g.items.add(it);
			}
		if (set)
			d.announce(g.copy(), false);
		return g;
	}
}
