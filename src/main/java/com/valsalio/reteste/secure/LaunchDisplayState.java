/*
 * Which app entries are being reset, per engine user and package. beginReset marks an entry; the
 * card drawn for it shows the mark until endReset, called when the engine has cleared the app.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/** Marca as entradas em redefinição até o fim da redefinição. */
public final class LaunchDisplayState {
    private static final Set<String> resetting = new HashSet<>();

    private LaunchDisplayState() {}

    public static synchronized void beginReset(Activity activity, String packageName, int userId) {
        resetting.add(userId + "/" + packageName);
    }

    public static synchronized void endReset(String packageName, int userId) {
        resetting.remove(userId + "/" + packageName);
    }

    public static synchronized boolean isResetting(String packageName, int userId) {
        return resetting.contains(userId + "/" + packageName);
    }
}
