/* Stand-in for the Kotlin runtime's String.regionMatches (kotlin.text StringsKt, R8-renamed and with its
 * arguments reordered, as app.actions.m_2). A region that runs past either end never matches. */
package app.actions;

public final class m_2 {
    private m_2() {
    }

    /** Whether first[firstOffset, firstOffset + length) equals second[secondOffset, secondOffset + length). */
    public static boolean G(int firstOffset, int secondOffset, int length, String first, String second, boolean ignoreCase) {
        return ignoreCase
                ? first.regionMatches(true, firstOffset, second, secondOffset, length)
                : first.regionMatches(firstOffset, second, secondOffset, length);
    }
}
