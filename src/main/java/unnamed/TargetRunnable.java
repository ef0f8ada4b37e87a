/*
 * Runs one of two actions on a stored target object, chosen by the type code.
 */
package unnamed;

import androidx.test.espresso.Espresso;

import com.brivetia.singbox.reliability.PhoneProtocolInstrumentationTest;

import java.util.concurrent.CountDownLatch;

public final class TargetRunnable implements Runnable {
    public final int type;
    public final Object target;

    public TargetRunnable(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Code 0 needs the target to be a CountDownLatch, and every other code needs the
        // instrumentation test instance; a mismatch throws ClassCastException.
        switch (this.type) {
            case 0:
                Espresso.a((CountDownLatch) this.target);
                return;
            default:
                PhoneProtocolInstrumentationTest.dumpThreadStacks$lambda$7((PhoneProtocolInstrumentationTest) this.target);
                return;
        }
    }
}
