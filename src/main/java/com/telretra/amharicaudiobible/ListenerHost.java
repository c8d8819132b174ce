package com.telretra.amharicaudiobible;

/**
 * The podcast list's adapter. The list screens implement its two marker interfaces.
 */
class ListenerHost {

    interface OnItemActionListener {
    }

    interface ErrorListener {
    }
}
