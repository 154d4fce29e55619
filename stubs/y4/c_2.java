/* Stand-in for the Kotlin runtime's IntRange (R8-renamed y4.c_2): the progression from first to last by step. */
package y4;

public final class c_2 extends a_2 {
    public c_2(int first, int last, int step) {
        super(first, last, step);
    }
}
