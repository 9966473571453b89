/*
 * Holds the server, provisioning proxy and test endpoint URLs and the push sender ID used
 * elsewhere in the app; Environment is left null.
 */
package es.alnotro.android.paybus;

public class AppEnv {
    public final static String Environment = null;

    public final static String ApplicationURL = "https://ws.service.example:8443";

    public final static String ProvisioningProxyURL = "https://tsmhub-client.tsm.gemalto.com:8445/Tsm/Handset/GCMServlet";

    public final static String ApplicationURLSimulator = "https://testing.service.example:3002";

    public final static String GCMAuthorizedEntity = "YOUR_GCM_SENDER_ID";
}
