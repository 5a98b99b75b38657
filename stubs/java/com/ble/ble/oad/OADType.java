// Stand-in for the BLE library's OADType (com.ble.ble.oad): kind of firmware image. None is used.
package com.ble.ble.oad;

public enum OADType {
}
