/* Stand-in for the three-argument function type used as a list row click (R8-renamed s4.q_2): the row's view,
 * its item and its position. */
package s4;

import android.view.View;

public interface q_2 {
    void c(View view, Object item, Integer position);
}
