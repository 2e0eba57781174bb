/*
 * Minimal contract for something that can be started and stopped.
 */
package com.torrolix.and.gliderun.domain.service;

public interface ServiceControl {

    void start();

    void stop();

}
