package com.torrolix.and.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    /** Scale weights and strap speeds come low byte first and are never negative. */
    @Test
    public void readsTwoBytesLowFirstAsUnsigned() {
        byte[] packet = {0x02, 0x10, 0x27, (byte) 0xFF, (byte) 0xFF};
        assertEquals(10000, ByteUtils.readUnsignedShort(packet, 1));
        assertEquals(65535, ByteUtils.readUnsignedShort(packet, 3));
    }
}
