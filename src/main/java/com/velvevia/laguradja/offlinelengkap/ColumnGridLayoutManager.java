package com.velvevia.laguradja.offlinelengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>A GridLayoutManager that computes the number of the columns based on the desired item width
 * that the GridLayoutManager will try to match as closely as possible.</p>
 */
public class ColumnGridLayoutManager
        extends GridLayoutManager {

    /**
     * Weak reference to the attached RecyclerView, if any.
     */
    protected WeakReference<RecyclerView> recyclerView =
            new WeakReference<RecyclerView>(null);

    /**
     * The span count that was set.
     */
    protected int spanCount;

    /**
     * Constructs a new layout manager, setting the span count initially to the specified parameter.
     *
     * The span count will be adjusted based on the width of the item when the manager is attached
     * to a {@link RecyclerView}.
     *
     * @param context The application or activity context.
     * @param initialSpanCount The span count initially to the specified parameter.
     * @see #computeSpanCount(int)
     */
    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    /**
     * Computes the appropriate span count to use for the manager.
     *
     * When the screen check passes, tries the given span count and up to eight larger ones and
     * picks the one whose column width is closest to the screen width divided by the given span
     * count. Otherwise the given span count is kept.
     *
     * @param maximumSpanAllowed The span count to start from; the result is never smaller.
     * @return The number of spans that keeps the column width close to the desired width.
     */
    protected final int computeSpanCount(int maximumSpanAllowed) {
        // The view is held weakly, so this manager does not keep a detached RecyclerView alive.
        final RecyclerView recycler = recyclerView.get();

        // If the recycler is not yet known, the span count cannot be calculated.
        if (recycler == null) {
            return maximumSpanAllowed;
        }

        // If we can't get the width of the recycler at this point in the lifecycle, wait
        // until it is laid out and compute the span count in the layout listener.
        if (recycler.getWidth() == 0) {
            // Width is 0 before the first layout. The listener recomputes the span count once the
            // view has a size.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recycler));
            return maximumSpanAllowed;
        }

        final Context context = recycler.getContext();
        if (ScreenUtils.isLandscape(context)) {
            final int recyclerviewDimension = recycler.getWidth();

            // maximumSpanAllowed must be positive, or this divides by zero. Example: screen 1920
            // and start 3 give a desired width of 640.
            final int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / maximumSpanAllowed;

            int spanCount = maximumSpanAllowed;
            int bestPixelsOff = Integer.MAX_VALUE;
            int previousPixelsOff = Integer.MAX_VALUE;
            // Tries at most nine counts (start to start + 8) and stops as soon as the distance
            // grows. For example, a width of 1600 gives 533 (off 107) at 3 and 400 (off 240) at 4,
            // so 3 is returned.
            for (int columns = maximumSpanAllowed; columns < maximumSpanAllowed + 9; columns += 1) {
                final int pixelsOff = Math.abs(recyclerviewDimension / columns - desiredColumnWidth);
                if (pixelsOff < bestPixelsOff) {
                    spanCount = columns;
                    bestPixelsOff = pixelsOff;
                } else if (pixelsOff > previousPixelsOff) {
                    return spanCount;
                }
                previousPixelsOff = pixelsOff;
            }

            return spanCount;
        } else {
            // In portrait the given span count is kept.
            recycler.getWidth();
        }

        return maximumSpanAllowed;
    }

    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<RecyclerView>(view);
        // Calculates the desired span count.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // While detached, computeSpanCount returns its input unchanged.
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Passes the span count to the parent and stores it.
     */
    @Override public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }

    /**
     * The layout listener to compute proper span count after the views are fully laid out.
     */
    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @Override public final void onGlobalLayout() {
            // The listener removes itself before setting the span count, so it runs only once even
            // though the new count triggers another layout.
            final RecyclerView view = this.recyclerView;

            // removeOnGlobalLayoutListener only exists from API 16. Older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
