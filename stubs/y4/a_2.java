/* Stand-in for the Kotlin runtime's IntProgression (R8-renamed y4.a_2): b its last element (the last value
 * that first + k * step reaches without passing the given end), c its step. */
package y4;

public class a_2 {
    public final int b;
    public final int c;

    public a_2(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.b = lastElement(first, last, step);
        this.c = step;
    }

    private static int lastElement(int first, int last, int step) {
        if (step > 0) {
            return first >= last ? last : last - (int) Math.floorMod((long) last - first, (long) step);
        }
        return first <= last ? last : last + (int) Math.floorMod((long) first - last, (long) -step);
    }
}
