/*
 * Callback with one method that receives the new connected or disconnected state.
 */
package com.mellaro.shared.configuration;

public interface OnBLEClientListener {
    void onConnectionChanged(boolean connected);
}
