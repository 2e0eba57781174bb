package com.torrolix.and.util.buffer;

/**
 * Ten fixed slots with a public position. No wrapping or averaging happens here, so callers manage
 * both.
 */
public final class LongHistory {

    public final Long values[] = new Long[10];
    public int position = 0;
}
