/*
 * Stand-in for the virtual-app engine's guest thread state (BActivityThread): the package of the
 * guest app now showing, set by the engine's launch screen when it opens the guest.
 */
package top.drararen.blackbox.app;

public final class BActivityThread {
    static volatile String appPackageName;

    private BActivityThread() {}

    public static String getAppPackageName() {
        return appPackageName;
    }
}
