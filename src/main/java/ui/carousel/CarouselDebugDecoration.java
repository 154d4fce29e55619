/*
 * Strokes one line per keyline across a carousel, at the keyline's x when the layout manager's
 * isHorizontal() returns true and at its y otherwise. The stroke width is read from a dimension
 * resource on every draw. Each line's endpoints come from the layout manager's orientation helper,
 * whose orientation selects which pair of bounds applies.
 */
package ui.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.carousel.CarouselOrientationHelper;
import com.google.android.material.carousel.KeylineState;
import com.valsalio.retestev5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CarouselDebugDecoration extends RecyclerView.ItemDecoration
{
	public final Paint paint;
	public List keylines;

	public CarouselDebugDecoration() {
		this.paint = new Paint();
		this.keylines = Collections.unmodifiableList(new ArrayList());
		this.paint.setStrokeWidth(5.0f);
		this.paint.setColor(Color.MAGENTA);
	}

	@Override
	public final void onDraw(Canvas canvas, RecyclerView recyclerView) {
		// Overrides the width of 5 set in the constructor, so the resource value is what is drawn.
		float dimension = recyclerView.getResources().getDimension(R.dimen.m3_carousel_debug_keyline_width);
		paint.setStrokeWidth(dimension);
		for (KeylineState.Keyline keyline : (List<KeylineState.Keyline>) this.keylines) {
			// Blends magenta into blue with the keyline's mask as the ratio.
			float inverseRatio = 1.0f - keyline.mask;
			// Each channel takes the mask's share from blue and the rest from magenta, so an
			// unmasked keyline is exactly magenta and a fully masked one blue.
			float alpha = Color.alpha(Color.BLUE) * keyline.mask + Color.alpha(Color.MAGENTA) * inverseRatio;
			float red = Color.red(Color.BLUE) * keyline.mask + Color.red(Color.MAGENTA) * inverseRatio;
			float green = Color.green(Color.BLUE) * keyline.mask + Color.green(Color.MAGENTA) * inverseRatio;
			float blue = Color.blue(Color.BLUE) * keyline.mask + Color.blue(Color.MAGENTA) * inverseRatio;
			paint.setColor(Color.argb((int) alpha, (int) red, (int) green, (int) blue));
			int start = 0;
			boolean drawVertical = ((CarouselLayoutManager) recyclerView.getLayoutManager()).isHorizontal();
			if (drawVertical) {
				CarouselOrientationHelper startHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).orientationHelper;
				switch (startHelper.orientation) {
					case 0:
						break;
					default:
						start = startHelper.layoutManager.getPaddingTop();
						break;
				}
				// When the orientation is 0 the top stays at the 0 set above; any other value reads
				// it from the layout manager's top padding.
				float top = start;
				CarouselOrientationHelper endHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).orientationHelper;
				int bottom;
				switch (endHelper.orientation) {
					case 0:
						bottom = endHelper.layoutManager.getHeight();
						break;
					default:
						RecyclerView.LayoutManager layoutManager = endHelper.layoutManager;
						bottom = layoutManager.getHeight() - layoutManager.getPaddingBottom();
						break;
				}
				canvas.drawLine(keyline.locOffset, top, keyline.locOffset, bottom, paint);
			} else {
				CarouselOrientationHelper startHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).orientationHelper;
				switch (startHelper.orientation) {
					case 0:
						start = startHelper.layoutManager.getPaddingLeft();
						break;
					default:
						break;
				}
				// Here the pattern is reversed: orientation 0 reads the left from the layout
				// manager's left padding, and any other value leaves it at 0.
				float left = start;
				CarouselOrientationHelper endHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).orientationHelper;
				int right;
				switch (endHelper.orientation) {
					case 0:
						RecyclerView.LayoutManager layoutManager = endHelper.layoutManager;
						right = layoutManager.getWidth() - layoutManager.getPaddingRight();
						break;
					default:
						right = endHelper.layoutManager.getWidth();
						break;
				}
				canvas.drawLine(left, keyline.locOffset, right, keyline.locOffset, paint);
			}
		}
	}
}
