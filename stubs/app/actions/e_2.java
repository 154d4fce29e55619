/* Stand-in for the Kotlin runtime's text functions on CharSequence (kotlin.text StringsKt, R8-renamed and
 * merged as app.actions.e_2): S = indexOfAny(chars, startIndex, ignoreCase), V = regionMatches of two char
 * sequences, R = indexOf(string, startIndex, ignoreCase). A region that runs past either end never matches. */
package app.actions;

public final class e_2 {
    private e_2() {
    }

    /** Index of the first char at or after start (a negative start counts as 0) that is one of chars, or -1. */
    public static int S(CharSequence text, char[] chars, int start, boolean ignoreCase) {
        for (int index = Math.max(start, 0); index < text.length(); index++) {
            char found = text.charAt(index);
            for (char wanted : chars) {
                if (same(wanted, found, ignoreCase)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /** Whether first[firstOffset, firstOffset + length) equals second[secondOffset, secondOffset + length). */
    public static boolean V(CharSequence first, int firstOffset, CharSequence second, int secondOffset, int length,
            boolean ignoreCase) {
        if (firstOffset < 0 || secondOffset < 0 || length < 0
                || firstOffset > first.length() - length || secondOffset > second.length() - length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (!same(first.charAt(firstOffset + i), second.charAt(secondOffset + i), ignoreCase)) {
                return false;
            }
        }
        return true;
    }

    /** Index of the first occurrence of wanted in text at or after start (negative counts as 0), or -1. The
     *  last int is the caller's default-argument mask and is ignored. */
    public static int R(CharSequence text, String wanted, int start, boolean ignoreCase, int defaults) {
        for (int index = Math.max(start, 0); index <= text.length() - wanted.length(); index++) {
            if (V(wanted, 0, text, index, wanted.length(), ignoreCase)) {
                return index;
            }
        }
        return -1;
    }

    private static boolean same(char a, char b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperA = Character.toUpperCase(a);
        char upperB = Character.toUpperCase(b);
        return upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB);
    }
}
