package com.zallabex.zmnmodule.core.status;

/**
 * Marks a screen that follows the patrol track state (the main screen).
 */
public interface TrackStatusCallback {
}
