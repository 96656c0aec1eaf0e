/*
 * Receives the connected flag whenever NetworkMonitor records a change.
 */
package com.zallabex.zmnmodule.network2;

public interface ConnectionListener {
    void onStatusChanged(boolean isConnected);
}
