/*
 * Callback run after a picker writes a new value into its field.
 */
package com.torrolix.and.view.util;

public interface ChangeListener {
    public void onChange();
}
