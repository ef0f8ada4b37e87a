/*
 * Runnable that hands one stored Failure to an InstrumentationResultPrinter through one of two
 * static calls chosen by kind, so the report runs on whichever thread executes it.
 */
package unnamed;

import androidx.test.internal.runner.listener.InstrumentationResultPrinter;

import org.junit.runner.notification.Failure;

public final class PrinterFailureRunnable implements Runnable {
   public final InstrumentationResultPrinter resultPrinter;
   public final Failure failure;
   // Selects which printer callback this instance runs.
   public final int kind;

   public PrinterFailureRunnable(InstrumentationResultPrinter resultPrinter, Failure failure, int kind) {
      this.kind = kind;
      this.resultPrinter = resultPrinter;
      this.failure = failure;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            InstrumentationResultPrinter.a(this.resultPrinter, this.failure);
            // Returning here keeps kind 0 from also running the default call for the same failure.
            return;
         default:
            InstrumentationResultPrinter.b(this.resultPrinter, this.failure);
      }
   }
}
