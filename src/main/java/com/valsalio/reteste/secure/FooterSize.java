/*
 * Resizes the anchor button and its sibling bottom_settings to equal widths and centres the pair
 * with a fixed gap, hiding bottom_add_apps in the same parent. install attaches one instance per
 * anchor as a global layout listener, so the sizing reruns after each layout pass. Detaching
 * removes the listeners and the registry entry.
 */
package com.valsalio.reteste.secure;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.valsalio.retestev5.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Sizes and centers the two bottom-bar buttons. */
public final class FooterSize implements ViewTreeObserver.OnGlobalLayoutListener,
        View.OnAttachStateChangeListener {
    /**
     * Weak keys let a discarded anchor drop out of the registry without a detach.
     */
    private static final WeakHashMap<View, Boolean> installed = new WeakHashMap<>();
    private final WeakReference<View> target;

    private FooterSize(View anchor) {
        this.target = new WeakReference<>(anchor);
    }

    public static void install(View anchor) {
        if (installed.containsKey(anchor)) return;
        installed.put(anchor, Boolean.TRUE);
        FooterSize footer = new FooterSize(anchor);
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(footer);
        anchor.addOnAttachStateChangeListener(footer);
        anchor.post(footer::onGlobalLayout);
    }

    @Override
    public void onGlobalLayout() {
        View anchor = target.get();
        // MobileHome footers are left untouched.
        if (MobileHome.footer(anchor)) {
            return;
        }
        ViewGroup footer = anchor != null && anchor.getParent() instanceof ViewGroup
                ? (ViewGroup) anchor.getParent() : null;
        View tools = footer == null ? null : footer.findViewById(R.id.bottom_add_apps);
        if (tools != null && tools.getVisibility() != View.GONE) {
            tools.setVisibility(View.GONE);
        }
        View settings = footer == null ? null : footer.findViewById(R.id.bottom_settings);
        // A zero width means the parent has not been laid out yet; the next layout pass retries.
        if (settings == null || footer.getWidth() == 0) return;
        float density = anchor.getResources().getDisplayMetrics().density;
        int gap = Math.round(40f * density);
        int available = footer.getWidth() - footer.getPaddingLeft() - footer.getPaddingRight() - gap;
        // Example at density 2 with a 2000 px footer and no padding: gap 80, available 1920, width
        // min(720, 960) = 720, start (2000 − 1440 − 80) / 2 = 240.
        int width = Math.min(Math.round(360f * density), available / 2);
        if (width <= 0) return;

        for (View button : new View[] {anchor, settings}) {
            ViewGroup.LayoutParams layout = button.getLayoutParams();
            // Layout params are set only when the width differs, since each set requests a layout
            // that fires this listener again.
            if (layout.width != width) {
                layout.width = width;
                button.setLayoutParams(layout);
            }
        }

        int start = (footer.getWidth() - width * 2 - gap) / 2;
        // The pair is placed by translation offsets from each button's laid-out left edge; the 0.5
        // px tolerance keeps tiny differences from resetting them every pass.
        float leftTarget = start - anchor.getLeft();
        float rightTarget = start + width + gap - settings.getLeft();
        if (Math.abs(anchor.getTranslationX() - leftTarget) > .5f)
            anchor.setTranslationX(leftTarget);
        if (Math.abs(settings.getTranslationX() - rightTarget) > .5f)
            settings.setTranslationX(rightTarget);
    }

    @Override public void onViewAttachedToWindow(View view) {}
    @Override
    public void onViewDetachedFromWindow(View view) {
        if (view.getViewTreeObserver().isAlive())
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        view.removeOnAttachStateChangeListener(this);
        installed.remove(view);
    }
}
