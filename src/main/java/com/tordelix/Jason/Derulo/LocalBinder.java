package com.tordelix.Jason.Derulo;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
