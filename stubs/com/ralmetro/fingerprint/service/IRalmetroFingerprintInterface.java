// Stand-in for the vendor's AIDL interface of the fingerprint system service
// "com.ralmetro.FingerprintService" (heart-beat detection, HBD). In-process only: asInterface finds
// the local service behind the binder; this stand-in has no cross-process proxy.
package com.ralmetro.fingerprint.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRalmetroFingerprintInterface extends IInterface {
    void initCallback(IRalmetroFingerprintCallback callback, String opPackageName) throws RemoteException;

    void startHbd(String opPackageName) throws RemoteException;

    void stopHbd(String opPackageName) throws RemoteException;

    abstract class Stub extends Binder implements IRalmetroFingerprintInterface {
        static final String DESCRIPTOR = "com.ralmetro.fingerprint.service.IRalmetroFingerprintInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRalmetroFingerprintInterface asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRalmetroFingerprintInterface ? (IRalmetroFingerprintInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
