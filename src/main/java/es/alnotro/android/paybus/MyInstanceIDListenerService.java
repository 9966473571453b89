/*
 * Reacts to an instance ID token refresh by clearing the stored "gcmToken" preference and sending
 * a local broadcast, so receivers in the app can obtain and register a new token.
 */
package es.alnotro.android.paybus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "MyInstanceIDLS";
    @Override
    public void onTokenRefresh() {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, MODE_PRIVATE) ;
        SharedPreferences.Editor editor = prefs.edit();
        // Storing null removes the key, so later reads of "gcmToken" fall back to their default
        // until a new token is saved.
        editor.putString("gcmToken", null);
        editor.apply();

        Log.e(TAG, "onTokenRefresh");

        Intent tokenRefresh = new Intent(Constants.TOKEN_REFRESH_INTENT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(tokenRefresh);

    }
}
