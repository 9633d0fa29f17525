package com.fenbenex;

import android.app.Service;
import android.os.Binder;

/**
 * The Binder a service returns from onBind; a client in the same process gets the service from it.
 */
public class ServiceBinder<S extends Service> extends Binder {

    private final S service;

    public ServiceBinder (S service)
    {
        this.service = service;
    }

    public S getService ()
    {
        return service;
    }
}
