/* Stand-in for the material library's CarouselLayoutManager: lays a RecyclerView's items out in a row
 * (orientation 0, the default) or a column (1), as its orientation helper says. */
package com.google.android.material.carousel;

import androidx.recyclerview.widget.RecyclerView;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    public final CarouselOrientationHelper orientationHelper;

    public CarouselLayoutManager() {
        this(0);
    }

    public CarouselLayoutManager(int orientation) {
        this.orientationHelper = new CarouselOrientationHelper(orientation, this);
    }

    @Override
    public boolean isHorizontal() {
        return orientationHelper.orientation == 0;
    }
}
