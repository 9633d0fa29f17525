/*
 * Checks how ColumnGridLayoutManager adjusts its requested column count to the RecyclerView's
 * width. On a large, landscape, mdpi screen 1200 dp wide, where one dp is one pixel, a view no
 * wider than the screen keeps the requested 3 columns, and a wider view gets more. On a
 * normal-size screen the requested count stays whatever the width. The count is settled only once
 * layout has given the view its width.
 */
package com.fenbenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  /**
   * Robolectric qualifiers for a large landscape screen, 1200 by 800 dp at mdpi, so pixel widths
   * equal dp widths.
   */
  private static final String TABLET = "w1200dp-h800dp-large-land-mdpi";

  /** A RecyclerView of the given width in an activity's window, laid out once. */
  private RecyclerView laidOutView(int width) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    FrameLayout frame = new FrameLayout(activity);
    frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 100));
    activity.setContentView(frame);
    // Idling the main looper runs the pending layout pass, so the view has its width when it is
    // returned.
    shadowOf(Looper.getMainLooper()).idle();
    return recyclerView;
  }

  private int spanCountAfterAttach(int viewWidth) {
    RecyclerView recyclerView = laidOutView(viewWidth);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
    recyclerView.setLayoutManager(manager);
    return manager.getSpanCount();
  }

  @Test
  @Config(qualifiers = TABLET)
  public void tabletKeepsCountForViewNoWiderThanScreen() {
    // Widths of 900 and 1200 pixels are no wider than the 1200 dp screen, so the count stays 3.
    assertEquals(3, spanCountAfterAttach(900));
    assertEquals(3, spanCountAfterAttach(1200));
  }

  @Test
  @Config(qualifiers = TABLET)
  public void tabletAddsColumnsForViewWiderThanScreen() {
    // A view 1800 pixels wide is 1.5 times the screen width, and the count grows from 3 to 5.
    assertEquals(5, spanCountAfterAttach(1800));
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-normal-land-mdpi")
  public void phoneKeepsRequestedCount() {
    assertEquals(3, spanCountAfterAttach(1800));
  }

  @Test
  @Config(qualifiers = TABLET)
  public void countIsComputedOnceLayoutSetsTheWidth() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
    recyclerView.setLayoutManager(manager);
    FrameLayout frame = new FrameLayout(activity);
    frame.addView(recyclerView, new FrameLayout.LayoutParams(1800, 100));
    activity.setContentView(frame);
    // Before the main looper runs there has been no layout pass and no width, so the requested 3
    // is still in place.
    assertEquals(3, manager.getSpanCount());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(5, manager.getSpanCount());
  }
}
