/*
 * Shared flags, preference name and local broadcast action strings. MyGCMListenerService sends the
 * notification and proxy session actions through LocalBroadcastManager.
 */
package es.alnotro.android.paybus;

public class Constants {
    public final static boolean SimulatorMode = false;
    public final static String WalletPackageName = "com.vodafone.mwallet";

    public static String PrefsName = "com.alnotro.es.android.paybus";

    // Intent id for push notification
    public static final String PROXY_SESSION_STARTED_INTENT = "PROXY_SESSION_STARTED";
    public static final String PROXY_SESSION_FINISHED_INTENT = "PROXY_SESSION_FINISHED";
    public static final String NOTIFICATION_SHOWN_INTENT = "NOTIFICATION_SHOWN";
    public static final String REGISTRATION_COMPLETE_INTENT = "REGISTRATION_COMPLETE";
    public static final String TOKEN_REFRESH_INTENT = "TOKEN_REFRESH";
}
