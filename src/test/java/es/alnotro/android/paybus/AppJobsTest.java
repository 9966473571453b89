/*
 * Tests MainActivity, its JSHub bridge, its WebViewClient and CacheProvider on the device that
 * AppHarness sets up. Each test starts the app, then drives it through intents, bridge calls, menu
 * items and WebViewClient callbacks, and checks the URLs loaded, dialogs, toasts, title and
 * result. Bridge calls that touch the UI go through bridge(), so the main looper keeps turning
 * while they wait. The cache test builds HTTP responses by hand and reads the stored bodies back.
 */
package es.alnotro.android.paybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.view.Menu;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class AppJobsTest extends AppHarness {
    /**
     * The home address the app should load for this device: version, version code and SIM serial,
     * with an empty msisdn parameter; launch parameters are appended after it.
     */
    static final String HOME = "https://tphub.example:8443?v=0.3.4&vc=10&iccid=" + ICCID + "&msisdn=";

    /**
     * Builds the intent the wallet sends: the app package followed by the action name, with the
     * service id as an extra.
     */
    static Intent fromWallet(String action, String serviceId) {
        return new Intent("es.alnotro.android.paybus." + action).putExtra("service_id", serviceId);
    }

    /**
     * Reports the current page as loaded, as the WebView would.
     */
    void pageFinished() {
        shadowOf(activity.wv).getWebViewClient().onPageFinished(activity.wv, url());
    }

    /** Presses the button of the alert dialog shown last, and says what it asked. */
    String answer(int button) {
        // ProgressDialog extends AlertDialog, so progress dialogs are excluded explicitly, to wait
        // for an actual question.
        await("question", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String asked = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        idle();
        return asked;
    }

    @Test
    public void walletLaunchesCarryTheServiceIdHomeUntilThePageHasLoaded() throws Exception {
        // A create-card launch adds a deploy parameter with the space in the service id encoded as
        // %20, and a later GUI launch adds an sid parameter; once the page has finished loading,
        // Reload goes back to the plain home address.
        start(fromWallet("ACTION_CREATE_CARD", "bus 1"));
        click(dialog("Main"), R.id.licenseAcceptButton);
        await("home page", () -> url() != null);
        assertEquals(HOME + "&deploy=bus%201", url());

        controller.pause().newIntent(fromWallet("ACTION_SP_GUI_LAUNCH", "bus 2")).resume();
        idle();
        assertEquals(HOME + "&sid=bus%202", url());
        pageFinished();
        bridge(() -> { jsHub().Reload(); return null; });
        assertEquals(HOME, url());

        // Called directly on the test thread with no dialog answered, ExitApplication finishes the
        // activity with RESULT_OK.
        jsHub().ExitApplication();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void storageAndInfoCallsOfTheBridge() throws Exception {
        startHome();
        JavaScriptInterface hub = jsHub();
        // The token is returned as a JSON array of its three strings; the MSISDN is empty, and the
        // GCM token equals the one saved in preferences.
        hub.SetToken("7", "Bono mensual", "2027-01-31");
        assertEquals("[\"7\",\"Bono mensual\",\"2027-01-31\"]", hub.GetToken());
        assertEquals("", hub.GetMSISDN());
        assertEquals(ICCID, hub.GetICCID());
        assertEquals(prefs().getString("gcmToken", null), hub.GetGCMToken());
        assertEquals("0.3.4-c10", hub.GetVersion());
        assertEquals(Build.MANUFACTURER, hub.GetManufacturer());
        assertEquals(Build.MODEL, hub.GetModel());

        // The city name is appended to the title, and null restores the plain title.
        bridge(() -> { hub.SetCityName("Madrid"); return null; });
        assertEquals("PayBus Madrid", activity.getTitle().toString());
        bridge(() -> { hub.SetCityName(null); return null; });
        assertEquals("PayBus", activity.getTitle().toString());

        hub.ShowToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
        // A written block is reported to the page by loading its updateFinished callback once the
        // write is committed.
        hub.WriteBlock(4, "00");
        bridge(() -> { hub.CommitWrite(); return null; });
        assertEquals("javascript:updateFinished()", url());
    }

    @Test
    public void showWarningReturnsOnlyOnceItsButtonIsPressed() throws Exception {
        startHome();
        // ShowWarning blocks its calling thread until the dialog's button is pressed; after 100 ms
        // and an idle the thread is still waiting, and it ends within the 2 s join only after the
        // button is pressed.
        Thread page = new Thread(() -> jsHub().ShowWarning("Saldo bajo"));
        page.start();
        Thread.sleep(100);
        idle();
        assertTrue(page.isAlive());
        assertEquals("Saldo bajo", answer(DialogInterface.BUTTON_POSITIVE));
        page.join(2000);
        assertFalse(page.isAlive());
    }

    @Test
    public void navigationCallsOfTheBridgeAskFirst() throws Exception {
        startHome();
        // AskGoHome asks first: declining keeps the current page, and accepting loads the home
        // address. Reload clears the WebView cache and goes home without asking, and
        // ExitApplication through the bridge finishes only after it is accepted.
        activity.wv.loadUrl("https://tphub.example:8443/lineas");
        bridge(() -> { jsHub().AskGoHome(); return null; });
        assertEquals("¿Desea volver a la página de inicio?", answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("https://tphub.example:8443/lineas", url());
        bridge(() -> { jsHub().AskGoHome(); return null; });
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(HOME, url());

        activity.wv.loadUrl("https://tphub.example:8443/lineas");
        bridge(() -> { jsHub().Reload(); return null; });
        assertTrue(shadowOf(activity.wv).wasClearCacheCalled());
        assertEquals(HOME, url());

        bridge(() -> { jsHub().ExitApplication(); return null; });
        assertEquals("¿Desea salir de la aplicación?", answer(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
        bridge(() -> { jsHub().ExitApplication(); return null; });
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeBackAndTheOptionsMenuAskThePage() {
        startHome();
        // The home item and the back key are passed to the page as script calls, with AskGoHome as
        // the fallback when the page has no goHome, and back does not finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("javascript: try { goHome(); } catch (ex) { JSHub.AskGoHome();}", url());
        activity.onBackPressed();
        assertEquals("javascript:handleBackPressed()", url());
        assertFalse(activity.isFinishing());

        // A PopupMenu is used only to obtain a Menu for onCreateOptionsMenu to fill; the menu item
        // is sent to the page as a script call, and reload loads home.
        Menu menu = new PopupMenu(activity, activity.wv).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_menu, 0);
        assertEquals("javascript: try { toggleMenu(); } catch (ex) { JSHub.ShowToast('No disponible');}", url());
        menu.performIdentifierAction(R.id.action_reload, 0);
        assertEquals(HOME, url());
    }

    @Test
    public void theWebViewKeepsHubAndAssetPagesAndHandsOnTheRest() throws Exception {
        startHome();
        WebViewClient client = shadowOf(activity.wv).getWebViewClient();
        // Hub pages stay in the WebView even with the host in other letter case, and so do asset
        // pages, with no activity started. A different port, plain http, another host, a path
        // leading out of the asset folder and other files each return true, and the activity
        // started afterward views the last of them.
        assertFalse(client.shouldOverrideUrlLoading(activity.wv, "https://TPHUB.example:8443/lineas?x=1"));
        assertFalse(client.shouldOverrideUrlLoading(activity.wv, "file:///android_asset/tpHubError.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String other : new String[] {"https://tphub.example/x", "http://tphub.example:8443/x",
                "https://evil.example:8443/", "file:///android_asset/../data/x", "file:///sdcard/x"}) {
            assertTrue(other, client.shouldOverrideUrlLoading(activity.wv, other));
        }
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("file:///sdcard/x", external.getDataString());

        // A load error shows the bundled error page and a toast with the description and error
        // code, and that page's button calls JSHub.Reload.
        client.onReceivedError(activity.wv, -2, "host lookup", HOME);
        assertEquals("file:///android_asset/tpHubError.html", url());
        assertEquals("Network error: host lookup (-2)", ShadowToast.getTextOfLatestToast());
        try (InputStream page = activity.getAssets().open("tpHubError.html")) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            page.transferTo(html);
            assertTrue(html.toString("UTF-8").contains("onclick=\"JSHub.Reload()\""));
        }

        // An SSL error is cancelled, so the page is never shown.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(activity.wv, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
    }

    /**
     * Builds a response with no reason phrase and a body of the string's bytes in the default
     * charset; a null content type or encoding leaves that header unset.
     */
    static HttpResponse response(int status, String contentType, String contentEncoding, String body) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null);
        ByteArrayEntity entity = new ByteArrayEntity(body.getBytes());
        entity.setContentType(contentType);
        entity.setContentEncoding(contentEncoding);
        response.setEntity(entity);
        return response;
    }

    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.getData().transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void cacheProviderStoresSuccessfulResponses() throws Exception {
        CacheProvider cache = new CacheProvider(app);
        String url = "https://tphub.example:8443/app.css";
        // An uncached URL gives null.
        assertNull(cache.GetResource(url));

        // The MIME type is the content type before its first semicolon, the charset parameter
        // becomes the encoding, other parameters are dropped, and the stored copy reads back
        // unchanged.
        WebResourceResponse stored = cache.SetResource(url, response(200, "text/css; charset=utf-8; q=1", null, "a{}"));
        assertEquals("text/css", stored.getMimeType());
        assertEquals("utf-8", stored.getEncoding());
        assertEquals("a{}", body(stored));
        WebResourceResponse again = cache.GetResource(url);
        assertEquals("text/css", again.getMimeType());
        assertEquals("a{}", body(again));

        // A gzip-encoded body is stored decompressed, so the page text reads back plain.
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write("<p>x</p>".getBytes("UTF-8"));
        }
        HttpResponse compressed = response(200, null, null, "");
        ByteArrayEntity entity = new ByteArrayEntity(gzipped.toByteArray());
        entity.setContentType("text/html; charset=utf-8");
        entity.setContentEncoding("gzip");
        compressed.setEntity(entity);
        assertEquals("text/html", cache.SetResource(url + "?gz", compressed).getMimeType());
        assertEquals("utf-8", cache.GetResource(url + "?gz").getEncoding());
        assertEquals("<p>x</p>", body(cache.GetResource(url + "?gz")));

        // A 204 is still stored and returned, with a null MIME type and an empty body.
        WebResourceResponse empty = cache.SetResource(url + "?none", response(204, null, null, ""));
        assertNull(empty.getMimeType());
        assertEquals("", body(empty));

        // A 404 is neither returned nor stored.
        assertNull(cache.SetResource(url + "?missing", response(404, "text/html", null, "no")));
        assertNull(cache.GetResource(url + "?missing"));
    }
}
