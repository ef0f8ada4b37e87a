/*
 * Callable with no state whose call returns whatever Espresso.c() returns.
 */
package unnamed;

import androidx.test.espresso.Espresso;

import java.util.concurrent.Callable;

public final class EspressoIdleCallable implements Callable {
   @Override
   public final Object call() {
      return Espresso.c();
   }
}
