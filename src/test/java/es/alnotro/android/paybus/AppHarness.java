/*
 * Base class for the app's Robolectric tests. setUpDevice resets the static state of SEHolder and
 * LocalBroadcastManager so every test starts as a fresh process would. It then grants phone-state
 * permission, installs the Play services package, sets the SIM serial, and binds the wallet
 * component to a service that answers from walletServices. Tests start MainActivity through start
 * or startHome, advance the app with idle and await, call the JavaScript bridge through bridge(),
 * and read dialogs and the WebView's last URL.
 */
package es.alnotro.android.paybus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.skcc.wallet.framework.service.WalletRemoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * The device the app starts on, with the stand-ins of stubs/ in place: a SIM and its card image,
 * Play services installed and the wallet's service bindable. Started services run as the system
 * would run them, and the main looper is turned while a test waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Read from the system property once, when the class loads, and written back before each test,
     * so a test that changes the property does not affect the next one.
     */
    static final String CARD = System.getProperty("paybus.card");
    /**
     * The SIM serial the device reports; the app's home address is built from it.
     */
    static final String ICCID = "89340112345678901234";
    static final String SMAID = "A0000004765041590101";
    static final String SOID = "F0010203040506070809";
    static final ComponentName WALLET = new ComponentName("com.vodafone.mwallet",
            "com.skcc.wallet.framework.service.WalletRemoteService");

    Application app;
    ShadowApplication device;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The answers the bound wallet service gives, filled by tests with Bundles from walletAnswer.
     */
    final Map<String, Bundle> walletServices = new HashMap<>();
    /**
     * Counts the RegistrationIntentService starts that idle has run.
     */
    int registrations;

    @Before
    public void setUpDevice() throws Exception {
        System.setProperty("paybus.card", CARD);
        // SEHolder is put back to uninitialized, with a new one-permit semaphore, and
        // LocalBroadcastManager's singleton is dropped, so a new instance is created and receivers
        // from an earlier test's activity get no broadcasts.
        setStatic(SEHolder.class, "initialized", false);
        setStatic(SEHolder.class, "initMutex", new Semaphore(1));
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        device = shadowOf(app);
        device.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        setSimSerial(ICCID);
        device.setComponentNameAndServiceForBindService(WALLET, new WalletRemoteService(walletServices));
    }

    /**
     * Destroys an activity the test left running; tests that never started one leave controller
     * null, and an activity that already finished is not destroyed twice.
     */
    @After
    public void tearDownActivity() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Works only on static fields, since the value is set with a null target; private fields are
     * opened through setAccessible.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    void setSimSerial(String serial) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through its start-up lifecycle, and idle then runs the work
        // it queued and the services it started.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app, accepts the license when it is asked and waits for the hub home page. */
    MainActivity startHome() {
        start(null);
        // The license dialog appears only while the license has not been accepted; the first
        // loaded URL marks the home page.
        if (dialog("Main") != null) {
            click(dialog("Main"), R.id.licenseAcceptButton);
        }
        await("home page", () -> url() != null);
        return activity;
    }

    /** Runs the main looper, 100 ms of its clock, and the services started meanwhile. */
    void idle() {
        // Moves the main looper's clock 100 ms ahead, then empties the started-service queue. Only
        // RegistrationIntentService is run, on the test thread, and every other started service is
        // discarded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent service;
        while ((service = device.getNextStartedService()) != null) {
            if (RegistrationIntentService.class.getName().equals(service.getComponent().getClassName())) {
                registrations++;
                Robolectric.buildService(RegistrationIntentService.class, service).create().get().onHandleIntent(service);
            }
        }
    }

    void await(String what, BooleanSupplier condition) {
        // Up to 300 rounds of idle plus a 10 ms sleep, which is at least 3 s of real time and 30 s
        // of looper time, before a final check that fails with the waited-for name.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Calls the bridge from a thread of its own, as the page's JavaScript does. */
    <T> T bridge(Callable<T> call) throws Exception {
        // The call runs on its own thread while this thread keeps turning the main looper, so
        // bridge methods that wait for work on the UI thread can finish. One more idle runs what
        // they posted, and get() rethrows a failure wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "JavaBridge").start();
        await("bridge call", task::isDone);
        idle();
        return task.get();
    }

    JavaScriptInterface jsHub() {
        return (JavaScriptInterface) shadowOf(activity.wv).getJavascriptInterface("JSHub");
    }

    String url() {
        // The last URL the WebView loaded, including javascript: URLs sent to the page.
        return shadowOf(activity.wv).getLastLoadedUrl();
    }

    DialogFragment dialog(String tag) {
        // Idles first, so fragments whose commit is still queued are found.
        idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    DialogFragment awaitDialog(String tag) {
        await("dialog " + tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return dialog(tag);
    }

    static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    void click(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * Builds the Bundle the wallet service returns: a result code, an eligibility result, a
     * non-eligibility reason and an MSISDN.
     */
    static Bundle walletAnswer(int resultCode, String eligibility, int reason, String msisdn) {
        Bundle b = new Bundle();
        b.putInt("resultCode", resultCode);
        b.putString("eligibilityResult", eligibility);
        b.putInt("nonEligibleReason", reason);
        b.putString("msisdn", msisdn);
        return b;
    }
}
