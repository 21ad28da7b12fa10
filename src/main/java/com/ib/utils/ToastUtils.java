/*
 * Shows a toast using App.appContext, so no activity is needed; the caller must be on a thread
 * with a Looper.
 */
package com.ib.utils;

import android.widget.Toast;

import com.galdenex.DoubtGanga.App;

public class ToastUtils {

    public static void longToast(String text) {
        Toast.makeText(App.appContext, text, Toast.LENGTH_LONG).show();
    }

    public static void shortToast(String text) {
        Toast.makeText(App.appContext, text, Toast.LENGTH_SHORT).show();
    }
}
