/*
 * Keeps a single secure element connection and its provisioning proxy agent in static fields
 * shared by the whole app. Initialize takes the single semaphore permit and asks the connection
 * manager for services. The answer comes later through notifyServiceReady, which either reports
 * that no element was found or calls selectSE to connect to the SIM and create the agent. The
 * permit is released only when that asynchronous work finishes, so a second Initialize waits until
 * the first one is done. GetSession, RegisterProxyAgent and NotifyIncomingMessage depend on fields
 * that are set by a successful initialization.
 */
package es.alnotro.android.paybus;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calnelio.tsm.agentlibrary.notification.Notification;
import com.calnelio.tsm.agentlibrary.notification.UserInfo;
import com.calnelio.tsm.agentlibrary.notification.UserNotification;
import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.agentlibrary.proxy.Configuration;
import com.calnelio.tsm.agentlibrary.proxy.ServiceParameters;
import com.calnelio.tsm.agentlibrary.pushmessage.PushMessage;
import com.calnelio.tsm.secureElementLayer.manager.SEConnectionManager;
import com.calnelio.tsm.secureElementLayer.manager.SESession;
import com.calnelio.tsm.secureElementLayer.protocol.ISEServiceListener;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import java.util.concurrent.Semaphore;

public class SEHolder {
    static final String TAG = "SEHolder";
    private static SEConnectionManager seConnManager;
    private static Context context;
    private static String selectedReader;
    private static Agent proxyAgent;
    /**
     * One permit makes initializations run one at a time. It is released from the service callback
     * and not by the caller, which a Semaphore allows but a lock would not.
     */
    private static Semaphore initMutex = new Semaphore(1);
    /**
     * This is set only after selectSE creates the agent. After that, Initialize skips the request
     * and reports ready at once.
     */
    private static boolean initialized = false;
    private static ProxyRegistrationListener proxyRegistrationListener = null;

    public interface SEHolderListener {
        void secureElementReady();
        void secureElementNotFound();
        void addConnectionError(SEException e);
    }

    public interface ProxyRegistrationListener {
        void proxyRegistrationDone();
        void proxyRegistrationError(int code);
    }

    /**
     * Code 0 means success, and any other code is passed on as an error. The listener is cleared
     * after one call, so each registration is reported once. The broadcast is sent even when no
     * listener is set, and it uses the context stored by Initialize.
     */
    private static Notification proxyNotification = new Notification() {

        @Override
        public void notifyEnd(int code) {
            Log.i(TAG, "ProvisioningProxy Notification notifyEnd: " + code);
            if ( proxyRegistrationListener != null ) {
                if ( code == 0 ) {
                    proxyRegistrationListener.proxyRegistrationDone();
                } else {
                    proxyRegistrationListener.proxyRegistrationError(code);
                }
                proxyRegistrationListener = null;
            }
            Intent proxySessionFinished = new Intent(Constants.PROXY_SESSION_FINISHED_INTENT);
            proxySessionFinished.putExtra("code", code);
            LocalBroadcastManager.getInstance(context).sendBroadcast(proxySessionFinished);
        }
    };

    /**
     * Progress and user information are only logged.
     */
    private static UserNotification proxyUserNotification = new UserNotification() {

        @Override
        public void notifyProgress(int progress) {
            Log.i(TAG, "ProvisioningProxy Notification notifyProgress: " + progress);
        }

        @Override
        public void notifyUserInfo(UserInfo info) {
            Log.i(TAG, "ProvisioningProxy Notification notifyUserInfo. Title: " + info.getTitle() + " - Text: " + info.getText());
        }
    };

