/* Stand-in for the material carousel's orientation helper: orientation (0 horizontal, 1 vertical, as
 * RecyclerView's HORIZONTAL and VERTICAL) and the layout manager it measures. */
package com.google.android.material.carousel;

import androidx.recyclerview.widget.RecyclerView;

public final class CarouselOrientationHelper {
    public final int orientation;
    public final RecyclerView.LayoutManager layoutManager;

    public CarouselOrientationHelper(int orientation, RecyclerView.LayoutManager layoutManager) {
        if (orientation != 0 && orientation != 1) {
            throw new IllegalArgumentException("invalid orientation: " + orientation);
        }
        this.orientation = orientation;
        this.layoutManager = layoutManager;
    }
}
