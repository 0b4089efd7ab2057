// Stand-in for the vendor's AIDL callback of the fingerprint system service: test-command results
// (a TLV payload) and heart-beat detection data (rate, status, beat data).
package com.ralmetro.fingerprint.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRalmetroFingerprintCallback extends IInterface {
    void onTestCmd(int notifyType, byte[] event) throws RemoteException;

    void onHbdData(int cmd, int event, int[] data) throws RemoteException;

    abstract class Stub extends Binder implements IRalmetroFingerprintCallback {
        static final String DESCRIPTOR = "com.ralmetro.fingerprint.service.IRalmetroFingerprintCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
