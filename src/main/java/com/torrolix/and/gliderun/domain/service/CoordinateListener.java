/*
 * Callback that receives one point as three double coordinates x, y and z.
 */
package com.torrolix.and.gliderun.domain.service;

public interface CoordinateListener {

    void onCoordinates(double x, double y, double z);
}
