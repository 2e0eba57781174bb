/*
 * Two list helpers. One picks 50 evenly spaced elements from a list. The other splits a list into
 * consecutive chunks whose lengths differ by at most one, each copied into its own new list.
 */
package com.torrolix.and.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    public static <T> List<T> sample(List<T> list) {
        List<T> result = new ArrayList<>();
        // The step (size-1)/49 maps i=0 to the first element and i=49 to the last. For 99 elements
        // the step is 2, which picks indexes 0, 2, …, 98. Lists shorter than 50 repeat elements.
        double stepsize = ((double) (list.size() - 1)) / ((double) (50 - 1));

        for (int i = 0; i < 50; i++) {
            result.add(list.get((int) (i * stepsize)));
        }
        return result;
    }

    public static <T> List<List<T>> partition(final List<T> list, final int partitions) {
        final List<List<T>> result = new ArrayList<>();
        // For 10 elements in 3 partitions the base length is 3 with a remainder of 1, which gives
        // chunks of 4, 3 and 3. With fewer elements than partitions, fewer chunks come back: 2
        // elements into 3 gives two chunks of 1.
        int pLength = list.size() / partitions;
        int pLengthRest = list.size() % partitions;
        int s = 0;
        int l;
        final int size = list.size();
        // The first (size % partitions) chunks get one extra element
        for (; s < size; s = l) {
            if (pLengthRest > 0) {
                pLengthRest--;
                l = pLength + 1;
            } else {
                l = pLength;
            }
            l += s;
            result.add(new ArrayList<>(list
                    .subList(s, Math.min(size, l))));
        }
        return result;
    }
}
