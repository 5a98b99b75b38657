/*
 * Scan status with a single value, NONE.
 */
package com.rallaria.linkbell.sdk.scanner;

public enum ScanStatus {
    NONE
}
