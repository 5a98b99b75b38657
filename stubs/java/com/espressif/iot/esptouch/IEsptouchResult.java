// Stand-in for Espressif's esptouch IEsptouchResult (com.espressif.iot.esptouch): one device that
// took the Wi-Fi settings. The app reads no member of it.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
}
