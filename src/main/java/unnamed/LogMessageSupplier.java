/*
 * LogUtil.Supplier that builds a log message from one stored string on each get call rather than
 * at construction.
 */
package unnamed;

import androidx.test.internal.util.LogUtil;

public final class LogMessageSupplier implements LogUtil.Supplier {
   public final String message;
   // Selects which log message this instance builds.
   public final int kind;

   public LogMessageSupplier(String message, int kind) {
      this.kind = kind;
      this.message = message;
   }

   @Override
   public final String get() {
      String result;
      // Kind 0 uses LogUtil.b and any other kind uses LogUtil.a.
      switch (this.kind) {
         case 0:
            result = LogUtil.b(this.message);
            break;
         default:
            result = LogUtil.a(this.message);
      }

      return result;
   }
}
