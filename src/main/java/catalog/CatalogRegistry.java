/*
 * The catalog of the add-apps list: the apps the user installed on the device (system apps and this
 * app left out), each one found by its package name, which is also its id and its source.
 */
package catalog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import top.drararen.blackbox.BlackBoxCore;

public final class CatalogRegistry {
    private CatalogRegistry() {}

    /** Returns the entry of an app installed on the device, or null when there is none. */
    public static CatalogEntry find(String id) {
        if (id == null) return null;
        PackageManager pm = BlackBoxCore.getContext().getPackageManager();
        try {
            return entry(pm, pm.getApplicationInfo(id, 0));
        } catch (PackageManager.NameNotFoundException missing) {
            return null;
        }
    }

    public static List<CatalogEntry> all() {
        Context context = BlackBoxCore.getContext();
        PackageManager pm = context.getPackageManager();
        List<CatalogEntry> entries = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || app.packageName.equals(context.getPackageName())) continue;
            entries.add(entry(pm, app));
        }
        return entries;
    }

    private static CatalogEntry entry(PackageManager pm, ApplicationInfo app) {
        return new CatalogEntry(String.valueOf(pm.getApplicationLabel(app)), app.packageName);
    }
}
