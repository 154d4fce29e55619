/* Stand-in for the material carousel's keyline (R8-renamed ui.carousel.e_2): a place along the carousel, a its
 * offset in pixels from the carousel's start. */
package ui.carousel;

public final class e_2 {
    public final float a;

    public e_2(float offset) {
        this.a = offset;
    }
}
