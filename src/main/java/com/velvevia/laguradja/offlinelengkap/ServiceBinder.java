/*
 * Wraps a service object in a Binder, so a client in the same process can reach that object after
 * binding.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind; the client that binds takes the service
 * from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
