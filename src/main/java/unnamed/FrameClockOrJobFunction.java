/*
 * One Function1 class with two bodies: the constructor's kind picks a frame-clock call that takes
 * a Long or a TestScopeImpl call that takes a Job.
 */
package unnamed;

import androidx.compose.ui.test.TestMonotonicFrameClock;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.test.TestScopeImpl;

public final class FrameClockOrJobFunction implements Function1 {
   // Selects which body this instance runs.
   public final int kind;

   public FrameClockOrJobFunction(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object arg) {
      // Kind 0 casts the argument to Long and any other kind casts it to Job, so a mismatched
      // argument throws ClassCastException.
      switch (this.kind) {
         case 0:
            return TestMonotonicFrameClock.b((Long)arg);
         default:
            return TestScopeImpl.b((Job)arg);
      }
   }
}
