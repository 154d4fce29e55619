/*
 * One row of the GMS manager: an engine user id and whether Google services are on for it.
 */
package model;

public final class GmsItem {
    public final int id;
    public final boolean gmsEnabled;

    public GmsItem(int id, boolean gmsEnabled) {
        this.id = id;
        this.gmsEnabled = gmsEnabled;
    }
}
