/*
 * Stand-in for androidx RecyclerView's Adapter (R8-renamed d1.u0_2): supplies a RecyclerView's items.
 *
 * Usage (for screens): extend it and implement
 *     public int a()                                              // the number of items
 *     public t1_2 createViewHolder(ViewGroup parent, int position) // a new holder whose view a already shows
 *                                                                  // the item at position (inflate with
 *                                                                  // parent, false; set click listeners here)
 * then recyclerView.setLayoutManager(new d1_2()) (a vertical list; CarouselLayoutManager for a horizontal row)
 * and recyclerView.setAdapter(adapter). After the items change, call adapter.notifyChanged() on the main
 * thread: the RecyclerView drops its views and creates a holder for every item again, in order.
 */
package d1;

import android.view.ViewGroup;

public abstract class u0_2 {
    private Runnable observer;

    /** The number of items. */
    public abstract int a();

    /** A new holder whose item view shows the item at position; its view is added to parent by the caller. */
    public abstract t1_2 createViewHolder(ViewGroup parent, int position);

    /** Tells the RecyclerView showing this adapter to rebuild its item views. */
    public final void notifyChanged() {
        Runnable current = observer;
        if (current != null) {
            current.run();
        }
    }

    /** Called by RecyclerView.setAdapter (null when the adapter is replaced); not for adapters themselves. */
    public final void setObserver(Runnable observer) {
        this.observer = observer;
    }
}
