/*
 * Adds the installed app's version to the body of each request, so the server can tell which
 * build is asking.
 */
package com.valsalio.reteste.secure;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

/** Informa a versão do aplicativo nas requisições. */
public final class VersionTelemetry {
    private VersionTelemetry() {}

    /** The body keeps its other fields; without a readable version it is left as it was. */
    public static void enrich(String endpoint, JSONObject body) throws Exception {
        PackageInfo info;
        try {
            Context context = SecureApi.appContext();
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return;
        }
        body.put("app_version_code", info.versionCode);
        body.put("app_version_name", info.versionName == null ? "" : info.versionName);
    }
}
