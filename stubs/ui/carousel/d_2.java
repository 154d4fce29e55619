/* Stand-in for the material carousel's orientation helper (R8-renamed ui.carousel.d_2): b the orientation
 * (0 horizontal, 1 vertical, as RecyclerView's HORIZONTAL and VERTICAL), c the layout manager it measures. */
package ui.carousel;

import d1.d1_2;

public final class d_2 {
    public final int b;
    public final d1_2 c;

    public d_2(int orientation, d1_2 layoutManager) {
        if (orientation != 0 && orientation != 1) {
            throw new IllegalArgumentException("invalid orientation: " + orientation);
        }
        this.b = orientation;
        this.c = layoutManager;
    }
}
