package com.mivorio.dev770802.app863016;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
