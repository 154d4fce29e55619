/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (the Google Maven library the reachable registries do
 * not serve), with the members the code calls. A plain ViewGroup that shows one view per item of its adapter, in
 * a column, or in a row when its layout manager's isHorizontal() says so (a CarouselLayoutManager in its default
 * orientation); with no layout manager it shows a column. It creates every item's holder at once (no
 * recycling), and again, in order, whenever the adapter calls notifyDataSetChanged().
 *
 *   public void setAdapter(Adapter adapter)             // replaces the items, scrolled back to the start
 *   public Adapter getAdapter()
 *   public void setLayoutManager(LayoutManager manager)
 *   public LayoutManager getLayoutManager()
 *   public void addItemDecoration(ItemDecoration decoration)     // its onDraw(canvas, this) runs before items
 *   public ViewHolder findViewHolderForAdapterPosition(int position) // the holder there, or null
 *   public void scrollToPosition(int position)          // scrolls so that position starts the visible part
 *
 * It scrolls by dragging and brings a child that takes focus (D-pad) into view. Items keep their measured
 * size along the list; across it they follow their layout params (margins honoured).
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    /** Holds one item's view, itemView. */
    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /**
     * Supplies a RecyclerView's items. Extend it and implement getItemCount() and createViewHolder(parent,
     * position), a new holder whose itemView already shows the item at position (inflate with parent, false;
     * set click listeners here). After the items change, call notifyDataSetChanged() on the main thread: the
     * RecyclerView drops its views and creates a holder for every item again, in order.
     */
    public abstract static class Adapter {
        private Runnable observer;

        /** The number of items. */
        public abstract int getItemCount();

        /** A new holder whose item view shows the item at position; its view is added to parent by the caller. */
        public abstract ViewHolder createViewHolder(ViewGroup parent, int position);

        /** Tells the RecyclerView showing this adapter to rebuild its item views. */
        public final void notifyDataSetChanged() {
            Runnable current = observer;
            if (current != null) {
                current.run();
            }
        }
    }

    /** Draws on the RecyclerView's canvas, in its own coordinates, before its items are drawn. */
    public abstract static class ItemDecoration {
        public abstract void onDraw(Canvas canvas, RecyclerView parent);
    }

    /**
     * Arranges the items: a plain column unless isHorizontal() says a row. Its width, height and paddings are
     * those of its RecyclerView (0 while not attached).
     */
    public static class LayoutManager {
        private RecyclerView recyclerView;

        public boolean isHorizontal() {
            return false;
        }

        public final int getWidth() {
            return recyclerView != null ? recyclerView.getWidth() : 0;
        }

        public final int getHeight() {
            return recyclerView != null ? recyclerView.getHeight() : 0;
        }

        public final int getPaddingLeft() {
            return recyclerView != null ? recyclerView.getPaddingLeft() : 0;
        }

        public final int getPaddingRight() {
            return recyclerView != null ? recyclerView.getPaddingRight() : 0;
        }

        public final int getPaddingTop() {
            return recyclerView != null ? recyclerView.getPaddingTop() : 0;
        }

        public final int getPaddingBottom() {
            return recyclerView != null ? recyclerView.getPaddingBottom() : 0;
        }
    }

    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final Runnable rebuild = this::rebuild;
    private final int touchSlop;
    private Adapter adapter;
    private LayoutManager layoutManager;
    /** How far the items are scrolled along the list, in pixels. */
    private int offset;
    /** The items' length along the list, paddings included, from the last measure. */
    private int contentLength;
    private int pendingPosition = -1;
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observer = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observer = rebuild;
        }
        offset = 0;
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        offset = 0;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        invalidate();
    }

    /** The view holder at an adapter position, or null when there is no item there. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    /** Scrolls so that the item at position starts the visible part (as far as the list allows). */
    public void scrollToPosition(int position) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        pendingPosition = position;
        if (isLaidOut() && !isLayoutRequested()) {
            placeChildren();
            invalidate();
        } else {
            requestLayout();
        }
    }

    private void rebuild() {
        removeAllViews();
        holders.clear();
        if (adapter != null) {
            int count = adapter.getItemCount();
            for (int position = 0; position < count; position++) {
                ViewHolder holder = adapter.createViewHolder(this, position);
                holders.add(holder);
                addView(holder.itemView);
            }
        }
        requestLayout();
        invalidate();
    }

    private boolean horizontal() {
        return layoutManager != null && layoutManager.isHorizontal();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean horizontal = horizontal();
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int along = 0;
        int across = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, horizontal ? free : widthSpec, 0, horizontal ? heightSpec : free, 0);
            along += lengthOf(child, horizontal);
            across = Math.max(across, lengthOf(child, !horizontal));
        }
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        contentLength = along + (horizontal ? paddingWidth : paddingHeight);
        setMeasuredDimension(resolveSize((horizontal ? along : across) + paddingWidth, widthSpec),
                resolveSize((horizontal ? across : along) + paddingHeight, heightSpec));
    }

    /** A child's measured length, margins included, along a row (horizontal) or a column. */
    private static int lengthOf(View child, boolean horizontal) {
        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
        return horizontal
                ? child.getMeasuredWidth() + params.leftMargin + params.rightMargin
                : child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeChildren();
    }

    /** Lays the children out one after another from the current offset, clamped to the list's length. */
    private void placeChildren() {
        boolean horizontal = horizontal();
        if (pendingPosition >= 0) {
            int start = 0;
            for (int i = 0; i < pendingPosition && i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() != GONE) {
                    start += lengthOf(getChildAt(i), horizontal);
                }
            }
            offset = start;
            pendingPosition = -1;
        }
        int visible = horizontal ? getWidth() : getHeight();
        offset = Math.max(0, Math.min(offset, contentLength - visible));
        int position = (horizontal ? getPaddingLeft() : getPaddingTop()) - offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (horizontal) {
                int childLeft = position + params.leftMargin;
                int childTop = getPaddingTop() + params.topMargin;
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
                position = childLeft + width + params.rightMargin;
            } else {
                int childLeft = getPaddingLeft() + params.leftMargin;
                int childTop = position + params.topMargin;
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
                position = childTop + height + params.bottomMargin;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this);
        }
    }

    /** Scrolls just enough to show a child that takes focus. */
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (!isLaidOut() || child.getParent() != this) {
            return;
        }
        boolean horizontal = horizontal();
        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
        int start = horizontal ? child.getLeft() - params.leftMargin : child.getTop() - params.topMargin;
        int end = horizontal ? child.getRight() + params.rightMargin : child.getBottom() + params.bottomMargin;
        int visibleStart = horizontal ? getPaddingLeft() : getPaddingTop();
        int visibleEnd = horizontal ? getWidth() - getPaddingRight() : getHeight() - getPaddingBottom();
        if (start < visibleStart) {
            offset -= visibleStart - start;
        } else if (end > visibleEnd) {
            offset += Math.min(end - visibleEnd, start - visibleStart);
        } else {
            return;
        }
        placeChildren();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return true;
    }

    /** Follows a finger along the list once it has moved past the touch slop; true while dragging. */
    private boolean drag(MotionEvent event) {
        float at = horizontal() ? event.getX() : event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = at;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(at - lastTouch) > touchSlop) {
                    dragging = true;
                    lastTouch = at;
                }
                if (dragging && (int) (lastTouch - at) != 0) {
                    offset += (int) (lastTouch - at);
                    lastTouch = at;
                    placeChildren();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams
                ? new MarginLayoutParams((MarginLayoutParams) params) : new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }
}
