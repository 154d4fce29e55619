/*
 * One engine operation on an app of the apps screen, run by the host off the main thread. Kind 4
 * resets the app: its data is cleared in the engine, then its reset mark ends.
 */
package top.drararen.blackboxa.view.apps;

import com.valsalio.reteste.secure.LaunchDisplayState;

import model.AppInfo;

import top.drararen.blackbox.BlackBoxCore;

public final class AppOperation implements Runnable {
    public final AppsWorkHost host;
    public final AppInfo app;
    public final int user;
    public final int kind;

    public AppOperation(AppsWorkHost host, AppInfo app, int user, int kind) {
        this.host = host;
        this.app = app;
        this.user = user;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 4) return;
        try {
            BlackBoxCore.clearPackage(app.packageName, user);
        } finally {
            LaunchDisplayState.endReset(app.packageName, user);
        }
    }
}
