/*
 * An app added to the engine, as the apps screen lists it: c is its package name.
 */
package s6;

public final class a_2 {
    public final String c;

    public a_2(String c) {
        this.c = c;
    }
}
