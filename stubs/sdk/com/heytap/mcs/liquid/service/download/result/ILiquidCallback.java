// Stand-in for the phone vendor's (HeyTap) AIDL callback interface (not served): only the binder plumbing the app uses.
package com.heytap.mcs.liquid.service.download.result;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ILiquidCallback extends IInterface {

    /** The local side of the callback; asInterface wraps a binder received from elsewhere. */
    abstract class Stub extends Binder implements ILiquidCallback {
        private static final String DESCRIPTOR = "com.heytap.mcs.liquid.service.download.result.ILiquidCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILiquidCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILiquidCallback) {
                return (ILiquidCallback) local;
            }
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
