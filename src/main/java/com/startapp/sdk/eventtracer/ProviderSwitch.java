/*
 * Holds a kind and a TrackingParams, and on each invoke call passes the stored params to the
 * matching EventTracerImpl factory, so which object is built is fixed when the switch is
 * constructed.
 */
package com.startapp.sdk.eventtracer;

import functions.Provider;
import com.startapp.sdk.internal.TrackingParams;

/** Provider that picks one of several factory methods by its kind. */
public final class ProviderSwitch implements Provider {

    public final int kind;
    public final TrackingParams source;

    public ProviderSwitch(TrackingParams source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return EventTracerImpl.createTracer(source);
            case 1:
                return EventTracerImpl.createStore(source);
            case 2:
                return EventTracerImpl.createSender(source);
            case 3:
                return EventTracerImpl.createConfig(source);
            // Any kind outside 0 to 3, negatives included, falls through here; for example, kind 7
            // calls createLogger(source).
            default:
                return EventTracerImpl.createLogger(source);
        }
    }
}
