/*
 * Lets unit enums expose their display symbol through a single getLabel method.
 */
package com.torrolix.and.gliderun.util;

public interface Labeled {
    String getLabel();
}
