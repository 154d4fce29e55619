/* Stand-in for the material carousel's keyline (R8-renamed ui.carousel.e_2): a place along the carousel, a its
 * offset in pixels from the carousel's start, b its mask from 0 (shown) to 1 (fully masked). */
package ui.carousel;

public final class e_2 {
    public final float a;
    public final float b;

    public e_2(float offset, float mask) {
        this.a = offset;
        this.b = mask;
    }
}
