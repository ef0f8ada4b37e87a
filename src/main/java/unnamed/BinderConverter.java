/*
 * Converts a raw IBinder into one of four AIDL service interfaces, picking the Stub by the type
 * code given at construction.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

import androidx.test.internal.events.client.TestEventServiceConnectionBase;
import androidx.test.orchestrator.callback.OrchestratorCallback;
import androidx.test.services.events.discovery.ITestDiscoveryEvent;
import androidx.test.services.events.platform.ITestPlatformEvent;
import androidx.test.services.events.run.ITestRunEvent;

public final class BinderConverter implements TestEventServiceConnectionBase.ServiceFromBinder {
        public final int type;

        public BinderConverter(int type) {
            this.type = type;
        }

        @Override // androidx.test.internal.events.client.TestEventServiceConnectionBase.ServiceFromBinder
        public final IInterface asInterface(IBinder iBinder) {
            // Code 0 gives the orchestrator callback, 1 the discovery-event interface and 2 the
            // platform-event interface; every other code, negatives included, gives the run-event
            // interface.
            switch (this.type) {
                case 0:
                    return OrchestratorCallback.Stub.asInterface(iBinder);
                case 1:
                    return ITestDiscoveryEvent.Stub.asInterface(iBinder);
                case 2:
                    return ITestPlatformEvent.Stub.asInterface(iBinder);
                default:
                    return ITestRunEvent.Stub.asInterface(iBinder);
            }
        }
    }
