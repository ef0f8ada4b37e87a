/*
 * Stateless Runnable that calls TestMainDispatcherFactory.b() each time it runs.
 */
package unnamed;

import kotlinx.coroutines.test.internal.TestMainDispatcherFactory;

public final class TestDispatcherResetRunnable implements Runnable {
   @Override
   public final void run() {
      TestMainDispatcherFactory.b();
   }
}