    /**
     * The method is synchronized, so a caller blocked in acquire also holds the class lock. This
     * method returns before the secure element is ready. The result reaches the listener later
     * from notifyServiceReady.
     */
    public static synchronized void Initialize(Context appContext, SEHolderListener listener) throws SEException {

        while ( true ) {
            try {
                // An interrupt is logged and the wait starts again, so the method never returns
                // without holding the permit.
                initMutex.acquire();
                break;
            } catch(InterruptedException e) {
                Log.e(TAG, "Interrupted on SE initialize wait");
            }
        }

        if ( !initialized ) {
            context = appContext;
            ISEServiceListener serviceListener = new ISEServiceListener() {

                @Override
                public void notifyServiceReady(int[] serviceIds) {
                    // An empty service list ends initialization here, so the permit is released on
                    // this path.
                    if ( serviceIds.length == 0 ) {
                        listener.secureElementNotFound();
                        initMutex.release();
                    } else {
                        Log.i(TAG, "Notify Service Ready: " + serviceIds.length);
                        // Only the SIM is ever chosen, whatever the number of services.
                        selectSE(0, listener);
                    }
                }
            };
            try {
                seConnManager = SEConnectionManager.getInstance();
                seConnManager.requestService(context, serviceListener);
            } catch (SEException e) {
                // If the request fails, no callback will release the permit, so it is released
                // here before the exception is passed to the caller.
                initMutex.release();
                throw e;
            }
        } else {
            // This path does not use the callback, so the permit is released directly.
            listener.secureElementReady();
            initMutex.release();
        }
    }

    public static SESession GetSession() {
        // selectedReader is set by selectSE, so this lookup expects initialization to have
        // completed.
        return seConnManager.getSESession(selectedReader);
    }

    /**
     * Returns whether registerForPush accepted the request. The actual outcome is reported later
     * to the listener.
     */
    public static boolean RegisterProxyAgent(String gcmToken, ProxyRegistrationListener listener) {

        ServiceParameters serviceParam = new ServiceParameters();
        serviceParam.setUrl(AppEnv.ProvisioningProxyURL);

        boolean result = false;
        // The listener is kept only if the push registration call is accepted. Its result arrives
        // later through proxyNotification.notifyEnd, which may come before registerForPush
        // returns, so the listener is set first.
        proxyRegistrationListener = listener;
        if ( !proxyAgent.registerForPush(serviceParam, gcmToken) ) {
            proxyRegistrationListener = null;
        } else {
            result = true;
            Log.i(TAG, "Provisioning proxy successfully registering for Push");
        }
        return result;
    }

    public static boolean NotifyIncomingMessage(PushMessage message) {
        return proxyAgent.notifyIncomingMessage(message);
    }

    // *****************
    // PRIVATE FUNCTIONS
    // *****************

    // option 0 selects the SIM, option 1 the embedded secure element
    private static void selectSE(int option, SEHolderListener listener) {
        String simSerial;
        SEConfiguration config = new SEConfiguration();
        switch (option) {
            default:
                Log.e(TAG, "Unknown SE TYPE");
                return;
            case 0:
                Log.d(TAG, "-----------Add SIM----------");
                config.setType(SEConfiguration.SE_TYPE_SIM);
                break;
            case 1:
                Log.d(TAG, "-----------Add ESE---------");
                config.setType(SEConfiguration.SE_TYPE_ESE);
                break;
        }
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        simSerial = manager.getSimSerialNumber();
        // Requires a SIM serial of at least 19 characters. No SIM, or a shorter serial, is a
        // connection error, and the permit is returned as on every other way out.
        if (simSerial == null || simSerial.length() < 19) {
            listener.addConnectionError(null);
            initMutex.release();
            return;
        }
        // Only the first 19 characters are used as the unique ID, so a 20-character serial loses
        // its last character.
        config.setUniqueID(simSerial.substring(0, 19));
        try {
            selectedReader = seConnManager.addSEConnection(config);
        } catch (SEException exception) {
            listener.addConnectionError(exception);
            initMutex.release();
            return;
        }
        Log.d(TAG, "Secure Element connected. Reader name: " + selectedReader);
        // A null reader name counts as a connection error. In that case initialized stays false,
        // so a later Initialize tries again.
        if (selectedReader != null) {

            Configuration configuration = new Configuration();
            configuration.setApplicationContext(context);
            configuration.setSEReaderName(selectedReader);
            proxyAgent = Agent.getInstance(configuration, proxyNotification, proxyUserNotification);
            // The flag is set before the listener is told, so any Initialize call made from
            // secureElementReady takes the already-initialized path.
            initialized = true;
            listener.secureElementReady();
        } else {
            listener.addConnectionError(null);
        }

        initMutex.release();
    }

}
