/*
 * Callback that receives a numeric value together with its unit text.
 */
package com.torrolix.and.gliderun.domain.service;

public interface ValueListener {

    void onValue(double value, String unit);
}
