package com.zallabex.zmnmodule.service;

import android.os.Binder;

/**
 * Lets a client bound to ZmnService reach the service object directly.
 */
public class ZmnServiceBinder  extends Binder {
    private ZmnService service ;

    public ZmnServiceBinder(ZmnService service) {
        this.service = service;
    }

    public ZmnService getService() {
        return service;
    }
}
