/*
 * Callback that receives a status text together with an integer code.
 */
package com.torrolix.and.gliderun.domain.service;

public interface StatusListener {

    void onStatus(int what, String status);
}
