/*
 * Hosts the hub web page in a WebView and lets it work with the phone's secure element, push
 * registration and an external wallet service. Startup runs onResume, the Play Services check,
 * license acceptance, secure element start, then push token and provisioning proxy registration
 * (skipped when a stored token matches the current ICCID), and ends in goToHome, which loads the
 * hub with version, ICCID, MSISDN and any service id from the launching intent. Card reads and
 * activation go through acquireSELock and releaseSELock, which share one session, the selected-AID
 * flag and a per-sector cache with the proxy session state kept up to date by local broadcasts.
 * Dialogs raised while the activity is stopped are deferred through runWhenResumed, and each error
 * dialog's tag decides what dismissing it does.
 */
package es.alnotro.android.paybus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calnelio.tsm.secureElementLayer.manager.SESession;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.vodafone.mwallet.api.IWalletRemoteService;

import java.util.HashMap;

public class MainActivity extends Activity implements ErrorDialog.ErrorDialogListener, LicenseDialog.LicenseDialogListener {
    /**
     * Also used as the fragment tag of the license dialog.
     */
    static final String TAG = "Main";
    /**
     * Hub origin: loads matching its scheme, host and port stay inside the WebView, and goToHome
     * appends its query to it.
     */
    private static final String TP_HUB_URL = "https://tphub.example:8443";

    /**
     * Set once secureElementReady fires and null until then; startSecureElement takes null as the
     * sign that initialisation is still needed, and acquireSELock and releaseSELock use it without
     * a null check.
     */
    private SESession session = null;
    /**
     * Push token, read from preferences on secure element start or taken from the registration
     * broadcast; it is stored together with the ICCID only after proxy registration succeeds.
     */
    private String gcmToken = null;

    /**
     * True while the service manager AID from activeSMAID is known to be selected in the session;
     * cleared by activateOID, by any override AID and when a provisioning proxy session finishes,
     * so the next acquireSELock sends the select again.
     */
    boolean aidSelectDone = false;
    /**
     * Set by the proxy started broadcast and cleared by the finished broadcast; while true,
     * acquireSELock treats every attempt as a lock failure.
     */
    boolean provisioningProxyRunning = false;
    /**
     * Payload and context of the last proxy session, kept so a session that finishes with code 2
     * can be restarted with the same data.
     */
    String lastProxyPayload = null;
    String lastProxyContext = null;
    /**
     * Restart budget for failed proxy sessions, reset to 10 when a session finishes any other way.
     * Starting from 10, nine failures in a row are restarted and the tenth is not.
     */
    int provProxyRetries = 10;

    /**
     * Object id and service manager AID chosen by activateOID; readBlock and acquireSELock fall
     * back to them when no override is given.
     */
    private byte[] activeSOID;
    private byte[] activeSMAID;
    WebView wv;
    TelephonyManager telephonyManager;
    /**
     * Maps a sector number to 48 bytes of sector data; filled only by reads of the active object
     * id and emptied only by clearBlockCache.
     */
    private HashMap<Integer, byte[]> blockCache = new HashMap<>();
    /**
     * Set when the intent came with one of the wallet launch actions; exitApplication then
     * finishes without asking.
     */
    private boolean launchedFromWallet = false;
    /**
     * Tracks onStart and onStop so runWhenResumed knows whether a dialog can be shown now.
     */
    private boolean isStopped;
    /**
     * Service ids from the launching intent; goToHome adds them to the hub URL and onPageFinished
     * clears them, so only the first page load after the intent carries them.
     */
    private String pendingDeploySID = null;
    private String pendingStartSID = null;

    /**
     * Remote wallet interface, non-null between onServiceConnected and onServiceDisconnected.
     */
    private IWalletRemoteService wallet = null;
    private ServiceConnection mWalletConnection = null;
    /**
     * Result of the last bindService call; decides whether onDestroy and a new eligibility binding
     * call unbindService.
     */
    private boolean isBound = false;
    /**
     * Created at most once per activity instance, so repeated onResume calls don't stack license
     * dialogs.
     */
    LicenseDialog licenseDialog;

