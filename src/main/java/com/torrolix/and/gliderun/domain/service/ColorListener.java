/*
 * Callback that receives a color as separate red, green and blue components.
 */
package com.torrolix.and.gliderun.domain.service;

public interface ColorListener {

    void onColor(int red, int green, int blue);
}
