/*
 * Contract for reading and writing Serializable values addressed by string keys.
 */
package com.torrolix.and.gliderun.domain;

import java.io.Serializable;

public interface PropertyStore {
    Serializable getValue(String key);
    void setValue(String key, Serializable value);
}
