/*
 * Callback that receives one result value of type T.
 */
package com.torrolix.and.util;

public interface ResultListener<T> {
    void onResult(T result);
}
