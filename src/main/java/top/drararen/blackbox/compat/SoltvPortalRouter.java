/*
 * Opens a portal route for an activity: its address is viewed by the app that handles it, and the
 * int is the request code the activity gets its result under.
 */
package top.drararen.blackbox.compat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class SoltvPortalRouter {
    private SoltvPortalRouter() {}

    public static void openRoute(SoltvPortalRoute.Route route, Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(route.url)), requestCode);
        } catch (ActivityNotFoundException missing) {
            Log.w("SoltvPortalRouter", "No app opens " + route.url, missing);
        }
    }
}
