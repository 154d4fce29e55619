/* Stand-in for the Kotlin runtime's lambda base class (R8-renamed t4.j_2): remembers the arity of the function
 * its subclass implements. */
package t4;

public abstract class j_2 {
    private final int arity;

    public j_2(int arity) {
        this.arity = arity;
    }
}
