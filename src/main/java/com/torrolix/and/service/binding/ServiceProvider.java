package com.torrolix.and.service.binding;

/**
 * Implemented by the local binder of each service: hands out the service object itself.
 */
public interface ServiceProvider {
    Object getService();
}
