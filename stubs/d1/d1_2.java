/* Stand-in for androidx RecyclerView's LayoutManager (R8-renamed d1.d1_2), here a plain vertical list: n and o
 * are the width and height of its RecyclerView (kept current by it), I()/J()/K()/H() its left, right, top and
 * bottom padding (0 while not attached). isHorizontal() tells the RecyclerView to lay items out in a row. */
package d1;

import androidx.recyclerview.widget.RecyclerView;

public class d1_2 {
    public int n;
    public int o;
    private RecyclerView recyclerView;

    /** Called by RecyclerView.setLayoutManager (null when replaced); not for screens. */
    public final void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.n = recyclerView != null ? recyclerView.getWidth() : 0;
        this.o = recyclerView != null ? recyclerView.getHeight() : 0;
    }

    public boolean isHorizontal() {
        return false;
    }

    public final int I() {
        return recyclerView != null ? recyclerView.getPaddingLeft() : 0;
    }

    public final int J() {
        return recyclerView != null ? recyclerView.getPaddingRight() : 0;
    }

    public final int K() {
        return recyclerView != null ? recyclerView.getPaddingTop() : 0;
    }

    public final int H() {
        return recyclerView != null ? recyclerView.getPaddingBottom() : 0;
    }
}
