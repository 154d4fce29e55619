/* Stand-in for the material library's CarouselLayoutManager: lays a RecyclerView's items out in a row
 * (orientation 0, the default) or a column (1). q is its orientation helper; H0() is true when horizontal. */
package com.google.android.material.carousel;

import d1.d1_2;

import ui.carousel.d_2;

public class CarouselLayoutManager extends d1_2 {
    public final d_2 q;

    public CarouselLayoutManager() {
        this(0);
    }

    public CarouselLayoutManager(int orientation) {
        this.q = new d_2(orientation, this);
    }

    public final boolean H0() {
        return q.b == 0;
    }

    @Override
    public boolean isHorizontal() {
        return H0();
    }
}
