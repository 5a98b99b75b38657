// Stand-in for Espressif's esptouch IEsptouchListener (com.espressif.iot.esptouch).
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
	void onEsptouchResultAdded(IEsptouchResult result);
}
