package com.tordelix.Jason.Derulo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} that adapts its span count to the width of the
 * RecyclerView it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * A weak reference, so the layout manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int requestedSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

    /**
     * Returns optimal column count based on different constraints
     *
     * @param columnCount Column count to start from
     * @return Span count
     */
	protected final int computeSpanCount(final int columnCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return columnCount;
		}

        // The width is 0 until the view has been laid out; retry after layout.
		if (recyclerView.getWidth() == 0) {
			// A new listener is added for every call made while the width is still 0. Each one
			// removes itself on its first layout.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return columnCount;
		}

        final Context context = recyclerView.getContext();

		if (DisplayUtils.isAdaptiveGrid(context)) {
			// Pick the column count whose cell width is closest to the target cell width.
			final int recyclerWidth = recyclerView.getWidth();
			final int targetCellWidth = DisplayUtils.getScreenWidth(context) / columnCount;
			int optimalColumnCount = columnCount;
			int previousDiff = Integer.MAX_VALUE;
            int minimalDiff = Integer.MAX_VALUE;
			for (int i = 0; i < 9; i++) {
				final int cc = columnCount + i;
				final int cellWidth = recyclerWidth / cc;
				int diff = Math.abs(cellWidth - targetCellWidth);
				if (diff < minimalDiff) {
                    minimalDiff = diff;
					optimalColumnCount = cc;
				} else if (diff > previousDiff) {
					//assuming there's going to be just one minimum.
					break;
				}
				previousDiff = diff;
			}
			return optimalColumnCount;
		}

        return columnCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView v) {
		super.onAttachedToWindow(v);
		recyclerViewRef = new WeakReference<>(v);
		super.setSpanCount(computeSpanCount(requestedSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		requestedSpanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final RecyclerView rv = recyclerView;
			// removeOnGlobalLayoutListener exists only from API 16; older versions need the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
		}
	}
}
