/*
 * Callback that reports progress as a current count against a maximum.
 */
package com.torrolix.and.gliderun.domain.service;

public interface ProgressListener {

    void onProgress(int current, int max);
}
