/*
 * Turns a long press into either a long touch or a long drag and reports each stage to a listener.
 * The host starts a gesture by calling onLongPressTriggered, which records the press point and
 * enters LONG_TOUCH, and then feeds every MotionEvent to onTouchEvent. A move more than
 * MOVEMENT_TOLERANCE from the press point upgrades the gesture to LONG_DRAG, after which each move
 * is reported as drag movement. Lifting the finger reports completion of whichever kind is active
 * and resets to NONE; a cancel resets without any callback.
 */
package com.peldevo.reader;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.peldevo.reader.jni.RMLog;

public class LongTouchDetector {

  private static final String TAG = "DL Reader [LongTouchDetector]";

  /**
   * Distance, in the event's pixel coordinates, that a long touch may move before it becomes a
   * drag.
   */
  public static final int MOVEMENT_TOLERANCE = 10;

  private LongTouchType type;
  private PointF downLocation;
  private OnLongTouchListener listener;

  public interface OnLongTouchListener {
    public boolean onLongTouchStarted (MotionEvent e);
    public boolean onLongTouchCompleted (MotionEvent e);
    public boolean onLongDragMoved (MotionEvent e);
    public boolean onLongDragCompleted (MotionEvent e);
  }

  public LongTouchDetector(Context ctx, OnLongTouchListener ln) {
    listener = ln;
    type = LongTouchType.NONE;
  }

  public boolean onLongPressTriggered(MotionEvent e) {
    type = LongTouchType.LONG_TOUCH;
    downLocation = new PointF(e.getX(), e.getY());
    return listener.onLongTouchStarted(e);
  }

  public boolean onTouchEvent(MotionEvent e) {

    boolean result = false;

    int actionMasked = e.getActionMasked();

    switch (actionMasked) {

      case MotionEvent.ACTION_DOWN:
        // Down is ignored; a gesture starts only through onLongPressTriggered.
        break;
      case MotionEvent.ACTION_UP: {
        switch (type) {
          case LONG_TOUCH:
            RMLog.d(TAG, "Long touch event detected!");
            type = LongTouchType.NONE;
            if (listener != null) {
              result = listener.onLongTouchCompleted(e);
            }
            break;

          case LONG_DRAG:
            RMLog.d(TAG, "Long drag completed event detected!");
            type = LongTouchType.NONE;
            if (listener != null) {
              result = listener.onLongDragCompleted(e);
            }
            break;

          default:
            break;
        }
        break;
      }
      case MotionEvent.ACTION_CANCEL: {
        type = LongTouchType.NONE;
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        switch (type) {
          case NONE:
            break;
          case LONG_DRAG:
            RMLog.d(TAG, "Long drag movement event detected!");
            if (listener != null) {
              result = listener.onLongDragMoved(e);
            }
            break;
          case LONG_TOUCH:
            PointF lastLocation = new PointF(e.getX(), e.getY());
            PointF delta = new PointF(lastLocation.x - downLocation.x, lastLocation.y - downLocation.y);
            // The test is strictly greater: a move of (6, 8) is exactly 10 and stays a touch,
            // while (9, 8), about 12.04, starts the drag.
            if (delta.length() > MOVEMENT_TOLERANCE) {
              type = LongTouchType.LONG_DRAG;
              RMLog.d(TAG, "Long drag movement event detected!");
              if (listener != null) {
                result = listener.onLongDragMoved(e);
              }
            }
            break;
          default:
            break;
        }
      }
    }

    return result;
  }

  private enum LongTouchType {
    NONE, LONG_TOUCH, LONG_DRAG

  }
}
