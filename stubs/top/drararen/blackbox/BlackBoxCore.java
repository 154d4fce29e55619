/*
 * Stand-in for the virtual-app engine's core (BlackBoxCore), which this project cannot have. A
 * plain engine: the apps added per engine user, their data and the GMS switch are kept in the
 * engine's own preferences "blackbox_engine"; launching starts the engine's launch screen.
 */
package top.drararen.blackbox;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import top.drararen.blackbox.app.LauncherActivity;

/**
 * Only package names and a GMS flag per user are recorded; no apk is copied into a virtual space
 * or run there, so the guest app itself never starts.
 */
public final class BlackBoxCore {
    private BlackBoxCore() {}

    public static Context getContext() {
        return ActivityThread.currentApplication().getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return getContext().getSharedPreferences("blackbox_engine", Context.MODE_PRIVATE);
    }

    public static synchronized List<String> getInstalledPackages(int userId) {
        List<String> apps = new ArrayList<>(prefs().getStringSet("apps_" + userId, Collections.emptySet()));
        Collections.sort(apps);
        return apps;
    }

    /** Adds a device app by package name, or an apk by path or file URI. */
    public static synchronized boolean installPackage(String source, int userId) {
        if (source == null || source.isEmpty()) return false;
        PackageManager pm = getContext().getPackageManager();
        String packageName;
        try {
            if (source.contains("/")) {
                PackageInfo info = pm.getPackageArchiveInfo(Uri.parse(source).getPath(), 0);
                packageName = info == null ? null : info.packageName;
            } else {
                packageName = pm.getPackageInfo(source, 0).packageName;
            }
        } catch (Exception e) {
            Log.w("BlackBoxCore", "cannot add " + source, e);
            return false;
        }
        if (packageName == null) return false;
        Set<String> apps = new HashSet<>(prefs().getStringSet("apps_" + userId, Collections.emptySet()));
        apps.add(packageName);
        Set<String> users = new HashSet<>(prefs().getStringSet("users", Collections.emptySet()));
        users.add(String.valueOf(userId));
        return prefs().edit().putStringSet("apps_" + userId, apps).putStringSet("users", users).commit();
    }

    public static synchronized boolean isInstalled(String packageName, int userId) {
        return prefs().getStringSet("apps_" + userId, Collections.emptySet()).contains(packageName);
    }

    /** The app's data in the engine: every "data/<user>/<package>/" entry. */
    public static synchronized void clearPackage(String packageName, int userId) {
        String prefix = "data/" + userId + "/" + packageName + "/";
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) editor.remove(key);
        }
        editor.commit();
    }

    public static void launchApk(String packageName, int userId) {
        if (!isInstalled(packageName, userId)) {
            Log.w("BlackBoxCore", packageName + " is not added for user " + userId);
            return;
        }
        Context context = getContext();
        context.startActivity(new Intent(context, LauncherActivity.class)
                .putExtra(LauncherActivity.EXTRA_PACKAGE, packageName)
                .putExtra(LauncherActivity.EXTRA_USER, userId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static synchronized List<Integer> getUsers() {
        Set<Integer> ids = new HashSet<>();
        ids.add(0);
        for (String id : prefs().getStringSet("users", Collections.emptySet())) ids.add(Integer.valueOf(id));
        List<Integer> users = new ArrayList<>(ids);
        Collections.sort(users);
        return users;
    }

    public static boolean isGmsEnabled(int userId) {
        return prefs().getBoolean("gms_" + userId, false);
    }

    public static void setGmsEnabled(int userId, boolean enabled) {
        prefs().edit().putBoolean("gms_" + userId, enabled).commit();
    }
}
