/*
 * Lets a bound client reach the service object directly without keeping it alive; the service is
 * given once, at construction.
 */
package com.telretra.amharicaudiobible;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. It holds only a weak reference, so callers must
 * null-check what serviceRef.get() gives back.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T aService) {
        serviceRef = new WeakReference<>(aService);
    }
}
