// Stand-in for the BLE library's OADListener (com.ble.ble.oad): firmware-update progress. The app
// never starts an update.
package com.ble.ble.oad;

public interface OADListener {
}
