/* Stand-in for the material carousel's keyline state, here only its Keyline: a place along the carousel,
 * locOffset its offset in pixels from the carousel's start, mask from 0 (shown) to 1 (fully masked). */
package com.google.android.material.carousel;

public final class KeylineState {
    private KeylineState() {
    }

    public static final class Keyline {
        public final float locOffset;
        public final float mask;

        public Keyline(float locOffset, float mask) {
            this.locOffset = locOffset;
            this.mask = mask;
        }
    }
}
