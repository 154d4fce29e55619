/* Stand-in for androidx RecyclerView's ViewHolder (R8-renamed d1.t1_2): holds one item's view, a. */
package d1;

import android.view.View;

public class t1_2 {
    public final View a;

    public t1_2(View itemView) {
        if (itemView == null) {
            throw new IllegalArgumentException("itemView may not be null");
        }
        this.a = itemView;
    }
}
