/*
 * Callback that receives a message text together with an integer code.
 */
package com.torrolix.and.gliderun.domain.service;

public interface MessageListener {

    void onMessage(int what, String message);
}
