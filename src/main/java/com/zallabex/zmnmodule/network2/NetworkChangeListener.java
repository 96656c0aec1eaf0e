/*
 * Called with a context when the system network state changes.
 */
package com.zallabex.zmnmodule.network2;

import android.content.Context;

public interface NetworkChangeListener {
    void onNetworkChanged(Context context);
}
