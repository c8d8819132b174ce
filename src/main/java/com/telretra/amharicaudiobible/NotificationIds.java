/*
 * Hands out increasing request codes, starting at 1, under the class lock.
 */
package com.telretra.amharicaudiobible;

/** Request codes for PendingIntents: each call gives a new one. */
public class NotificationIds {

    private static int lastId;

    public static synchronized int nextId() {
        return ++lastId;
    }
}
