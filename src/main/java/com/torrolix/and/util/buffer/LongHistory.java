package com.torrolix.and.util.buffer;

/**
 * Ten fixed slots with a public index. No wrapping or averaging happens here, so callers manage
 * both.
 */
public final class LongHistory {

    public final Long samples[] = new Long[10];
    public int index = 0;
}
