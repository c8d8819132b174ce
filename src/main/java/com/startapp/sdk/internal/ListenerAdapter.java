package com.startapp.sdk.internal;

import com.startapp.sdk.ads.video.vast.VASTErrorCodes;

import java.util.List;

/** A simple shared adapter class facilitating usages of similar listener types in conjunction. */
public final class ListenerAdapter implements StringListener, ErrorListener, MessageSink {

    public final MessageListener target;
    /**
     * Only forward reads this; values other than 1 are never rejected and simply track.
     */
    public final int mode;

    public ListenerAdapter(MessageListener target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void forward(String message) {
        // Mode 1 reports the message, every other mode tracks it.
        switch (mode) {
            case 1:
                target.report(message);
                return;
            default:
                target.track(message);
                return;
        }
    }

    @Override
    public final void sendErrors(List list, VASTErrorCodes errorCode) {
        // Errors always go straight to the target, whatever the mode.
        target.sendErrors(list, errorCode);
    }
}
