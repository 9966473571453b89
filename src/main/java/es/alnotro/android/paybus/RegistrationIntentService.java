/*
 * Runs on IntentService's worker thread, so the blocking getToken call stays off the main thread.
 * The result intent is created before the try block, so the local broadcast is sent whether or not
 * a token came back. Any exception is logged and leaves the extra out. Only receivers registered
 * with LocalBroadcastManager in this process receive the broadcast.
 */
package es.alnotro.android.paybus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Asks InstanceID for a push token and reports it with REGISTRATION_COMPLETE, whose "gcmToken"
 * extra is missing when no token could be had.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete = new Intent(Constants.REGISTRATION_COMPLETE_INTENT);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(AppEnv.GCMAuthorizedEntity,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.i(TAG, "GCM Registration Token: " + token);
            registrationComplete.putExtra("gcmToken", token);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get GCM token", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
