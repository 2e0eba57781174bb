/*
 * Builds a GregorianCalendar from a BLE date record, or the current time when fewer than seven
 * bytes arrive.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import java.util.GregorianCalendar;

public final class BtleDateParser {

    public static GregorianCalendar parseDate(byte[] bytes) {
        if(bytes.length >= 7) {
            byte[] yearBytes = {bytes[0], bytes[1]};
            // The year is little-endian: bytes E0 07 give 0x07E0 = 2016.
            int year = (((int)yearBytes[0] & 0x000000ff) | ((int)yearBytes[1] & 0x0000ff) << 8);
            // Minus one because Calendar months start at zero.
            return new GregorianCalendar(year, bytes[2] - 1, bytes[3], bytes[4], bytes[5], bytes[6]);
        } else {
            return new GregorianCalendar();
        }
    }
}
