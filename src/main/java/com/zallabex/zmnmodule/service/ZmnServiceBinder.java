/*
 * Binder that holds the ZmnLocationService passed at construction and returns that same instance
 * from getService().
 */
package com.zallabex.zmnmodule.service;

import android.os.Binder;

public class ZmnServiceBinder  extends Binder {
    private ZmnLocationService service ;

    public ZmnServiceBinder(ZmnLocationService service) {
        this.service = service;
    }

    public ZmnLocationService getService() {
        return service;
    }
}
