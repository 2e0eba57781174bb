package com.torrolix.and.util;

public final class ByteUtils {

    /**
     * Two bytes, low byte first (the order of BLE and of the sensor packets): 0x10, 0x27 gives
     * 10000.
     */
    public static int readUnsignedShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }
}
