/*
 * Passes error messages straight to the Android log under the caller's tag.
 */
package com.prilador.sdk.utils;

import android.util.Log;

public class SDKLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
