/*
 * Defines a one-method Binder callback that carries an int state across processes. Stub is the
 * receiving side: it attaches itself under the descriptor and unpacks incoming transactions into
 * onCallback. Proxy is the sending side: it writes the int into a Parcel and transacts it on a
 * remote IBinder. asInterface picks between them, returning the local object when the binder lives
 * in this process and a new Proxy otherwise.
 */
package com.pelrilia.androidipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TestDataCallback extends IInterface {

    void onCallback(int state) throws RemoteException;

    public static abstract class Stub extends Binder implements TestDataCallback {
        private static final String DESCRIPTOR = "com.pelrilia.androidipc.aidl.TestDataCallback";
        /**
         * Proxy.onCallback and Stub.onTransact must agree on this code; any other code falls
         * through to the Binder default handling.
         */
        private static final int TRANSACTION_onCallback = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static TestDataCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface gives a non-null result only for a binder attached in this
                // process, so a same-process caller gets its own Stub back and calls it directly
                // with no parceling.
                return iIn != null && iIn instanceof TestDataCallback ? (TestDataCallback) iIn : new Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCallback:
                    // Checks the interface token that Proxy wrote first; it must be consumed
                    // before readInt so the read position lines up with the int.
                    data.enforceInterface(DESCRIPTOR);
                    onCallback(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements TestDataCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public final void onCallback(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(state);
                    this.remote.transact(Stub.TRANSACTION_onCallback, data, reply, 0);
                    // Rethrows here any exception the remote side reported in the reply; the
                    // finally block recycles both parcels even when transact or readException
                    // throws.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
