/*
 * Connects an app to the system fingerprint service "com.ralmetro.FingerprintService" and relays
 * its events to local callbacks. Construction looks up the service binder and the caller's op
 * package name, which every service call sends along. The service reports back through a binder
 * stub that turns each event into a Message. A Handler on the main looper then delivers it:
 * heart-beat data goes to the single HbdCallback, and test command payloads are parsed by
 * PayloadParser and passed to every ListenerCallback in listeners. If the binder cannot be found,
 * service stays null and the start and stop calls only log.
 */
package com.ralmetro.fingerprint.service;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import parser.PayloadParser;

public class RalmetroFingerprintManager {

    // log
    private static final String TAG = "RalmetroFingerprintManager";
    // context
    private Context context = null;
    // handler
    private Handler handler = null;
    // service interface
    private IRalmetroFingerprintInterface service = null;
    // callback list
    private ArrayList<ListenerCallback> listeners = new ArrayList<ListenerCallback>();
    // callback to forward
    private HbdCallback hbdCallback = null;
    // pkgName
    private String opPackageName = null;

    public interface ListenerCallback {
        // Receives a parsed test command result
        void onEvent(int id, HashMap<Integer, Object> event);
    }

    public interface HbdCallback {
        // Receives heart beat data forwarded from the fingerprint service
        void onHbdData(int cmd, int event, final int[] hbmArray);
    }


    /**
     * The handler is created before binding so that any event the service posts through the stub
     * already has a target. The op package name is resolved before any service call that sends it.
     */
    public RalmetroFingerprintManager(Context context) {
        this.context = context;
        this.handler = new MessageHandler(context);
        this.opPackageName = resolveOpPackageName();
        bindService();
    }

    /**
     * The callback is stored locally in every case, but the stub is handed to the service only if
     * binding succeeded; with no service, no heart-beat data will arrive.
     */
    public void registerHbdCallback(HbdCallback callback) {
        Log.d(TAG, "registerHbdCallback");
        this.hbdCallback = callback;
        if (this.service != null) {
            try {
                this.service.initCallback(this.callback, this.opPackageName);
            } catch (RemoteException e) {
                Log.e(TAG, "registerHbdCallback failed com.ralmetro.FingerprintService", e);
            }
        }
    }

    public void startHbd() {
        Log.d(TAG, "startHbd");
        if (this.service == null) {
            Log.e(TAG, "startHbd null interface com.ralmetro.FingerprintService");
            return;
        }
        try {
            this.service.startHbd(this.opPackageName);
        } catch (RemoteException e) {
            Log.e(TAG, "startHbd failed com.ralmetro.FingerprintService", e);
        }
    }

    public void stopHbd() {
        Log.d(TAG, "stopHbd");
        if (this.service == null) {
            Log.e(TAG, "stopHbd null interface com.ralmetro.FingerprintService");
            return;
        }
        // A RemoteException here is dropped without logging, unlike in startHbd.
        try {
            this.service.stopHbd(this.opPackageName);
        } catch (RemoteException e) {
        }
    }

    /**
     * Only the local reference is cleared and the argument is not checked; later heart-beat
     * messages still reach the handler, which drops them because hbdCallback is null.
     */
    public void unregisterHbdCallback(HbdCallback hbdCallback) {
        Log.d(TAG, "unregisterHbdCallback");
        this.hbdCallback = null;
    }

    // Context.getOpPackageName is hidden, so it is called by reflection
    private String resolveOpPackageName() {
        String opPackageName = null;
        if (this.context == null) {
            return opPackageName;
        }
        // Any reflection failure is swallowed and null is returned, so service calls may receive a
        // null package name.
        try {
            Method m = this.context.getClass().getMethod("getOpPackageName", new Class[0]);
            m.setAccessible(true);
            opPackageName = (String) m.invoke(this.context, new Object[0]);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalArgumentException e) {
        }
        return opPackageName;
    }

    // Looks up the Ralmetro service through the hidden ServiceManager
    private void bindService() {
        IBinder serviceBinder = null;
        // Each reflection failure leaves serviceBinder null, which the check below turns into an
        // error log and a null service.
        try {
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Log.d(TAG, "success to get ServiceManager");
            Method method = clazz.getMethod("getService", new Class[]{String.class});
            Log.d(TAG, "success to get method:" + method.getName());
            serviceBinder = (IBinder) method.invoke(null, new Object[]{"com.ralmetro.FingerprintService"});
            Log.d(TAG, "success to getService: com.ralmetro.FingerprintService");
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalArgumentException e) {
        }

        if (serviceBinder != null) {
            this.service = IRalmetroFingerprintInterface.Stub.asInterface(serviceBinder);
        } else {
            Log.e(TAG, "failed to getService: com.ralmetro.FingerprintService");
        }
    }

    /**
     * Bound to the context's main looper, so both callback types run on the main thread rather
     * than on the binder thread that received the event.
     */
    private class MessageHandler extends Handler {
        private MessageHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // -1000 marks heart-beat messages built by the stub: arg1 holds cmd, arg2 holds event
            // and obj holds the int array.
            if (message.what == -1000) {
                if (RalmetroFingerprintManager.this.hbdCallback != null) {
                    RalmetroFingerprintManager.this.hbdCallback.onHbdData(message.arg1, message.arg2, (int[]) message.obj);
                }
                return;
            }

            // Every other message has the service's notifyType as what and the raw byte payload as
            // obj; it is parsed once, and the same map is passed to each listener.
            HashMap<Integer, Object> map = PayloadParser.parse((byte[]) message.obj);
            for (RalmetroFingerprintManager.ListenerCallback callback : RalmetroFingerprintManager.this.listeners) {
                callback.onEvent(message.what, map);
            }
        }
    }

    /**
     * Binder calls arrive on binder threads, so these methods only package their arguments into
     * messages for the handler.
     */
    private IRalmetroFingerprintCallback.Stub callback = new IRalmetroFingerprintCallback.Stub() {
        @Override
        public void onTestCmd(int notifyType, byte[] event) {
            Log.d(TAG, "onTestCmd");
            RalmetroFingerprintManager.this.handler.obtainMessage(notifyType, event).sendToTarget();
        }

        @Override
        public void onHbdData(int cmd, int event, int[] unblankTime) {
            Log.d(TAG, "onHbdData");
            // Obtaining the message from this handler makes sendToTarget deliver it to
            // MessageHandler.
            Message msg = RalmetroFingerprintManager.this.handler.obtainMessage(-1000);
            msg.arg1 = cmd;
            msg.arg2 = event;
            msg.obj = unblankTime;
            msg.sendToTarget();
        }
    };
}
