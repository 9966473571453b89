/*
 * Receives GCM push messages. A message whose context JSON names the expected sender and target
 * starts a secure element admin session through startAdminSession. Any other message is shown as a
 * notification that opens MainActivity, after NOTIFICATION_SHOWN is broadcast locally.
 * startAdminSession initializes SEHolder and, once the element is ready, broadcasts
 * PROXY_SESSION_STARTED and hands over the push message. If the proxy library is busy it
 * broadcasts PROXY_SESSION_FINISHED.
 */
package es.alnotro.android.paybus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.calnelio.tsm.agentlibrary.pushmessage.PushMessage;
import com.calnelio.tsm.agentlibrary.pushmessage.PushMessageFactory;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import org.json.JSONObject;

public class MyGCMListenerService extends GcmListenerService {

    private static final String TAG = "MyGCMListenerService";

    /**
     * A static counter that gives each notification its own ID; it starts again at 0 when the
     * process restarts.
     */
    private static int _notificationId = 0;
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A key absent from the bundle yields null, which the logs show and checkContext treats as
        // not a session message.
        String message = data.getString("message");
        String title = data.getString("title");
        String context = data.getString("context");
        String payload = data.getString("payload");

        Log.d(TAG, "Push message received From: " + from);
        Log.d(TAG, "Title: " + title);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "Context: " + context);
        Log.d(TAG, "Payload: " + payload);

        if (checkContext(context)) {
            startAdminSession(getApplicationContext(), payload, context);
        } else {
            int notificationId = _notificationId;
            _notificationId++;

            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("notificationId", notificationId);
            // The notification ID doubles as the request code, so FLAG_UPDATE_CURRENT does not
            // overwrite the extras of an earlier pending notification.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, notificationId,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(notifyPendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The local broadcast is sent before the notification is posted.
            Intent notificationShown = new Intent(Constants.NOTIFICATION_SHOWN_INTENT);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notificationShown);

            notificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Returns true only when both "sender" and "target" exactly match the expected strings. Null
     * context, malformed JSON or a missing key (getString throws) all give false.
     */
    private boolean checkContext(String pushMessageContext) {
        boolean ret = false;

        if (pushMessageContext != null) {
            try {
                JSONObject jsonObject = new JSONObject(pushMessageContext);
                if (jsonObject.getString("sender").equals("GemaltoTSM")
                        && jsonObject.getString("target").equals("ProvisioningLibrary")) {
                    ret = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "checkContext error", e);
            }
        }

        return ret;
    }


    /**
     * Builds the PushMessage up front; SEHolder calls one of the listener methods after
     * Initialize.
     */
    public static void startAdminSession(Context applicationContext, String payload, String context) {
        PushMessage pushMessage = PushMessageFactory.createPushMessage(payload, context);

        SEHolder.SEHolderListener listener = new SEHolder.SEHolderListener() {

			@Override
			public void secureElementReady() {
                Log.d(TAG, "Secure Element initialized");
                Intent proxySessionStarted = new Intent(Constants.PROXY_SESSION_STARTED_INTENT);
                proxySessionStarted.putExtra("payload", payload);
                proxySessionStarted.putExtra("context", context);

                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(proxySessionStarted);

                // When the library refuses the message, PROXY_SESSION_FINISHED is broadcast so
                // receivers of the start broadcast see the session end.
                if (!SEHolder.NotifyIncomingMessage(pushMessage)) {
                    Log.e(TAG, "startAdminSession Error: Proxy agent library is busy");
                    Intent proxySessionFinished = new Intent(Constants.PROXY_SESSION_FINISHED_INTENT);
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(proxySessionFinished);
                }
			}

			// Neither failure callback sends a session broadcast; both only log.
			@Override
			public void secureElementNotFound() {
				Log.e(TAG, "startAdminSession Error: Secure Element Not Found");
			}

			@Override
			public void addConnectionError(SEException e) {
				Log.e(TAG, "startAdminSession Error: Add Connection Error");
			}

		};

        try {
            // An SEException thrown by Initialize is logged, and no listener callback follows from
            // this method.
            SEHolder.Initialize(applicationContext, listener);
        } catch (SEException e) {
        	Log.e(TAG, "startAdminSession Error:" + e.toString());
        }
    }
}
