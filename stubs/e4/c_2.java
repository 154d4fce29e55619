/* Stand-in for the Kotlin runtime's Pair (R8-renamed e4.c_2): a first value a and a second value b. */
package e4;

public final class c_2 {
    public final Object a;
    public final Object b;

    public c_2(Object first, Object second) {
        this.a = first;
        this.b = second;
    }
}
