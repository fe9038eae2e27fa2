// Stand-in for the game-box app's AIDL interface com.m4399.gamecenter.service.aidl.ISdkTaskCallback
// (the callback the app calls with its udid): the app's AIDL is served by no registry; this is the
// AIDL-shaped Java the code implements. The app is bound only when it is installed.
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkTaskCallback extends IInterface {

    void onGetUdId(String udid) throws RemoteException;

    /**
     * Unlike the Stub that the AIDL tool generates, this one has no asInterface or Proxy, so code
     * here can only receive this callback and cannot call it.
     */
    abstract class Stub extends Binder implements ISdkTaskCallback {
        private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ISdkTaskCallback";
        static final int TRANSACTION_onGetUdId = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onGetUdId:
                    data.enforceInterface(DESCRIPTOR);
                    onGetUdId(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
