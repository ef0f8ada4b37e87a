/*
 * Maps an integer type code to one of several factory behaviours, so that one final class can
 * serve as both the service-loader factory and the test-event connection factory. The code is
 * fixed at construction and read only by create(), which returns either the result of a
 * zero-argument library call or a new FileTestStorage; create(listener) ignores the code. The
 * static helpers each build a message by plain concatenation and then throw, which keeps the throw
 * out of the caller's own body.
 */
package unnamed;

import androidx.test.core.app.ActivityScenario;
import androidx.test.espresso.base.BaseLayerModule;
import androidx.test.internal.events.client.TestEventClientArgs;
import androidx.test.internal.events.client.TestEventClientConnectListener;
import androidx.test.internal.events.client.TestEventServiceConnection;
import androidx.test.internal.platform.ServiceLoaderWrapper;
import androidx.test.internal.platform.util.TestOutputEmitter;
import androidx.test.orchestrator.callback.OrchestratorV1Connection;
import androidx.test.platform.io.FileTestStorage;

public final class ServiceFactory implements ServiceLoaderWrapper.Factory, TestEventClientArgs.ConnectionFactory {
    /**
     * Set once in the constructor with no range check, so any int is accepted and unmatched values
     * reach the default branch of create().
     */
    public final int type;

    public ServiceFactory(int i) {
        this.type = i;
    }

    public static void throwMissingInstrumentationArg(Object o) {
        throw new IllegalStateException("missing instrumentation arg: " + o);
    }

    /**
     * The parts are joined with no separator in the order s, i, o, so s "size ", i 3 and o "px"
     * give "size 3px".
     */
    public static void throwIllegalStateWithInt(Object o, int i, String s) {
        String message = new StringBuilder(s).append(i).append(o).toString();
        throw new IllegalStateException(message);
    }

    public static void throwNullPointer(String s) {
        throw new NullPointerException(s);
    }

    public static void throwIllegalArgumentWithFloat(String s, float f, Object o) {
        String message = new StringBuilder(s).append(f).append(o).toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentWithFloats(String s, float f, Object o, float f1) {
        String message = new StringBuilder(s).append(f).append(o).append(f1).toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentWithLong(String s, long l, Object o) {
        String message = new StringBuilder(s).append(l).append(o).toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentWithValue(String s, Object o) {
        String message = new StringBuilder(s).append(o).toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalStateWithValues(String s, Object o, Object o1) {
        String message = new StringBuilder(s).append(o).append(o1).toString();
        throw new IllegalStateException(message);
    }

    public static void throwIllegalArgument(String s) {
        throw new IllegalArgumentException(s);
    }

    /**
     * Unlike the other helpers, this one puts " actual=" between the two values, so s "expected=",
     * o 1 and o1 2 give "expected=1 actual=2".
     */
    public static void throwUnexpectedActual(String s, Object o, Object o1) {
        String message = new StringBuilder(s).append(o).append(" actual=").append(o1).toString();
        throw new IllegalStateException(message);
    }

    public static void throwUnsupportedOperation(String s) {
        throw new UnsupportedOperationException(s);
    }

    public static void throwIllegalState(String s) {
        throw new IllegalStateException(s);
    }

    @Override // androidx.test.internal.platform.ServiceLoaderWrapper.Factory
    public final Object create() {
        // The default label sits among the cases but still catches only codes that have no case of
        // their own, such as 2, 4 to 10, 12 and any negative value.
        switch (this.type) {
            case 0:
                return ActivityScenario.c();
            case 1:
                return ActivityScenario.a();
            default:
                return TestOutputEmitter.a();
            case 3:
                return BaseLayerModule.a();
            case 11:
                return new FileTestStorage();
        }
    }

    /**
     * Always builds a new OrchestratorV1Connection around the listener, whatever the type code.
     */
    @Override // androidx.test.internal.events.client.TestEventClientArgs.ConnectionFactory
    public final TestEventServiceConnection create(TestEventClientConnectListener listener) {
        return new OrchestratorV1Connection(listener);
    }
}
