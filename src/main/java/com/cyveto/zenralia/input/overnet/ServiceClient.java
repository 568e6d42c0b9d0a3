/*
 * startClient stores the activity and callback in static fields before binding, because
 * onServiceConnected later reads _activity to build the listener URI. Once the service connects,
 * the shared static listener is registered, and each state change or event packet it receives is
 * forwarded to _dataCallback while that field is non-null. stopClient unregisters, unbinds and
 * clears both fields, so callbacks that arrive afterwards are dropped.
 */
package com.cyveto.zenralia.input.overnet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cyveto.zenralia.input.controller.IMjControllerListener;
import com.cyveto.zenralia.input.controller.IMjControllerService;
import com.cyveto.zenralia.input.controller.MjControllerEvent;

import org.json.JSONObject;

/**
 * Binds to the controller service in package "com.cyveto.mj" and passes controller state and
 * event packets to the data callback. The state is static, so only one client is active at a time.
 */
public class ServiceClient extends DataClient {

    final static String TAG = "ServiceClient";
    static Activity _activity = null;
    static IDataClient _dataCallback = null;

    @Override
    boolean startClient(IDataClient dataCallback, Activity activity) {
        super.startClient(dataCallback);
        _activity = activity;
        _dataCallback = dataCallback;

        bindService(_activity);
        return true;
    }

    @Override
    boolean stopClient() {

        if (_activity != null) {
            unbindService(_activity);
        }
        _dataCallback = null;
        _activity = null;
        // Always returns false, even after a successful unbind.
        return false;
    }

    /**
     * Set from the binder on connect and cleared on disconnect; unbindService uses it to decide
     * whether to unregister the listener first.
     */
    private static IMjControllerService mService = null;

    private static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; no rebind is attempted here.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IMjControllerService.Stub.asInterface(service);
            try {
                JSONObject params = new JSONObject();
                String uri = "mjsdk://" + _activity.getPackageName();
                mService.registerListener(0, uri, listener);
                Log.i(TAG, "onServiceConnected!!!");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    private static void bindService(Activity activity) {
        Log.i(TAG, "bindService!!!");
        Intent intent = new Intent();
        final String PACKAGE_NAME = "com.cyveto.mj";
        final String MJ_CONTROLLER_SERVICE_ACTION = "com.google.vr.vrcore.controller.BIND_MJSDK";
        intent.setAction(MJ_CONTROLLER_SERVICE_ACTION);
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra("isZenraliaSdk", true);
        // bindService returns false when no service in that package handles the action; only a
        // warning is logged and no retry follows.
        if (!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "ServiceApp 'com.cyveto.mj' not found!");
        }
    }

    private static void unbindService(Activity activity) {
        // Skipped when the service never connected or has already disconnected.
        if (mService != null) {
            try {
                mService.unregisterListener(ServiceClient.class.getName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException, so any
            // failure here is caught and logged.
            activity.unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static final IMjControllerListener.Stub listener = new IMjControllerListener.Stub() {

        @Override
        public int getApiVersion() throws RemoteException {
            return 0;
        }

        @Override
        public void onControllerStateChanged(int connectionState, int state) throws RemoteException {
            Log.i(TAG, "onControllerStateChanged get data!!!");
            // Binder calls can still arrive after stopClient has cleared the callback, so each
            // forward checks for null first.
            if (_dataCallback != null) {
                _dataCallback.onControllerStateChanged(connectionState, state);
            }
        }

        @Override
        public void onControllerEventPacket(MjControllerEvent packet) throws RemoteException {
            if (_dataCallback != null) {
                _dataCallback.onControllerEventPacket(packet);
            }
        }

        @Override
        public void onControllerRecentered() throws RemoteException {

        }
    };
}
