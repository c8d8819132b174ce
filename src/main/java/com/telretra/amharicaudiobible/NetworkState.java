/*
 * Answers three yes/no questions for downloads: is the active network connecting or connected, is
 * it fully connected, and is external storage mounted.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for downloads. The cache service hands over the application context
 * when it is created; every caller runs while that service exists.
 */
public class NetworkState {
    /**
     * Must be set before any network check, because getActiveNetworkInfo dereferences it directly
     * and would throw a NullPointerException.
     */
    static Context context;

    private static NetworkInfo getActiveNetworkInfo() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * True when a network is connected or connecting, so a download can start.
     */
    public static boolean isAvailable() {
        NetworkInfo aInfo = getActiveNetworkInfo();
        // With no active network the platform gives null, and that counts as unavailable rather
        // than as an error.
        return (aInfo != null) && aInfo.isConnectedOrConnecting();
    }

    /**
     * True when a network is connected, so queued downloads can go on.
     */
    public static boolean isConnected() {
        NetworkInfo aInfo = getActiveNetworkInfo();
        return (aInfo != null) && aInfo.isConnected();
    }

    /**
     * True when the external storage that holds the cached files is mounted.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
