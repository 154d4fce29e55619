/* Stand-in for the Kotlin runtime's two-argument function type (R8-renamed s4.p_2, invoke as f). */
package s4;

public interface p_2 {
    Object f(Object first, Object second);
}
