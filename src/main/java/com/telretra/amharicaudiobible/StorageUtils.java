/*
 * Checks Android's external storage state; only the fully mounted, read-write state counts as
 * available.
 */
package com.telretra.amharicaudiobible;

import android.os.Environment;

public class StorageUtils {

    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