    /**
     * Single shared progress dialog, created or relabelled by startProgressDialog and dismissed by
     * closeProgressDialogRunnable.
     */
    ProgressDialog progressDialog;
    /**
     * Only the last runnable deferred by runWhenResumed is kept; a later one replaces an earlier
     * one.
     */
    private Runnable pendingRunnable;
    /**
     * Delays dismissal so that a startProgressDialog soon after finishProgressDialog can cancel it
     * and keep the same dialog on screen.
     */
    Handler delayedCloseHandler = new Handler();
    /**
     * Clears the field as well as dismissing, so the next startProgressDialog creates a new dialog
     * instead of relabelling a dismissed one.
     */
    Runnable closeProgressDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    };

    /**
     * Sets up the WebView with JavaScript, DOM storage and the JSHub bridge, installs the
     * navigation and error handling client and registers for the local broadcasts handled by
     * localBroadcastReceiver. The hub page is not loaded here; goToHome does that at the end of
     * the startup path begun in onResume.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().setHomeButtonEnabled(true);

        Log.d(TAG, "onCreate");

        // Runs before the WebView setup so the launch flag and pending service ids are in place
        // for the first goToHome.
        resolveIntent(getIntent());

        wv = findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wv.getSettings().setUseWideViewPort(true);
        // Page scripts reach this activity under the name JSHub; the home button and menu handlers
        // also fall back to it by that name.
        wv.addJavascriptInterface(new JavaScriptInterface(this, wv), "JSHub");
        wv.setWebChromeClient(new WebChromeClient());

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "Override URL: " + url);
                // Hub pages and bundled asset pages stay in the WebView; any other URL goes to
                // whichever app handles ACTION_VIEW and is not loaded here.
                if (isHubUrl(url)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to open URL: " + url);
                }
                // Returning true even when no app was found means the link is dropped rather than
                // loaded in the WebView.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page load shows the loading dialog; onPageFinished schedules its
                // dismissal.
                startProgressDialog(R.string.loading);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                finishProgressDialog();
                // Clearing here is what limits the sid or deploy parameter to one load of the hub
                // page.
                pendingDeploySID = null;
                pendingStartSID = null;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with the bundled error page, which isHubUrl lets stay
                // in the WebView.
                view.loadUrl("file:///android_asset/tpHubError.html");
                Toast.makeText(getApplicationContext(), "Network error: " + description + " (" + errorCode + ")",
                        Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "SSL ERROR: " + error.toString());
                // Cancelling makes the load fail on any certificate error; the user is offered no
                // way past it.
                handler.cancel();
            }
        });

        // Used by getICCID, whose value startup and eligibility checks compare against stored
        // ICCIDs.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Constants.REGISTRATION_COMPLETE_INTENT);
        filter.addAction(Constants.TOKEN_REFRESH_INTENT);
        filter.addAction(Constants.PROXY_SESSION_STARTED_INTENT);
        filter.addAction(Constants.PROXY_SESSION_FINISHED_INTENT);
        filter.addAction(Constants.NOTIFICATION_SHOWN_INTENT);
        // Unregistered in onDestroy, so the receiver stays active while the activity is stopped.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wv.onPause();
        // pauseTimers acts on all WebViews of the process; onResume resumes them.
        wv.pauseTimers();

        Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        wv.onResume();
        wv.resumeTimers();

        Log.d(TAG, "onResume");

        // Nothing else starts until Play Services is available; the error dialog cannot be
        // cancelled, and each later onResume checks again.
        int googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayServicesStatus != ConnectionResult.SUCCESS) {
            Dialog d = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesStatus, this, 0);
            d.setCancelable(false);
            d.show();
        }
        else {
            // Entry into the startup chain of license, secure element, push registration and hub
            // page. It runs on every resume; once the session exists startSecureElement only
            // reloads for a pending service id or runs a deferred dialog.
            checkLicenseAccepted();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        isStopped = false;
    }

    @Override
    protected void onStop() {
        // Set before super.onStop so that callbacks arriving during the stop already defer their
        // dialogs.
        isStopped = true;

        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        // The WebView is stopped and detached from its parent before destroy so it is no longer
        // part of the view hierarchy when released.
        if (wv != null) {
            wv.stopLoading();
            ViewGroup vg = (ViewGroup) wv.getParent();
            if (vg != null) {
                vg.removeView(wv);
            }
            wv.removeAllViews();
            wv.destroy();
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver);

        // Only a successful bind is undone, since unbinding a connection that was never bound
        // throws.
        if (isBound) {
            unbindService(mWalletConnection);
        }

        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent can carry a new service id but nothing reloads here; the following onResume
        // reaches startSecureElement, which calls goToHome when a service id is pending.
        resolveIntent(intent);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                // Lets the page handle the home button; pages without goHome fall back to the
                // JSHub bridge's AskGoHome.
                wv.loadUrl("javascript: try { goHome(); } catch (ex) { JSHub.AskGoHome();}");
                break;
        }

        // super still runs after the page call, so the item also gets the default handling.
        return super.onMenuItemSelected(featureId, item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is left entirely to the page; super is not called, so this key never finishes the
        // activity on its own.
        wv.loadUrl("javascript:handleBackPressed()");
    }

    /**
     * Starts the secure element on the first run; once the session exists it instead reloads the
     * hub for a pending service id or runs a deferred dialog. A pending service id wins, and the
     * deferred runnable is dropped in that case.
     */
    private void startSecureElement() {
        SEHolder.SEHolderListener listener = new SEHolder.SEHolderListener() {

            @Override
            public void secureElementReady() {
                // From here on acquireSELock can use the session.
                session = SEHolder.GetSession();

                // Recupero el token de GCM y el ICCID de las preferencias
                SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
                gcmToken = prefs.getString("gcmToken", null);
                String oldIccid = prefs.getString("ICCID", null);
                String iccid = getICCID();

                // Push registration is skipped only when a token and an ICCID were both stored and
                // the ICCID matches the inserted SIM; a new SIM forces a new registration. The UI
                // work is posted to the main thread because this callback is not run on it by this
                // code.
                if (gcmToken != null && oldIccid != null && iccid.equals(oldIccid)) {
                    Log.d(TAG, "Already registered on GCM");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishProgressDialog();
                            goToHome();
                        }
                    });
                }
                else {
                    Log.d(TAG, "No GCM Token or ICCID changed. Registering in GCM");
                    // Continues in localBroadcastReceiver when the registration service reports
                    // completion.
                    registerOnGCM();
                }
            }

            @Override
            public void secureElementNotFound() {
                final ErrorDialog dialog = new ErrorDialog(getString(R.string.err_check_secure_element),
                        getString(R.string.exit_app), "SE");
                // Shown now or on the next resume; the SE tag falls to the default branch of
                // onErrorDialogDismiss, so dismissal exits.
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show(getFragmentManager(), "SEError");
                    }
                });
            }

            @Override
            public void addConnectionError(SEException e) {
                final ErrorDialog dialog;
                // When present, the exception message is added to the dialog text as an HTML
                // paragraph.
                if (e != null) {
                    dialog = new ErrorDialog(getString(R.string.err_secure_element) +
                            "<p>addSEConnection error: " + e.getMessage() + "</p>",
                            getString(R.string.exit_app), "SE");
                }
                else {
                    dialog = new ErrorDialog(getString(R.string.err_secure_element) + "<p>SE Connection error</p>",
                            getString(R.string.exit_app), "SE");
                }
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show(getFragmentManager(), "SEError");
                    }
                });
            }
        };

        if (session == null) {
            // Stays up through push and proxy registration until the path into goToHome calls
            // finishProgressDialog.
            startProgressDialog(R.string.starting);
            try {
                SEHolder.Initialize(getApplicationContext(), listener);

            } catch (SEException e) {
                Log.e(TAG, "ERROR startSecureElement", e);
                final ErrorDialog dialog = new ErrorDialog(getString(R.string.err_secure_element) +
                        "<p>startSecureElement error: " + e.getMessage() + "</p>"
                        , getString(R.string.exit_app), "SE");
                // Shown directly: this path runs from onResume or from the license dialog, both
                // while the activity is started.
                dialog.show(getFragmentManager(), "SEError");
            }
        }
        else if (pendingStartSID != null || pendingDeploySID != null) {
            pendingRunnable = null;
            goToHome();
        }
        else if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    /**
     * Registers the provisioning proxy with the current gcmToken. Success stores the token with
     * the ICCID and loads the hub; an error reported through the listener offers a retry, while a
     * false return from RegisterProxyAgent leads to a dialog whose tag exits the app.
     */
    private void registerProxyAgent() {

        SEHolder.ProxyRegistrationListener listener = new SEHolder.ProxyRegistrationListener() {
            @Override
            public void proxyRegistrationDone() {
                // Stored only here, so the check in secureElementReady skips registration only
                // after a proxy registration has succeeded.
                storeTokenAndICCID();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishProgressDialog();
                        goToHome();
                    }
                });
            }

            @Override
            public void proxyRegistrationError(int code) {
                // The error code is appended to the message; the ProxyAgentRegister tag makes
                // dismissal call this method again.
                final ErrorDialog dialog = new ErrorDialog(getString(R.string.err_proxy_agent) + code,
                        getString(R.string.retry), "ProxyAgentRegister");
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show(getFragmentManager(), "ProxyAgentRegister");
                    }
                });
            }
        };
        if (!SEHolder.RegisterProxyAgent(gcmToken, listener)) {
            Log.e(TAG, "ERROR registering provisioning proxy for Push");
            final ErrorDialog dialog = new ErrorDialog("Error registering proxy agent",
                    getString(R.string.exit_app), "ProxyAgent");
            runWhenResumed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(getFragmentManager(), "ProxyAgentError");
                }
            });
        }
    }

    /**
     * Pairs the token with the SIM it was obtained for; secureElementReady compares both on a
     * later start.
     */
    private void storeTokenAndICCID() {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcmToken", gcmToken);
        editor.putString("ICCID", getICCID());
        editor.apply();
    }

    /**
     * Handles the in-app broadcasts registered in onCreate: push registration results, token
     * refreshes, provisioning proxy start and finish, and shown notifications. Unknown actions are
     * only logged.
     */
    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constants.REGISTRATION_COMPLETE_INTENT)) {
                String newToken = intent.getStringExtra("gcmToken");
                // A missing token counts as a failed registration; the GCMError tag makes
                // dismissal register again.
                if (newToken == null) {
                    finishProgressDialog();
                    final ErrorDialog dialog =
                            new ErrorDialog(getString(R.string.err_gcm_registration),
                                    getString(R.string.retry), "GCMError");
                    runWhenResumed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show(getFragmentManager(), "GCMError");
                        }
                    });
                }
                else {
                    gcmToken = newToken;
                    // Second step of registration: the new token is handed on to the provisioning
                    // proxy.
                    registerProxyAgent();
                }
            }
            else if (intent.getAction().equals(Constants.TOKEN_REFRESH_INTENT)) {
                // A refreshed token goes through the whole registration again, ending in a new
                // proxy registration and a reload of the hub.
                registerOnGCM();
            }
            else if (intent.getAction().equals(Constants.PROXY_SESSION_STARTED_INTENT)) {
                lastProxyPayload = intent.getStringExtra("payload");
                lastProxyContext = intent.getStringExtra("context");
                Log.d(TAG, "Provisioning proxy session started.");
                // While set, acquireSELock refuses the lock, so card reads keep retrying until the
                // proxy session ends or their retries run out.
                provisioningProxyRunning = true;
            }
            else if (intent.getAction().equals(Constants.PROXY_SESSION_FINISHED_INTENT)) {
                Log.d(TAG, "Provisioning proxy session finished. Unsetting AID selected");
                int code = intent.getIntExtra("code", 0);
                Log.d(TAG, "Provisioning proxy session finish code: " + code);
                // Forces acquireSELock to select the service manager AID again before the next
                // card command.
                aidSelectDone = false;
                provisioningProxyRunning = false;

                // Only code 2 with a saved payload and context is retried; any other outcome
                // resets the budget and forgets the session data. Example: the first code-2 finish
                // takes provProxyRetries from 10 to 9 and restarts after 500 ms; at the tenth in a
                // row it reaches 0 and nothing is restarted.
                if (code == 2 && lastProxyPayload != null &&
                        lastProxyContext != null) {
                    provProxyRetries--;
                    Log.d(TAG, "Retrying proxy session. Retries: " + provProxyRetries);
                    if (provProxyRetries > 0) {
                        // Retry failed proxy session
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                MyGCMListenerService.startAdminSession(getApplicationContext(),
                                        lastProxyPayload, lastProxyContext);
                            }
                        }, 500L);
                    }
                }
                else {
                    provProxyRetries = 10;
                    lastProxyContext = null;
                    lastProxyPayload = null;
                }
            }
            else if (intent.getAction().equals(Constants.NOTIFICATION_SHOWN_INTENT)) {
                Log.d(TAG, "Refreshing page info on notification");
                // The try/catch leaves pages without refreshInfo untouched.
                wv.loadUrl("javascript: try { refreshInfo(); } catch (ex) { }");
            }
            else {
                Log.e(TAG, "Unknown local broadcast: " + intent.getAction());
            }
        }
    };

    /**
     * Shows progress and starts RegistrationIntentService; its result comes back as the
     * registration complete broadcast.
     */
    private void registerOnGCM() {
        startProgressDialog(R.string.registering_proxy);
        Intent registrationIntent = new Intent(this, RegistrationIntentService.class);
        startService(registrationIntent);
    }

    /**
     * Reports through the listener whether the wallet considers serviceId usable on this SIM. A
     * positive result is remembered per service as the ICCID it was obtained with, so later calls
     * with forceCheck false return true at once while the SIM is unchanged. Otherwise the wallet
     * service is bound first and the check restarts from onServiceConnected; the remote call runs
     * on a new thread, so the listener may be called off the main thread.
     */
    public void checkWalletServiceEligibility(final String serviceId,
                                              final IEligibilityListener eligibilityListener,
                                              final boolean forceCheck) {
        final SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        final String eligibilityPref = "Eligibility_" + serviceId;
        final String eligibleIccid = prefs.getString(eligibilityPref, null);
        final String currentICCID = getICCID();

        // If already checked eligibility with this ICCID avoid checking again
        if (!forceCheck && currentICCID.equals(eligibleIccid)) {
            Log.d(TAG, "checkWalletServiceEligibility: already checked eligibility");
            eligibilityListener.eligibilityChecked(true);
            return;
        }

        startProgressDialog(R.string.checking_eligibility);

        if (wallet == null) {
            // A binding left by an earlier check is released before a new one takes its place
            if (isBound) {
                unbindService(mWalletConnection);
            }
            // The connection keeps the original arguments so the check resumes with them once the
            // service connects.
            mWalletConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    Log.i(TAG, "Wallet service connected");
                    wallet = IWalletRemoteService.Stub.asInterface(iBinder);
                    // Now that the service is connected, check eligibility again
                    checkWalletServiceEligibility(serviceId, eligibilityListener, forceCheck);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    wallet = null;
                    Log.e(TAG, "Wallet service disconnected");
                }
            };

            Intent intent = new Intent();
            // Explicit component and action of the wallet's remote service; if the wallet is not
            // installed, bindService returns false.
            intent.setClassName(Constants.WalletPackageName, "com.skcc.wallet.framework.service.WalletRemoteService");
            intent.setAction(IWalletRemoteService.class.getName());

            isBound = bindService(intent, mWalletConnection, Context.BIND_AUTO_CREATE);
            if (isBound) {
                Log.i(TAG, "Wallet Service bound");
            }
            else {
                Log.e(TAG, "Could not bind Wallet service");
                // The listener hears false before the dialog; the WalletNotInstalled tag sends the
                // user to the store on dismissal.
                eligibilityListener.eligibilityChecked(false);
                final ErrorDialog dialog =
                        new ErrorDialog(getString(R.string.err_check_wallet_not_installed),
                                getString(R.string.install_wallet), "WalletNotInstalled");
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show(getFragmentManager(), "WalletError");
                    }
                });
            }
        }
        else {
            // The remote call runs on a worker thread; runWhenResumed runs the dialogs below on
            // this thread when the activity is started.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Bundle eligibilityResult = wallet.checkServiceEligibility(serviceId);
                        // resultCode 0 means the call itself succeeded; the verdict is then read
                        // from eligibilityResult.
                        int resultCode = eligibilityResult.getInt("resultCode");

                        if (resultCode == 0) {
                            // MSISDN - Optional
                            String walletMsisdn = eligibilityResult.getString("msisdn", null);
                            Log.i(TAG, "MSISDN: " + walletMsisdn);
                            if (walletMsisdn != null) {
                                // A reported MSISDN is persisted and sent to the hub by later
                                // goToHome calls.
                                setMSISDN(walletMsisdn);
                            }

                            // Success => Check eligibility result
                            String result = eligibilityResult.getString("eligibilityResult");
                            if (result != null && result.equals("eligible")) {
                                Log.i(TAG, "User is eligible");

                                // Save ICCID in preferences to avoid further checks
                                SharedPreferences.Editor editor = prefs.edit();
                                // The ICCID saved here is what the early return at the top of the
                                // method compares against.
                                editor.putString(eligibilityPref, currentICCID);
                                editor.apply();

                                eligibilityListener.eligibilityChecked(true);
                                return;
                            }

                            // reason is a bit set: the checks go from the lowest listed bit upward
                            // and the first set bit chooses the message. Example: reason 6 fails
                            // the 0x1 test and passes 0x2, so the SIM message is shown. With none
                            // of the listed bits set, the generic message stays.
                            int reason = eligibilityResult.getInt("nonEligibleReason");

                            Log.e(TAG, "User is NOT eligible. Reason: " + reason);
                            String reasonMsg = "<p>Servicio no disponible</p>";
                            String dialogName = "GotoWallet";
                            String buttonText = getString(R.string.goto_wallet);
                            if ((reason & 0x1) != 0) {
                                reasonMsg = "<p>El servicio no está disponible para este cliente.</p>" +
                                        "<p>Más información en Vodafone Wallet.</p>";
                            }
                            else if ((reason & 0x2) != 0) {
                                reasonMsg = "<p>El servicio no está disponible para la tarjeta SIM.</p>" +
                                        "<p>Más información en Vodafone Wallet.</p>";
                            }
                            else if ((reason & 0x4) != 0) {
                                reasonMsg = "<p>El servicio no está disponible para este modelo de teléfono.</p>" +
                                        "<p>Más información en Vodafone Wallet.</p>";
                            }
                            else if ((reason & 0x8) != 0) {
                                reasonMsg = "<p>El servicio no está disponible para este firmware.</p>" +
                                        "<p>Más información en Vodafone Wallet.</p>";
                            }
                            else if ((reason & 0x80) != 0) {
                                reasonMsg = "<p>Nº de teléfono desconocido.</p>" +
                                        "<p>Es necesario realizar el registro en Vodafone Wallet.</p>";
                            }
                            else if ((reason & 0x100) != 0) {
                                reasonMsg = "<p>Es necesario realizar el registro en Vodafone Wallet.</p>";
                            }
                            else if ((reason & 0x200) != 0) {
                                reasonMsg = "<p>Vodafone Wallet no está listo para usar.</p>" +
                                        "<p>Vaya a Vodafone Wallet y complete el registro.</p>";
                            }
                            else if ((reason & 0x400) != 0) {
                                reasonMsg = "<p>Vodafone Wallet no está listo para usar.</p>" +
                                        "<p>Vaya a Vodafone Wallet y complete el registro.</p>";
                            }
                            else if ((reason & 0x800) != 0) {
                                // Only this reason and the next use the exit button and the
                                // NotEligible tag; the others send the user to the wallet on
                                // dismissal.
                                reasonMsg = "<p>El servicio Vodafone Wallet está suspendido.</p>";
                                dialogName = "NotEligible";
                                buttonText = getString(R.string.exit_app);
                            }
                            else if ((reason & 0x1000) != 0) {
                                reasonMsg = "<p>El servicio Vodafone Wallet está restringido.</p>" +
                                        "<p>Por favor contacte con Vodafone.</p>";
                                dialogName = "NotEligible";
                                buttonText = getString(R.string.exit_app);
                            }
                            else if ((reason & 0x2000) != 0) {
                                reasonMsg = "<p>El servicio de Vodafone Wallet ha terminado</p>" +
                                        "<p>Vaya a Vodafone Wallet y complete el registro.</p>";
                            }
                            else if ((reason & 0x4000) != 0) {
                                reasonMsg = "<p>Un cambio de terminal o SIM se encuentra en proceso.</p>" +
                                        "<p>Por favor, complete el proceso antes de continuar.</p>";
                            }
                            else if ((reason & 0x8000) != 0) {
                                reasonMsg = "<p>El usuario no es un cliente Vodafone.</p>" +
                                        "<p>Pongase en contacto con At. al Cliente de Vodafone para convertise en " +
                                        "cliente.</p>";
                            }
                            // The numeric reason is appended so the exact bits stay visible in the
                            // dialog.
                            final ErrorDialog dialog =
                                    new ErrorDialog(reasonMsg + "<p>Código: " + reason + "</p>", buttonText,
                                            dialogName);

                            // User not eligible
                            runWhenResumed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.show(getFragmentManager(), "NotEligibleError");
                                }
                            });
                        }
                        else {
                            Log.e(TAG, "Eligibility check returned result code: " + resultCode);
                            final ErrorDialog dialog;
                            String dialogName = "NotEligible";
                            String errorMessage = getString(R.string.err_eligibility_default);
                            String buttonText = getString(R.string.exit_app);
                            // Each known negative code picks its own message and any other code
                            // keeps the default. Only -105 offers going to the wallet; all the
                            // rest exit on dismissal.
                            if (resultCode == -100) {
                                errorMessage = getString(R.string.err_eligibility_unknownservice);
                            }
                            else if (resultCode == -101) {
                                errorMessage = getString(R.string.err_eligibility_invalidservice);
                            }
                            else if (resultCode == -102) {
                                errorMessage = getString(R.string.err_eligibility_nonetwork);
                            }
                            else if (resultCode == -103) {
                                errorMessage = getString(R.string.err_eligibility_walleterror);
                            }
                            else if (resultCode == -105) {
                                errorMessage = getString(R.string.err_eligibility_walletsetup);
                                dialogName = "GotoWallet";
                                buttonText = getString(R.string.goto_wallet);
                            }
                            dialog = new ErrorDialog(errorMessage + "<p>Código de error: " + resultCode + "</p>",
                                    buttonText, dialogName);
                            runWhenResumed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.show(MainActivity.this.getFragmentManager(), "NotEligibleError");
                                }
                            });
                        }
                    }
                    catch (RemoteException e) {
                        // A failed remote call gets its own dialog and then falls through to the
                        // false result after the catch.
                        Log.e(TAG, "Exception calling Wallet checkServiceEligibility", e);
                        final ErrorDialog dialog = new ErrorDialog("checkEligibility Error: " + e.getMessage(),
                                getString(R.string.exit_app), "NotEligible");
                        runWhenResumed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.show(MainActivity.this.getFragmentManager(), "EligibilityCheckError");
                            }
                        });
                    }

                    // Not eligible if any errors occured
                    eligibilityListener.eligibilityChecked(false);
                }
            }).start();
        }
    }

    /**
     * Formats the app version as versionName-cversionCode, plus a space and AppEnv.Environment
     * when that is set. Example: name 1.2 and code 5 give 1.2-c5. Any failure while reading the
     * package info yields ?.
     */
    public String getVersion() {
        String res;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            res = version + "-c" + verCode;
            if (AppEnv.Environment != null) {
                res += " " + AppEnv.Environment;
            }
        }
        catch (Exception e) {
            res = "?";
        }
        return res;
    }

    /**
     * Empties the WebView cache, disk files included, and reloads the hub with the usual query
     * parameters.
     */
    public void reloadPage(MenuItem item) {
        wv.clearCache(true);
        goToHome();
    }

    /**
     * Asks the page to toggle its menu; pages without toggleMenu show the not-available text
     * through the JSHub toast.
     */
    public void showMenu(MenuItem item) {
        wv.loadUrl("javascript: try { toggleMenu(); } catch (ex) { JSHub.ShowToast('" +
                getString(R.string.not_available) + "');}");
    }

    /**
     * Callable from any thread, since the dialog work is posted to the main thread. Removing the
     * delayed close first means a dismissal queued by a recent finishProgressDialog no longer
     * closes the dialog; its text is just replaced.
     */
    public void startProgressDialog(final int textResourceId) {
        delayedCloseHandler.removeCallbacks(closeProgressDialogRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(MainActivity.this, null,
                            getString(textResourceId));
                }
                else {
                    progressDialog.setMessage(getString(textResourceId));
                }
            }
        });

    }

    public void finishProgressDialog() {
        // Dismissal happens 500 ms later unless a startProgressDialog comes in between. Calls are
        // not counted: one finish after several starts still closes the dialog.
        delayedCloseHandler.postDelayed(closeProgressDialogRunnable, 500L);
    }

    /**
     * Forces the next readBlock of each sector to go to the card again.
     */
    public void clearBlockCache() {
        blockCache.clear();
    }

    public String getMSISDN() {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        // Empty string when no MSISDN has been stored.
        return prefs.getString("MSISDN", "");
    }

    public String getICCID() {
        // Read from the telephony service on each call, so a swapped SIM shows up at once.
        return telephonyManager.getSimSerialNumber();
    }

    public String getGCMToken() {
        return gcmToken;
    }

    /**
     * Reads the card identifier under the SE lock and returns the response without its final two
     * bytes. Example: a 9-byte response gives a 7-byte UID. A response shorter than two bytes or
     * any exception gives null; the lock is released and the dialog closed in every case.
     */
    public byte[] getUID(boolean silent, byte[] overrideSMAID) {
        if (!silent) {
            startProgressDialog(R.string.reading_card);
        }
        try {
            SESession session = acquireSELock(overrideSMAID);

            byte[] getUID = new byte[]{ (byte) 0x80, (byte) 0xCA, 0x00, 0x01, 0x00 };
            byte[] response = session.exchangeData(getUID);
            if (response.length < 2) {
                return null;
            }
            byte[] uid = new byte[response.length - 2];
            System.arraycopy(response, 0, uid, 0, uid.length);
            return uid;
        } catch (Exception e) {
            Log.e(TAG, "Secure Element Read Error", e);
            return null;
        } finally {
            releaseSELock();
            if (!silent) {
                finishProgressDialog();
            }
        }
    }

    /**
     * Returns the 16 bytes of one block, working per sector of four blocks. Example: blockNum 6 is
     * sector 1, block 2, so bytes 32 to 47 of the sector data are returned. Sector data for the
     * active object id is cached, overrides are read from the card each time, and any failure
     * returns null.
     */
    public byte[] readBlock(int blockNum, boolean silent, byte[] overrideSOID, byte[] overrideSMAID) {
        if (!silent) {
            startProgressDialog(R.string.reading_card);
        }
        try {
            byte[] soid = (overrideSOID != null) ? overrideSOID : activeSOID;

            int sectNumber = blockNum / 4;
            int blockNumber = blockNum % 4;

            byte[] sectorData;
            // The cache is used only when soid is the very activeSOID array; an override with
            // equal bytes is a different array and is read from the card.
            if (soid == activeSOID && blockCache.containsKey(sectNumber)) {
                sectorData = blockCache.get(sectNumber);
            }
            else {
                if (soid == null) {
                    throw new Exception("NULL oid");
                }

                // Command layout: four header bytes, a length byte covering the object id plus the
                // sector byte, the object id, the sector number and a trailing zero. Example: a
                // 10-byte id gives a 17-byte command with 11 in the length byte.
                byte[] readCmd = new byte[7 + soid.length];
                readCmd[0] = (byte) 0x80;
                readCmd[1] = (byte) 0xCF;
                readCmd[2] = (byte) 0xFF;
                readCmd[3] = (byte) 0x2B;
                readCmd[4] = (byte) (soid.length + 1);

                System.arraycopy(soid, 0, readCmd, 5, soid.length);

                readCmd[5 + soid.length] = (byte) sectNumber;
                readCmd[6 + soid.length] = (byte) 0x00;

                SESession session = acquireSELock(overrideSMAID);

                byte[] response = session.exchangeData(readCmd);
                // The first response byte is skipped; sector data starts at offset 1.
                if (response.length < 1 + 16) {
                    return null;
                }

                sectorData = new byte[48];

                int readOffset = 1;
                int readLen = 48;
                int sectStart = 0;

                // In sector 0 the first 16 bytes are the UID, padded with zeros or cut to 16, and
                // only 32 bytes come from the response; other sectors take all 48 from the
                // response.
                if (blockNum < 4) {
                    // Reads the UID with the same silent flag and service manager override as this
                    // read.
                    byte[] uid = getUID(silent, overrideSMAID);
                    if (uid == null) {
                        return null;
                    }

                    // First sector. Must add UID
                    readLen = 32;
                    sectStart = 16;

                    for (int i = 0; i < 16; i++) {
                        if (uid.length > i) {
                            sectorData[i] = uid[i];
                        }
                        else {
                            sectorData[i] = 0x00;
                        }
                    }
                }
                System.arraycopy(response, readOffset, sectorData, sectStart, readLen);

                // Only active object id data is cached, keyed by sector number alone.
                if (soid == activeSOID) {
                    blockCache.put(sectNumber, sectorData);
                }
            }

            byte[] blockData = new byte[16];
            System.arraycopy(sectorData, blockNumber * 16, blockData, 0, 16);
            return blockData;

        } catch (Exception e) {
            Log.e(TAG, "Secure Element Read Error", e);
        }
        finally {
            releaseSELock();
            if (!silent) {
                finishProgressDialog();
            }
        }
        return null;
    }

    /**
     * Sends the activation command for oid, then makes oid and smaid the defaults for later reads.
     * The response is not checked: only an exception makes the method return false. Clearing
     * aidSelectDone makes the next lock select smaid again.
     */
    public boolean activateOID(byte[] oid, byte[] smaid) {
        startProgressDialog(R.string.activating_card);
        try {
            // Layout: four header bytes, the id length, the id and a trailing zero, six bytes more
            // than the id.
            byte[] selectCmd = new byte[6 + oid.length];
            selectCmd[0] = (byte) 0x80;
            selectCmd[1] = (byte) 0x51;
            selectCmd[2] = (byte) 0x01;
            selectCmd[3] = (byte) 0x00;
            selectCmd[4] = (byte) oid.length;

            System.arraycopy(oid, 0, selectCmd, 5, oid.length);

            selectCmd[5 + oid.length] = (byte) 0x00;

            SESession session = acquireSELock(smaid);
            session.exchangeData(selectCmd);

            activeSOID = oid;
            activeSMAID = smaid;
            aidSelectDone = false;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Secure Element Activate SOID Error", e);
        }
        finally {
            releaseSELock();
            finishProgressDialog();
        }
        return false;
    }

    /**
     * Finishes with RESULT_OK for any caller waiting on a result.
     */
    public void exitActivity() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Runs r at once, on the calling thread, unless the activity is stopped; then r is kept in
     * pendingRunnable and startSecureElement runs it after the next resume, provided no service id
     * is pending.
     */
    public void runWhenResumed(Runnable r) {
        if (isStopped) {
            pendingRunnable = r;
        }
        else {
            r.run();
        }
    }

    /**
     * After a wallet launch the activity exits straight away; otherwise the user confirms first.
     * Posted to the main thread, so any thread can call it.
     */
    public void exitApplication() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (launchedFromWallet) {
                    exitActivity();
                }
                else {
                    new AlertDialog.Builder(MainActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.exit_app)
                            .setMessage(R.string.exit_app_description)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exitActivity();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            }
        });
    }

    /**
     * Confirmation before reloading the hub start page; No leaves the current page as it is.
     */
    public void askGoHome() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.exit_app)
                        .setMessage(R.string.ask_go_home)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goToHome();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });
    }

    /**
     * Persisted string form of the active ids, written by setActiveSOID and separate from the byte
     * arrays set by activateOID. Empty when unset.
     */
    public String getActiveSOID() {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        return prefs.getString("activeSOID", "");
    }

    public String getActiveSMAID() {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        return prefs.getString("activeSMAID", "");
    }

    public void setMSISDN(String msisdn) {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MSISDN", msisdn);
        editor.apply();
    }

    public void setActiveSOID(String soid, String smaid) {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activeSOID", soid);
        editor.putString("activeSMAID", smaid);
        editor.apply();
    }

    /**
     * Empty string when no card token is stored.
     */
    public String GetCardToken() {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        return prefs.getString("LastCardToken", "");
    }

    public void SetCardToken(String token) {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastCardToken", token);
        editor.apply();
    }

    /**
     * A null city resets the title to the bare app name.
     */
    public void setCityName(String cityName) {
        if (cityName != null) {
            setTitle(getString(R.string.app_name) + " " + cityName);
        }
        else {
            setTitle(R.string.app_name);
        }
    }

    /**
     * Decides which URLs stay in the WebView. file URLs pass only under /android_asset/ and
     * without any ..; other URLs must match the hub's scheme, host and port, with scheme and host
     * compared ignoring case. Example: the hub host without a port gives port -1, which differs
     * from 8443, so that link is opened outside.
     */
    private boolean isHubUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            return path != null && path.startsWith("/android_asset/") && !path.contains("..");
        }
        Uri hub = Uri.parse(TP_HUB_URL);
        return hub.getScheme().equalsIgnoreCase(scheme)
                && hub.getHost().equalsIgnoreCase(uri.getHost())
                && hub.getPort() == uri.getPort();
    }

    /**
     * Loads the hub start page with query parameters: v and vc from the package info (only
     * v=unknown if that fails), then iccid and msisdn, then sid for a start request or deploy for
     * card creation. Example: name 1.2 and code 5 give ?v=1.2&vc=5&iccid=... ; sid wins when both
     * ids are set.
     */
    private void goToHome() {
        String tpHubURL = TP_HUB_URL;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            tpHubURL += "?v=" + version + "&vc=" + verCode;
        }
        catch (Exception e) {
            tpHubURL += "?v=unknown";
        }
        tpHubURL += "&iccid=" + getICCID();
        tpHubURL += "&msisdn=" + getMSISDN();

        if (pendingStartSID != null) {
            tpHubURL += "&sid=" + Uri.encode(pendingStartSID);
        }
        else if (pendingDeploySID != null) {
            tpHubURL += "&deploy=" + Uri.encode(pendingDeploySID);
        }

        Log.d(TAG, "goToHome URL: " + tpHubURL);
        wv.loadUrl(tpHubURL);
    }

    /**
     * Takes the session lock and makes sure the service manager AID is selected. Each SEException,
     * including the one raised while a proxy session runs, waits one second, up to ten attempts;
     * any other exception ends the loop, and both end in the Unable to acquire exception. After
     * the lock, a failure releases it before rethrowing, so callers hold the lock only on a normal
     * return and must call releaseSELock.
     */
    private SESession acquireSELock(byte[] overrideSMAID) throws Exception {
        int retries = 0;
        while (retries < 10) {
            try {
                if (provisioningProxyRunning) {
                    throw new SEException("Provisioning proxy is running");
                }
                session.acquireLock();
            } catch (SEException e) {
                Log.e(TAG, "Error acquiring lock. Retrying", e);
                try {
                    Thread.sleep(1000);
                    retries++;
                    continue;
                } catch (InterruptedException e1) {
                    Log.d(TAG, "Interrupted while waiting for SE lock");
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Error acquiring lock.", e);
                break;
            }
            try {
                byte[] smaid = activeSMAID;
                // An override AID is selected every time and leaves aidSelectDone false, so the
                // next call with the active AID selects it again.
                if (overrideSMAID != null) {
                    smaid = overrideSMAID;
                    aidSelectDone = false;
                }
                if (smaid == null) {
                    throw new Exception("ServiceManager AID is null");
                }
                if (!aidSelectDone) {
                    // Five header bytes, the last holding the AID length, then the AID.
                    byte[] selectCmd = new byte[5 + smaid.length];
                    selectCmd[0] = (byte) 0x00;
                    selectCmd[1] = (byte) 0xA4;
                    selectCmd[2] = (byte) 0x04;
                    selectCmd[3] = (byte) 0x00;
                    selectCmd[4] = (byte) smaid.length;
                    System.arraycopy(smaid, 0, selectCmd, 5, smaid.length);
                    session.exchangeData(selectCmd);
                    // Only the active AID is remembered as selected; later calls skip the select
                    // until something clears the flag.
                    if (overrideSMAID == null) {
                        aidSelectDone = true;
                    }
                }
                return session;
            }
            catch (Exception e) {
                session.releaseLock();
                throw e;
            }
        }
        throw new Exception("Unable to acquire SE lock");
    }

    /**
     * Failures are only logged, so finally blocks can call this even when no lock was taken.
     */
    private void releaseSELock() {
        try {
            session.releaseLock();

        } catch (Exception e) {
            Log.e(TAG, "ERROR releasing SE lock", e);
        }
    }

    /**
     * Handles launch and new intents: cancels the notification that opened the app when its id is
     * given, and for the two wallet actions, prefixed with the package name, records the wallet
     * launch and the service id to start or deploy. Any other action changes nothing besides the
     * notification.
     */
    private void resolveIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A null action becomes empty so the equals checks below can run on it.
            if (action == null) {
                action = "";
            }
            // -1 means no notification id; only ids from 0 up are cancelled.
            int notificationId = intent.getIntExtra("notificationId", -1);
            Log.d(TAG, "Resolve intent: " + action);
            Log.d(TAG, "Notification ID: " + notificationId);

            if (notificationId >= 0) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }

            if (action.equals(getPackageName() + ".ACTION_SP_GUI_LAUNCH")) {
                launchedFromWallet = true;
                Log.d(TAG, "Launched from VF Wallet");
                Log.d(TAG, "Calling activity: " + getCallingActivity());

                pendingStartSID = intent.getStringExtra("service_id");
                Log.d(TAG, "Service ID: " + pendingStartSID);
            }

            if (action.equals(getPackageName() + ".ACTION_CREATE_CARD")) {
                launchedFromWallet = true;
                Log.d(TAG, "Launched from VF Wallet for card creation");
                Log.d(TAG, "Calling activity: " + getCallingActivity());

                pendingDeploySID = intent.getStringExtra("service_id");
                Log.d(TAG, "Service ID: " + pendingDeploySID);
            }
        }
    }

    private void resumeApplication() {
        // Check that the Secure Element can be used
        startSecureElement();
    }

    /**
     * The LicenseV1Accepted flag gates startup: without it the license dialog is shown and startup
     * waits for onLicenseDialogAccept; with it the secure element path starts right away.
     */
    private void checkLicenseAccepted() {
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        boolean licenseV1 = prefs.getBoolean("LicenseV1Accepted", false);

        if (!licenseV1) {
            if (licenseDialog == null) {
                licenseDialog = new LicenseDialog();
                licenseDialog.show(getFragmentManager(), TAG);
            }
        }
        else {
            resumeApplication();
        }
    }

    /**
     * errorTag decides what dismissing an ErrorDialog does: open the store or the wallet, retry
     * proxy or push registration, or exit for any other tag, such as SE, ProxyAgent and
     * NotEligible.
     */
    @Override
    public void onErrorDialogDismiss(DialogFragment dialog, String errorTag) {
        dialog.dismiss();

        switch (errorTag) {
            case "WalletNotInstalled":
                try {
                    // Opens the store app for the wallet package; when no app handles market
                    // links, the store web page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constants.WalletPackageName)));
                }
                catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + Constants.WalletPackageName)));
                }
                break;

            case "GotoWallet":
                Intent i = getApplicationContext().getPackageManager().
                        getLaunchIntentForPackage(Constants.WalletPackageName);
                // The wallet is launched and this activity finishes right after.
                startActivityForResult(i, 0);
                exitActivity();
                break;

            case "ProxyAgentRegister":
                registerProxyAgent();
                break;

            case "GCMError":
                registerOnGCM();
                break;

            default:
                exitActivity();
                break;
        }
    }

    /**
     * Persists acceptance, so later resumes skip the dialog, then continues startup.
     */
    @Override
    public void onLicenseDialogAccept(DialogFragment dialog) {
        dialog.dismiss();
        SharedPreferences prefs = getSharedPreferences(Constants.PrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LicenseV1Accepted", true);
        editor.apply();

        resumeApplication();
    }

    @Override
    public void onLicenseDialogReject(DialogFragment dialog) {
        // Rejecting saves nothing, so the license dialog returns on the next launch.
        exitActivity();
    }

    /**
     * Callback for checkWalletServiceEligibility; it may be invoked from a worker thread.
     */
    public interface IEligibilityListener {
        void eligibilityChecked(boolean eligible);
    }
}
