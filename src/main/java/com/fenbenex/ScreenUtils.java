package com.fenbenex;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout choices: the size class and the width in pixels.
 */
public final class ScreenUtils {

  private ScreenUtils() {
  }

  /** Whether the screen is in the large size class or wider. */
  public static boolean isTablet(Context context) {
    int size = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
