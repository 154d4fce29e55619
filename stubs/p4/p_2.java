/* Stand-in for the Kotlin runtime's OnErrorAction of file copying (R8-renamed p4.p_2): go on past the failed
 * file, or stop the whole operation. */
package p4;

public enum p_2 {
    SKIP,
    TERMINATE
}
