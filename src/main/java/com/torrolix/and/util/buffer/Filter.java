/*
 * Stateful smoother contract: filter takes a sample and returns the output, and reset clears the
 * state.
 */
package com.torrolix.and.util.buffer;

public interface Filter {

    double filter(double value);
    void reset();
}
