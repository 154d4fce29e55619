/* Stand-in for androidx RecyclerView's ItemDecoration (R8-renamed d1.a1_2): h draws on the RecyclerView's
 * canvas, in its own coordinates, before its items are drawn. */
package d1;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

public abstract class a1_2 {
    public abstract void h(Canvas canvas, RecyclerView recyclerView);
}
