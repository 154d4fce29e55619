/*
 * An app that can be added to the engine: the name shown and the source handed to the engine (the
 * package name of an app installed on the device).
 */
package catalog;

public final class CatalogEntry {
    public final String label;
    public final String source;

    public CatalogEntry(String label, String source) {
        this.label = label;
        this.source = source;
    }
}
