/*
 * Registers a Runnable as a default-priority back callback through the Android 13
 * OnBackInvokedDispatcher API.
 */
package kr.beldanex.efg.assist.review;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

final class BackApi33 {
    static void register(Activity activity, Runnable callback) {
        activity.getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback::run);
    }
}
