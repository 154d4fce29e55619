/* Stand-in for the Kotlin runtime's Unit object (R8-renamed e4.i_2): the one value a call returns when it
 * has nothing to return. */
package e4;

public final class i_2 {
    public static final i_2 a = new i_2();

    private i_2() {
    }
}
