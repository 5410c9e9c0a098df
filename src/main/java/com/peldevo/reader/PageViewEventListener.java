/*
 * Receives page-view events: edge visibility with glow state for each side, pan offset and scale
 * changes, and single taps left unhandled.
 */
package com.peldevo.reader;

import android.view.MotionEvent;

public interface PageViewEventListener {

  void onPageLeftEdgeVisible(boolean isGlowing);

  void onPageRightEdgeVisible(boolean isGlowing);

  void onPageTopEdgeVisible(boolean isGlowing);

  void onPageBottomEdgeVisible(boolean isGlowing);

  void onPanChanged(float panx, float pany);

  void onScaleChanged(float newScale);

  boolean onUnhandledSingleTap(MotionEvent e);

}
