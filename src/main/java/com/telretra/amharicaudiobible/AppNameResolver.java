/*
 * Gives the app's label resource id and turns an id into text, falling back to the package
 * manager's label.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;
import android.content.res.Resources;

/** The app's name, for share texts. */
public class AppNameResolver {

    /** The string id of the app's label, -1 when the label is no resource. */
    public static int getAppNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // A labelRes of 0 means the label is not a string resource.
        return labelRes != 0 ? labelRes : -1;
    }

    /** The string with that id; an id that names no string gives the label from the package manager. */
    public static String getAppName(Context context, int id) {
        try {
            return context.getString(id);
        } catch (Resources.NotFoundException e) {
            // The -1 from getAppNameId ends up here, since getString finds no string with that id.
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }
}
