/*
 * An app added to the engine, as the apps screen lists it.
 */
package model;

public final class AppInfo {
    public final String packageName;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }
}
