// Stand-in for the wallet app's service interface (the wallet's AIDL can't be had here), in the
// Java form that AIDL gives: only checkServiceEligibility.
package com.vodafone.mwallet.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWalletRemoteService extends IInterface {

    Bundle checkServiceEligibility(String serviceId) throws RemoteException;

    abstract class Stub extends Binder implements IWalletRemoteService {
        private static final String DESCRIPTOR = "com.vodafone.mwallet.api.IWalletRemoteService";
        static final int TRANSACTION_checkServiceEligibility = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWalletRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWalletRemoteService) {
                return (IWalletRemoteService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_checkServiceEligibility) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle result = checkServiceEligibility(data.readString());
            reply.writeNoException();
            // The reply holds the Bundle as written by writeBundle. AIDL-generated code instead
            // writes a 1 or 0 presence flag and then writeToParcel. Proxy reads this class's own
            // form, so both ends of a call must use this class.
            reply.writeBundle(result);
            return true;
        }

        private static class Proxy implements IWalletRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle checkServiceEligibility(String serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceId);
                    remote.transact(TRANSACTION_checkServiceEligibility, data, reply, 0);
                    reply.readException();
                    return reply.readBundle(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
