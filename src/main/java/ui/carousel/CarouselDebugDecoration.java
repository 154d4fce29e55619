/*
 * Strokes one line per keyline across a carousel, at the keyline's x when the layout manager's
 * H0() returns true and at its y otherwise. The stroke width is read from a dimension resource on
 * every draw. Each line's endpoints come from the layout manager's q helper, whose b field selects
 * which pair of bounds applies.
 */
package ui.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import ui.carousel.d_2;
import ui.carousel.e_2;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.valsalio.retestev5.R;

import d1.a1_2;
import d1.d1_2;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;

public final class CarouselDebugDecoration extends a1_2
{
	public final Paint paint;
	public List keylines;

	public CarouselDebugDecoration() {
		this.paint = new Paint();
		this.keylines = DesugarCollections.unmodifiableList(new ArrayList());
		this.paint.setStrokeWidth(5.0f);
		this.paint.setColor(-65281);
	}

	@Override
	public final void h(Canvas canvas, RecyclerView recyclerView) {
		// Overrides the width of 5 set in the constructor, so the resource value is what is drawn.
		float dimension = recyclerView.getResources().getDimension(R.dimen.m3_carousel_debug_keyline_width);
		Paint paint = this.paint;
		paint.setStrokeWidth(dimension);
		for (e_2 keyline : (List<e_2>) this.keylines) {
			// Blends magenta into blue with the keyline's mask as the ratio.
			float inverseRatio = 1.0f - keyline.b;
			// Each channel takes the mask's share from -16776961 and the rest from -65281, so an
			// unmasked keyline is exactly -65281 and a fully masked one -16776961.
			float alpha = Color.alpha(-16776961) * keyline.b + Color.alpha(-65281) * inverseRatio;
			float red = Color.red(-16776961) * keyline.b + Color.red(-65281) * inverseRatio;
			float green = Color.green(-16776961) * keyline.b + Color.green(-65281) * inverseRatio;
			float blue = Color.blue(-16776961) * keyline.b + Color.blue(-65281) * inverseRatio;
			paint.setColor(Color.argb((int) alpha, (int) red, (int) green, (int) blue));
			int i = 0;
			boolean drawVertical = ((CarouselLayoutManager) recyclerView.getLayoutManager()).H0();
			if (drawVertical) {
				d_2 startHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
				switch (startHelper.b) {
					case 0:
						break;
					default:
						i = startHelper.c.K();
						break;
				}
				// When b is 0 the top stays at the 0 set above; any other value reads it from
				// c.K().
				float top = i;
				d_2 endHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
				int bottom;
				switch (endHelper.b) {
					case 0:
						bottom = endHelper.c.o;
						break;
					default:
						d1_2 layoutManager = endHelper.c;
						bottom = layoutManager.o - layoutManager.H();
						break;
				}
				canvas.drawLine(keyline.a, top, keyline.a, bottom, paint);
			} else {
				d_2 startHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
				switch (startHelper.b) {
					case 0:
						i = startHelper.c.I();
						break;
					default:
						break;
				}
				// Here the pattern is reversed: b of 0 reads the left from c.I(), and any other
				// value leaves it at 0.
				float left = i;
				d_2 endHelper = ((CarouselLayoutManager) recyclerView.getLayoutManager()).q;
				int right;
				switch (endHelper.b) {
					case 0:
						d1_2 layoutManager = endHelper.c;
						right = layoutManager.n - layoutManager.J();
						break;
					default:
						right = endHelper.c.n;
						break;
				}
				canvas.drawLine(left, keyline.a, right, keyline.a, paint);
			}
		}
	}
}
