/*
 * Checks the push path from end to end. It covers GCM and push registration on start, the dialog
 * for each registration failure, admin pushes run on the card, ordinary pushes that become
 * notifications, and token refresh. Pushes are injected by calling
 * MyGCMListenerService.onMessageReceived directly with a Bundle. The end code of each proxy
 * session is collected from the PROXY_SESSION_FINISHED_INTENT local broadcast into finishCodes.
 * The Agent singleton and the SIM1 session from SEConnectionManager are shared by the app and the
 * test, so a lock the test takes makes the app's proxy sessions find the card busy.
 */
package es.alnotro.android.paybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.secureElementLayer.manager.SEConnectionManager;
import com.calnelio.tsm.secureElementLayer.manager.SESession;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppHarness {
    /**
     * The context of an admin push, which the app hands to the Agent; a push with no context takes
     * the notification path instead, as the last tests show.
     */
    static final String TSM_CONTEXT = "{\"sender\":\"GemaltoTSM\",\"target\":\"ProvisioningLibrary\"}";
    /**
     * End code of each proxy session in the order the broadcasts arrive; an entry is -1 when the
     * broadcast has no code extra.
     */
    final List<Integer> finishCodes = new ArrayList<>();

    /**
     * Must be called before the push whose sessions are to be counted, because a receiver only
     * sees broadcasts sent after it registers.
     */
    void recordProxySessions() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finishCodes.add(intent.getIntExtra("code", -1));
            }
        }, new IntentFilter(Constants.PROXY_SESSION_FINISHED_INTENT));
    }

    /**
     * Builds the Bundle the listener reads and calls onMessageReceived on a freshly created
     * service, synchronously on the test thread; a null argument leaves that key null in the
     * bundle.
     */
    void push(String context, String payload, String title, String message) {
        Bundle data = new Bundle();
        data.putString("context", context);
        data.putString("payload", payload);
        data.putString("title", title);
        data.putString("message", message);
        Robolectric.buildService(MyGCMListenerService.class).create().get().onMessageReceived("TSM", data);
    }

    @Test
    public void firstStartRegistersAndLaterStartsOfTheSameSimGoHomeDirectly() throws Exception {
        startHome();
        assertEquals(1, registrations);
        String token = prefs().getString("gcmToken", null);
        assertNotNull(token);
        assertEquals(token, jsHub().GetGCMToken());
        assertEquals(ICCID, prefs().getString("ICCID", null));
        assertEquals("https://tphub.example:8443?v=0.3.4&vc=10&iccid=" + ICCID + "&msisdn=", url());
        controller.pause().stop().destroy();

        // SEHolder's initialized flag outlives the activity; clearing it makes the next start go
        // through secure element setup again instead of reusing the first start's state.
        setStatic(SEHolder.class, "initialized", false);
        startHome();
        // The stored ICCID matches the card, so the second start goes straight home and the
        // registration count stays at 1.
        assertEquals(1, registrations);
        controller.pause().stop().destroy();

        String otherIccid = "89340112345678905555";
        Path otherCard = Files.createTempFile("card", ".txt");
        // Copies the card file with every occurrence of the old ICCID replaced, then points
        // paybus.card at the copy, so that the card and the SIM serial both report the new ICCID.
        Files.write(otherCard, new String(Files.readAllBytes(Paths.get(CARD)), "UTF-8").replace(ICCID, otherIccid).getBytes("UTF-8"));
        System.setProperty("paybus.card", otherCard.toString());
        setSimSerial(otherIccid);
        setStatic(SEHolder.class, "initialized", false);
        startHome();
        // A changed ICCID forces a second registration, and the stored ICCID follows the new card.
        assertEquals(2, registrations);
        assertEquals(otherIccid, prefs().getString("ICCID", null));
    }

    @Test
    public void noTokenShowsTheRegistrationDialogWhoseRetryRegistersAgain() {
        startHome();
        // A REGISTRATION_COMPLETE broadcast with no gcmToken extra is handled as a failed GCM
        // registration, which opens GCMError; its retry button registers once more, raising the
        // count from 1 to 2.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.REGISTRATION_COMPLETE_INTENT));
        DialogFragment error = awaitDialog("GCMError");
        assertEquals("Reintentar", text(error, R.id.errorDismissButton));
        click(error, R.id.errorDismissButton);
        await("registration", () -> registrations == 2);
    }

    @Test
    public void aRefusedProxyRegistrationShowsTheProxyAgentDialog() {
        startHome();
        // An empty token, unlike a missing one, reaches Agent.registerForPush, which returns false
        // for an empty token; that refusal leads to the ProxyAgentError dialog, whose button
        // finishes the activity.
        Intent noToken = new Intent(Constants.REGISTRATION_COMPLETE_INTENT).putExtra("gcmToken", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(noToken);
        DialogFragment error = awaitDialog("ProxyAgentError");
        assertTrue(text(error, R.id.errorText).contains("Error registering proxy agent"));
        click(error, R.id.errorDismissButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aProxyRegistrationErrorShowsItsCodeAndRetryRegistersWithTheProxyAgain() throws Exception {
        startHome();
        // Clearing the preferences drops the stored gcmToken, so a non-null token later can only
        // come from the proxy registration that the retry triggers.
        prefs().edit().clear().commit();
        // Swaps the Agent's private notification callback by reflection for one that reports every
        // end code as 7. The asynchronous registration started by the refresh broadcast therefore
        // ends in error, and the dialog must show code 7.
        Field notificationField = Agent.class.getDeclaredField("notification");
        notificationField.setAccessible(true);
        Field instanceField = Agent.class.getDeclaredField("instance");
        instanceField.setAccessible(true);
        Agent agent = (Agent) instanceField.get(null);
        com.calnelio.tsm.agentlibrary.notification.Notification proxy =
                (com.calnelio.tsm.agentlibrary.notification.Notification) notificationField.get(agent);
        notificationField.set(agent, (com.calnelio.tsm.agentlibrary.notification.Notification) code -> proxy.notifyEnd(7));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Constants.TOKEN_REFRESH_INTENT));
        DialogFragment error = awaitDialog("ProxyAgentRegister");
        assertTrue(text(error, R.id.errorText).endsWith("Código: 7"));
        assertNull(prefs().getString("gcmToken", null));

        // The real callback is put back before the retry, so the next registration reports END_OK
        // and the token gets stored.
        notificationField.set(agent, proxy);
        click(error, R.id.errorDismissButton);
        await("proxy registration", () -> prefs().getString("gcmToken", null) != null);
        assertEquals(2, registrations);
    }

    @Test
    public void adminPushRunsOnTheCardAndBusyCardsAreRetriedAtMostNineTimes() throws Exception {
        startHome();
        recordProxySessions();
        // Two commands separated by ';'. Each response must end in the bytes 0x90 0x00, as
        // Agent.runSession checks, for the session to end with code 0.
        push(TSM_CONTEXT, "00A4040009A00000015143525300;80F001000C4F0AA0000004765041590201", null, null);
        await("proxy session", () -> finishCodes.size() == 1);
        assertEquals(Integer.valueOf(0), finishCodes.get(0));
        assertFalse(activity.provisioningProxyRunning);
        SESession check = SEConnectionManager.getInstance().getSESession("SIM1");
        check.exchangeData(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x09, (byte) 0xA0, 0, 0, 0x01, 0x51, 0x43, 0x52, 0x53, 0x00});
        // the Bono Bus applet is the last in GET STATUS: its contactless state byte is now 0
        byte[] status = check.exchangeData(new byte[] {(byte) 0x80, (byte) 0xF2, 0x40, 0x00, 0x02, 0x4F, 0x00});
        assertEquals(0, status[status.length - 3]);

        finishCodes.clear();
        // While the test holds the session lock, acquireLock fails in each proxy session, and that
        // session ends with END_SE_BUSY, code 2.
        check.acquireLock();
        push(TSM_CONTEXT, "00A4040009A00000015143525300", null, null);
        // One push gives ten busy sessions: the first try plus nine retries by the activity, after
        // which provProxyRetries is back at 0.
        await("ten busy sessions", () -> finishCodes.size() == 10);
        assertEquals(0, activity.provProxyRetries);
        // Two more idle passes add no eleventh session, which shows the retries stop after nine.
        idle();
        idle();
        assertEquals(10, finishCodes.size());
        assertTrue(finishCodes.stream().allMatch(c -> c == 2));
        check.releaseLock();
    }

    @Test
    public void readsWaitWhileAnAdminSessionRunsAndABusyProxyEndsTheSecondPush() throws Exception {
        startHome();
        bridge(() -> { jsHub().ActivateOID(SOID, SMAID); return null; });
        recordProxySessions();
        StringBuilder commands = new StringBuilder("00A4040009A00000015143525300");
        // One leading command plus 3000 repeats, 3001 in all, keep the first session on the card
        // long enough for the second push and the read to arrive while it runs.
        for (int i = 0; i < 3000; i++) {
            commands.append(";80F001010C4F0AA0000004765041590201");
        }
        push(TSM_CONTEXT, commands.toString(), null, null);
        push(TSM_CONTEXT, "00A4040009A00000015143525300", null, null);
        // Both pushes were handed over on the test thread; the first session still runs here, so
        // Agent.notifyIncomingMessage returns false for the second, because sessionRunning is set.
        assertTrue(activity.provisioningProxyRunning);
        long started = System.currentTimeMillis();
        // the second push ends at once; the reads wait for the first to finish
        assertEquals("04A1B2C3D4E5F6", bridge(() -> jsHub().GetUID()));
        assertTrue(System.currentTimeMillis() - started >= 1000);
        assertEquals(Integer.valueOf(-1), finishCodes.get(0));
        assertEquals(Integer.valueOf(0), finishCodes.get(1));
    }

    @Test
    public void otherPushesNotifyAndOpenTheAppWhichCancelsTheNotification() {
        startHome();
        // A push without context is shown as a notification, and the app runs refreshInfo() in the
        // page inside try/catch, so a page without that function raises no script error.
        push(null, null, "Saldo", "Recarga completada");
        idle();
        assertEquals("javascript: try { refreshInfo(); } catch (ex) { }", url());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Saldo", shadowOf(notification).getContentTitle().toString());
        assertEquals("Recarga completada", shadowOf(notification).getContentText().toString());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Delivering the notification's saved intent to the running activity removes all
        // notifications.
        controller.newIntent(open);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void tokenRefreshClearsTheTokenAndTheRunningAppRegistersAgain() {
        startHome();
        // startCommand runs the token-refresh listener, which clears the stored token at once; the
        // running app then registers again, raising the count to 2 and storing a new token.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertNull(prefs().getString("gcmToken", null));
        await("registration", () -> registrations == 2 && prefs().getString("gcmToken", null) != null);
    }
}
