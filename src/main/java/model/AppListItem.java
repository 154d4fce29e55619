/*
 * One row of the add-apps list. Its source tells what a tap does: an app already added to the
 * engine, an entry of the catalog (catalogId names it) or an item of the online catalog (onlineInfo
 * is its entry, null while the online catalog is unavailable).
 */
package model;

import org.json.JSONObject;

public final class AppListItem {
    /** The ordinals are what ActionHandler's row invoke tests: 0 added, 1 catalog, 2 online. */
    public enum Source { ADDED, CATALOG, ONLINE }

    private final Source source;
    public final String label;
    public final String catalogId;
    public final JSONObject onlineInfo;

    public AppListItem(Source source, String label, String catalogId, JSONObject onlineInfo) {
        this.source = source;
        this.label = label;
        this.catalogId = catalogId;
        this.onlineInfo = onlineInfo;
    }

    public Source getSource() {
        return source;
    }
}
