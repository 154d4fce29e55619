/*
 * Lays out a vertical screen with a focusable view, a three-row RecyclerView and a fallback
 * button, then runs TaskRunnable(list, 0, fallback, 4) and moves the main looper's clock forward
 * to see where focus lands. If row 0 can take focus it gets it at once; if not, the runnable keeps
 * trying, and the fallback is still unfocused after 850 ms but focused by 950 ms. A row made
 * focusable partway through is picked up by a later try, and the fallback then stays unfocused.
 */
package app.dispatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TaskRunnable's list focus retry (any other kind, here 4). */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnableFocusTest {
    /**
     * The list under test, whose row 0 TaskRunnable tries to focus.
     */
    private RecyclerView list;
    /**
     * The button TaskRunnable focuses once its tries on row 0 run out.
     */
    private Button fallback;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new RecyclerView(activity);
        // Rows are plain TextViews that get no focus flags here, so each test decides whether row
        // 0 can take focus.
        list.setAdapter(new RecyclerView.Adapter() {
            @Override public int getItemCount() { return 3; }
            @Override public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int position) {
                TextView row = new TextView(parent.getContext());
                row.setText("App " + position);
                return new RecyclerView.ViewHolder(row);
            }
        });
        fallback = new Button(activity);
        // In touch mode a view must be focusable in touch mode for requestFocus to succeed, so the
        // fallback needs this to end up focused.
        fallback.setFocusableInTouchMode(true);
        // Holds the window's first focus, so only the runnable moves focus to the list or the fallback.
        View first = new View(activity);
        focusable(first, true);
        root.addView(first, 10, 10);
        root.addView(list);
        root.addView(fallback);
        activity.setContentView(root);
        // Runs the looper's pending work so the list is laid out and
        // findViewHolderForAdapterPosition(0) returns a holder.
        shadowOf(Looper.getMainLooper()).idle();
        first.requestFocus();
    }

    /**
     * Sets both flags together, so the view can take focus whether or not the window is in touch
     * mode.
     */
    private static void focusable(View view, boolean focusable) {
        view.setFocusable(focusable);
        view.setFocusableInTouchMode(focusable);
    }

    @Test
    public void focusableFirstItemTakesFocusAtOnce() {
        // Row 0 can take focus before the runnable starts, so its first try succeeds.
        focusable(list.findViewHolderForAdapterPosition(0).itemView, true);
        new TaskRunnable(list, 0, fallback, 4).run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isFocused());
        assertFalse(fallback.isFocused());
    }

    @Test
    public void unfocusableItemIsRetriedNineTimesThenFallbackFocused() {
        new TaskRunnable(list, 0, fallback, 4).run();
        // At 850 ms the tries on row 0 are not over yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
        assertFalse(fallback.isFocused());
        // By 950 ms they are over and focus has moved to the fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(fallback.isFocused());
    }

    @Test
    public void retryStopsOnceTheItemCanTakeFocus() {
        new TaskRunnable(list, 0, fallback, 4).run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // Row 0 becomes focusable 350 ms in, while the runnable is still trying, so a later try
        // succeeds before the fallback is used.
        focusable(list.findViewHolderForAdapterPosition(0).itemView, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isFocused());
        assertFalse(fallback.isFocused());
    }
}
