/*
 * Static helpers that wrap platform calls. One lets an ActivityOptions start activities from the
 * background through a pending intent. The other two build MotionEvents with the full-argument
 * obtain overload, fixing every field the caller does not pass.
 */
package unnamed;

import android.app.ActivityOptions;
import android.view.InputDevice;
import android.view.MotionEvent;

public abstract class MotionEventHelpers {
   /**
    * The setter returns the same options object, so callers can chain it.
    */
   public static ActivityOptions allowBackgroundActivityStart(ActivityOptions activityOptions) {
      return activityOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
   }

   // The last argument is the gesture classification.
   public static MotionEvent obtainPointerMotionEvent(
      long downTime,
      long eventTime,
      int action,
      int pointerCount,
      MotionEvent.PointerProperties[] pointerProperties,
      MotionEvent.PointerCoords[] pointerCoords,
      int metaState
   ) {
      // Fixed fields in order: button state 0, x and y precision 1.0, device 0, edge flags 0,
      // display 0 and flags 0.
      return MotionEvent.obtain(downTime, eventTime, action, pointerCount, pointerProperties, pointerCoords, metaState, 0, 1.0F, 1.0F, 0, 0, InputDevice.SOURCE_MOUSE, 0, 0, MotionEvent.CLASSIFICATION_PINCH);
   }

   public static MotionEvent obtainCancelMotionEvent(
      long downTime,
      long eventTime,
      int action,
      MotionEvent.PointerProperties[] pointerProperties,
      MotionEvent.PointerCoords[] pointerCoords,
      int metaState
   ) {
      // Pointer count is fixed at 1, so both arrays need at least one entry.
      return MotionEvent.obtain(downTime, eventTime, action, 1, pointerProperties, pointerCoords, metaState, 0, 1.0F, 1.0F, 0, 0, InputDevice.SOURCE_MOUSE, 0, 0, MotionEvent.CLASSIFICATION_TWO_FINGER_SWIPE);
   }
}
