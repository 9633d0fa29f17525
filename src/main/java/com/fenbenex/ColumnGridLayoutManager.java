/*
 * Extends GridLayoutManager so that on tablets the column count adapts to the attached
 * RecyclerView's width. It tries counts from the current span upward and picks the one whose
 * column width is closest to a fixed share of the screen width. The recomputation runs on attach,
 * or on the first global layout if the view has no width yet. setSpanCount is overridden to
 * remember the latest count, which becomes the base for the next computation.
 */
package com.fenbenex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Mirrors the value last passed to setSpanCount, and is used as the starting count and divisor
   * in computeSpanCount.
   */
  protected int spanCount;

  /**
   * Held weakly and cleared on detach, so this manager does not keep a detached view reachable.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * A one-shot listener: it unregisters itself before recomputing, so the span is adjusted once
   * per registration.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      layoutManager.setSpanCount(computeSpanCount(spanCount));
    }
  }

  /**
   * On phones, with no attached view, or before layout, it returns the given count unchanged.
   */
  protected final int computeSpanCount(int spanCount) {
    final RecyclerView recyclerView;
    if ((recyclerView = recyclerRef.get()) == null) {
      return spanCount;
    }
    // A width of 0 means the view has not been laid out yet, so the count is computed again once
    // layout finishes.
    if (recyclerView.getWidth() == 0) {
      ViewTreeObserver observer = recyclerView.getViewTreeObserver();
      observer.addOnGlobalLayoutListener(
          new SpanCountUpdater(recyclerView));
      return spanCount;
    }
    final Context context = recyclerView.getContext();
    if (ScreenUtils.isTablet(context)) {
      int width = recyclerView.getWidth();
      int screenWidth = ScreenUtils.getScreenWidth(context);
      // For example, a screen width of 1200 with 3 spans gives a target of 400. A view width of
      // 1600 gives 533 for 3 columns and 400 for 4, a delta of 0. Five columns gives 320, whose
      // delta of 80 is rising, so the result is 4.
      int targetColumnWidth = screenWidth / spanCount;
      int lastMinDelta = Integer.MAX_VALUE;
      int lastDelta = Integer.MAX_VALUE;
      int bestNumColumns = spanCount;
      // Pick the column count whose column width comes closest to the target width,
      // stopping as soon as the difference starts to grow again
      for (int i = 0; i < 9; i++) {
        int numColumns = spanCount + i;
        int delta = Math.abs((width / numColumns) - targetColumnWidth);
        if (delta < lastMinDelta) {
          bestNumColumns = numColumns;
          lastMinDelta = delta;
        }
        else if (delta > lastDelta) {
          return bestNumColumns;
        }
        lastDelta = delta;
      }
      return bestNumColumns;
    }
    else {
      return spanCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerRef = new WeakReference<>(recyclerView);
    setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Updated on every call, including the ones from computeSpanCount, so the next computation
    // starts from the adjusted count.
    this.spanCount = spanCount;
  }
}
