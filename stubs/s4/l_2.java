/* Stand-in for the Kotlin runtime's one-argument function type (R8-renamed s4.l_2, invoke as e). */
package s4;

public interface l_2 {
    Object e(Object argument);
}
