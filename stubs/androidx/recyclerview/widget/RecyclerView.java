/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (the Google Maven library the reachable registries do
 * not serve), with the R8-renamed members the code calls. A plain ViewGroup that shows one view per item of its
 * adapter (d1.u0_2), in a column, or in a row when its layout manager's isHorizontal() says so (a
 * CarouselLayoutManager in its default orientation); with no layout manager it shows a column. It creates every
 * item's holder at once (no recycling), and again, in order, whenever the adapter calls notifyChanged().
 *
 *   public void setAdapter(d1.u0_2 adapter)          // replaces the items, scrolled back to the start
 *   public d1.u0_2 getAdapter()
 *   public void setLayoutManager(d1.d1_2 layoutManager)
 *   public d1.d1_2 getLayoutManager()
 *   public void addItemDecoration(d1.a1_2 decoration) // its h(canvas, this) runs before items are drawn
 *   public d1.t1_2 G(int position)                    // the holder at that adapter position, or null
 *   public void d0(int position)                      // scrolls so that position starts the visible part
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

import d1.a1_2;
import d1.d1_2;
import d1.t1_2;
import d1.u0_2;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private final List<t1_2> holders = new ArrayList<>();
    private final List<a1_2> decorations = new ArrayList<>();
    private final Runnable rebuild = this::rebuild;
    private final int touchSlop;
    private u0_2 adapter;
    private d1_2 layoutManager;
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

    public void setAdapter(u0_2 adapter) {
        if (this.adapter != null) {
            this.adapter.setObserver(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setObserver(rebuild);
        }
        offset = 0;
        rebuild();
    }

    public u0_2 getAdapter() {
        return adapter;
    }

    public void setLayoutManager(d1_2 layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.setRecyclerView(null);
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.setRecyclerView(this);
        }
        offset = 0;
        requestLayout();
    }

    public d1_2 getLayoutManager() {
        return layoutManager;
    }

    public void addItemDecoration(a1_2 decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        invalidate();
    }

    /** The view holder at an adapter position, or null when there is no item there. */
    public t1_2 G(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    /** Scrolls so that the item at position starts the visible part (as far as the list allows). */
    public void d0(int position) {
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
            int count = adapter.a();
            for (int position = 0; position < count; position++) {
                t1_2 holder = adapter.createViewHolder(this, position);
                holders.add(holder);
                addView(holder.a);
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
        if (layoutManager != null) {
            layoutManager.n = getWidth();
            layoutManager.o = getHeight();
        }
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
        for (a1_2 decoration : decorations) {
            decoration.h(canvas, this);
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
