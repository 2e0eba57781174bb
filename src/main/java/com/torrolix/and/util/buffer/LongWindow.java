/*
 * Keeps the last twelve long values in a ring and sums whichever slots are filled.
 */
package com.torrolix.and.util.buffer;

public final class LongWindow {

    private final Long buffer[] = new Long[12];
    private int index = 0;

    public LongWindow() {
    }

    public final void add(long value) {
        if (index == buffer.length) {
            index = 0;
        }
        buffer[index] = value;
        index++;
    }

    public final long sum() {
        long n = 0;
        for (int i = 0; i < buffer.length; i++) {
            Long item = buffer[i];

            if (item != null) {
                n += item;
            }
        }
        return n;
    }

    /**
     * Only the slots are cleared; index keeps its place, so the next add writes where it would
     * have written anyway.
     */
    public final void clear() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = null;
        }
    }
}
