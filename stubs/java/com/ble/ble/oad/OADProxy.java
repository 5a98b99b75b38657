// Stand-in for the BLE library's OADProxy (com.ble.ble.oad): handle of a firmware update.
package com.ble.ble.oad;

public class OADProxy {
}
