/*
 * Declares two public static methods that accept an activity or nothing and do nothing.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;

public final class ActivationBinding {
    private ActivationBinding() {}

    /** No-op. */
    public static void onHost(Activity activity) {
    }

    /** No-op. */
    public static void invalidate() {
    }
}
