/*
 * LogUtil.Supplier that stores a constructor argument array and builds a log string from it on
 * each get call.
 */
package unnamed;

import androidx.test.espresso.remote.ConstructorInvocation;
import androidx.test.internal.util.LogUtil;

public final class ConstructorLogSupplier implements LogUtil.Supplier {
   /**
    * The array is held by reference, so changes made to it after construction appear in later
    * messages.
    */
   public final Object[] initargs;
   // Selects which log message this instance builds.
   public final int kind;

   public ConstructorLogSupplier(Object[] initargs, int kind) {
      this.kind = kind;
      this.initargs = initargs;
   }

   @Override
   public final String get() {
      String result;
      // Kinds 0 and 1 select b and a; every other kind uses c.
      switch (this.kind) {
         case 0:
            result = ConstructorInvocation.b(this.initargs);
            break;
         case 1:
            result = ConstructorInvocation.a(this.initargs);
            break;
         default:
            result = ConstructorInvocation.c(this.initargs);
      }

      return result;
   }
}
