/*
 * Checks CarouselDebugDecoration.onDraw with a Canvas that records each drawLine call instead of
 * drawing it. The RecyclerView is laid out at 200 by 100 with paddings 10, 20, 30 and 40 and
 * carries a CarouselLayoutManager. The decoration's keylines field is set directly and its paint
 * is read back. The expected lines run from 0 to the full width or height, so the paddings play no
 * part.
 */
package ui.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.carousel.KeylineState;
import com.valsalio.retestev5.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CarouselDebugDecoration.onDraw strokes one line per keyline at its offset, blue as it is masked. */
@RunWith(RobolectricTestRunner.class)
public class CarouselDebugDecorationTest {

    /** Records each drawLine as "x0,y0-x1,y1 color width". */
    private static final class RecordingCanvas extends Canvas {
        final List<String> lines = new ArrayList<>();

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Coordinates are truncated to int, so a keyline at 50.7 would record 50.
            lines.add((int) startX + "," + (int) startY + "-" + (int) stopX + "," + (int) stopY
                    + " " + paint.getColor() + " " + paint.getStrokeWidth());
        }
    }

    private static RecyclerView carousel(int orientation) {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.setPadding(10, 20, 30, 40);
        // A negative orientation selects the no-argument constructor, leaving the manager's
        // default orientation.
        view.setLayoutManager(orientation < 0 ? new CarouselLayoutManager() : new CarouselLayoutManager(orientation));
        // Laying the view out directly, without measuring, fixes its size at 200 wide and 100
        // high.
        view.layout(0, 0, 200, 100);
        return view;
    }

    private static List<String> draw(CarouselDebugDecoration decoration, RecyclerView view) {
        RecordingCanvas canvas = new RecordingCanvas();
        decoration.onDraw(canvas, view);
        return canvas.lines;
    }

    @Test
    public void withoutKeylinesNothingIsDrawnButWidthComesFromResource() {
        CarouselDebugDecoration decoration = new CarouselDebugDecoration();
        RecyclerView view = carousel(-1);
        // With keylines never set, nothing is drawn, yet the stroke width already equals the
        // m3_carousel_debug_keyline_width dimension.
        assertTrue(draw(decoration, view).isEmpty());
        float width = view.getResources().getDimension(R.dimen.m3_carousel_debug_keyline_width);
        assertEquals(width, decoration.paint.getStrokeWidth(), 0f);
    }

    @Test
    public void eachKeylineIsALineAtItsOffsetBlueAsItIsMasked() {
        CarouselDebugDecoration decoration = new CarouselDebugDecoration();
        decoration.keylines = Arrays.asList(new KeylineState.Keyline(0f, 0f), new KeylineState.Keyline(50f, 1f));
        float width = RuntimeEnvironment.getApplication().getResources()
                .getDimension(R.dimen.m3_carousel_debug_keyline_width);
        // Each recorded line ends with its color and width, so these suffixes are the expected
        // paints for the unmasked (magenta) and masked (blue) keylines.
        String magenta = " " + 0xFFFF00FF + " " + width, blue = " " + 0xFF0000FF + " " + width;

        // Horizontal (isHorizontal true, orientation 0): a vertical line at the keyline's x from the top 0 to the height.
        RecyclerView horizontal = carousel(0);
        assertTrue(((CarouselLayoutManager) horizontal.getLayoutManager()).isHorizontal());
        // The keyline at offset 50 gives 50,0-50,100, spanning the full height of 100 and ignoring
        // the top padding of 20.
        assertEquals(Arrays.asList("0,0-0,100" + magenta, "50,0-50,100" + blue), draw(decoration, horizontal));

        // Vertical (isHorizontal false, orientation 1): a horizontal line at the keyline's y from the left 0 to the width.
        RecyclerView vertical = carousel(1);
        // The same keylines on a vertical carousel span the full width of 200, ignoring the left
        // padding of 10.
        assertEquals(Arrays.asList("0,0-200,0" + magenta, "0,50-200,50" + blue), draw(decoration, vertical));
    }
}
