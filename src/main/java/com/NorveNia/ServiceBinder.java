package com.NorveNia;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns: it hands over the service itself. */
public class ServiceBinder<T extends Service> extends Binder {
    /** May already be cleared once the service is gone. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak, so a client holding the binder does not keep the service alive.
        serviceRef = new WeakReference<>(service);
    }
}
