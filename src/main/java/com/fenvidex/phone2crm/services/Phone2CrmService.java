/*
 * Keeps two watchers alive in the background. onCreate publishes the running service through a
 * static field. It registers a call-log content observer, and every change it sees broadcasts a
 * refresh request to the call history. It also starts a call-state listener that starts or updates
 * FindNumberService while a call with a number rings, and stops it when the line goes idle.
 * onStartCommand registers the observer again only if clearCallObserver removed it, and onDestroy
 * unregisters both watchers and clears the static field, so getInstance gives null before onCreate
 * and after onDestroy.
 */
package com.fenvidex.phone2crm.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenvidex.phone2crm.fragments.CallHistoryFragment;
import com.fenvidex.phone2crm.tools.Log;

/**
 * The app's background service. Its call observer tells the call history to refresh when the call
 * log changes, and its phone-state listener shows the caller info window while a call rings.
 */
public class Phone2CrmService extends Service {
    private static final String LOG_TAG = "Phone2CrmService";
    private static Phone2CrmService instance;
    private ContentObserver callObserver;
    private PhoneStateListener phoneStateListener;

    public static Phone2CrmService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerCallObserver();
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                Log.d(LOG_TAG, "onCallStateChanged " + state, 3);
                // A ringing call with an empty number starts nothing, and states other than
                // ringing and idle, such as off-hook, leave FindNumberService as it is.
                if (state == TelephonyManager.CALL_STATE_RINGING && !TextUtils.isEmpty(phoneNumber)) {
                    FindNumberService.startServiceOrUpdate(Phone2CrmService.this, phoneNumber);
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    FindNumberService.stopService(Phone2CrmService.this);
                }
            }
        };
        // A failure to listen, such as a missing permission, is only logged, so the service still
        // runs with the call-log observer alone.
        try {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "listen call state E: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (callObserver == null)
            registerCallObserver();
        // START_STICKY asks the system to recreate the service after killing it; the intent may
        // then be null, which this method never reads.
        return START_STICKY;
    }

    private void registerCallObserver() {
        // The main-looper handler runs onChange on the main thread, and notifyForDescendants true
        // makes changes under any single call's URI fire as well.
        callObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Log.he(LOG_TAG, "call log changed");
                sendBroadcast(new Intent(CallHistoryFragment.BROADCAST_ACTION_NEED_REFRESH));
            }
        };
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callObserver);
    }

    public boolean isCallObserverLive() {
        return callObserver != null;
    }

    public void clearCallObserver() {
        if (callObserver != null) {
            getContentResolver().unregisterContentObserver(callObserver);
            callObserver = null;
        }
    }

    public static void stopAndRestart(Context context) {
        context.stopService(new Intent(context, Phone2CrmService.class));
        context.startService(new Intent(context, Phone2CrmService.class));
    }

    @Override
    public void onDestroy() {
        clearCallObserver();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
