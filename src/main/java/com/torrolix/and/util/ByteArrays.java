/*
 * Joins two byte arrays. When one side is empty, or b is null, the other array itself is returned
 * instead of a copy.
 */
package com.torrolix.and.util;

public final class ByteArrays {
	
    public static byte[] concat(byte[] a, byte[] b) {
        if (a.length == 0) {
            return b;
        }
        
        if (b == null || b.length == 0) {
            return a;
        }
        
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        
        return c;
    }

}
