/*
 * Binder interface with a single call that reports a phone state change across processes. The
 * receiving side subclasses Stub, which unpacks incoming transactions into onPhoneStateChanged.
 * asInterface gives callers either the local Stub directly or a Proxy that marshals the arguments,
 * and Default is a no-op implementation.
 */
package com.tormetia.leader.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILeaderServiceInterface extends IInterface {
    String DESCRIPTOR = "com.tormetia.leader.common.ILeaderServiceInterface";

    public static abstract class Stub extends Binder implements ILeaderServiceInterface {
        static final int TRANSACTION_onPhoneStateChanged = 1;

        /**
         * Caller-side object for a remote binder. It writes the interface token and then the
         * arguments in the order onTransact reads them.
         */
        private static class Proxy implements ILeaderServiceInterface {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onPhoneStateChanged(int subscriptionId, int state, String phoneNumber) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(subscriptionId);
                    _data.writeInt(state);
                    _data.writeString(phoneNumber);
                    // Flag 0 makes this a blocking call. readException rethrows any exception the
                    // remote side wrote into the reply.
                    this.mRemote.transact(Stub.TRANSACTION_onPhoneStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILeaderServiceInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local interface is found only when the binder is a Stub in this process, and in
            // that case calls skip parceling entirely.
            if (localInterface == null || !(localInterface instanceof ILeaderServiceInterface)) {
                return new Proxy(iBinder);
            }
            return (ILeaderServiceInterface) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Rejects the call with an exception if the caller's token does not match
                // DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case TRANSACTION_onPhoneStateChanged:
                    // Arguments are read in the same int, int, string order that the Proxy wrote
                    // them, so changing one side requires changing the other.
                    onPhoneStateChanged(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    class Default implements ILeaderServiceInterface {
        public IBinder asBinder() {
            return null;
        }

        public void onPhoneStateChanged(int subscriptionId, int state, String phoneNumber) throws RemoteException {
        }
    }

    void onPhoneStateChanged(int subscriptionId, int state, String phoneNumber) throws RemoteException;
}
