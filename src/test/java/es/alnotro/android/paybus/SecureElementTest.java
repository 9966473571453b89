/*
 * Checks how the app reaches the card through the secure element session. It covers reads through
 * the JavaScriptInterface bridge after ActivateOID, and the SEError dialog for a missing card
 * file, for a SIM serial that matches no card and for no SIM. It also shows that cached sectors
 * answer while another holder has the session lock, but reads after clearCache wait for it. Card
 * contents come from the file named by the paybus.card property.
 */
package es.alnotro.android.paybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;

import com.calnelio.tsm.secureElementLayer.manager.SEConnectionManager;
import com.calnelio.tsm.secureElementLayer.manager.SESession;

import org.junit.Test;

public class SecureElementTest extends AppHarness {

    @Test
    public void startReachesTheCardThroughTheSession() throws Exception {
        startHome();
        bridge(() -> { jsHub().ActivateOID(SOID, SMAID); return null; });
        assertEquals("04A1B2C3D4E5F6", bridge(() -> jsHub().GetUID()));
    }

    @Test
    public void noCardShowsTheSecureElementDialogWhoseButtonExits() {
        // An empty paybus.card leaves no card to find, so setup fails once the license is
        // accepted, and no page loads.
        System.setProperty("paybus.card", "");
        start(null);
        click(dialog("Main"), R.id.licenseAcceptButton);
        DialogFragment error = awaitDialog("SEError");
        assertTrue(text(error, R.id.errorText).contains("No se encuentra el elemento seguro"));
        assertEquals("Salir", text(error, R.id.errorDismissButton));
        click(error, R.id.errorDismissButton);
        assertTrue(activity.isFinishing());
        assertNull(url());
    }

    @Test
    public void aSimOfAnotherSerialShowsAddConnectionsMessage() {
        setSimSerial("89349999999999999999");
        start(null);
        click(dialog("Main"), R.id.licenseAcceptButton);
        assertTrue(text(awaitDialog("SEError"), R.id.errorText)
                .contains("addSEConnection error: No SIM with unique ID 8934999999999999999"));
    }

    @Test
    public void noSimShowsTheConnectionError() {
        setSimSerial(null);
        start(null);
        click(dialog("Main"), R.id.licenseAcceptButton);
        assertTrue(text(awaitDialog("SEError"), R.id.errorText).contains("SE Connection error"));
    }

    @Test
    public void cardReadsOfTheBridge() throws Exception {
        startHome();
        JavaScriptInterface hub = jsHub();
        // No OID has been activated yet, so GetActiveSOID answers an empty string, not null.
        assertEquals("", bridge(hub::GetActiveSOID));
        bridge(() -> { hub.ActivateOID(SOID, SMAID); return null; });
        assertEquals(SOID, prefs().getString("activeSOID", null));
        assertEquals(SOID, bridge(hub::GetActiveSOID));
        // The lower-case SOID still counts as favourite, so this comparison ignores case.
        assertTrue(hub.IsCityFavourite(SOID.toLowerCase()));
        assertFalse(hub.IsCityFavourite("F0010203040506070810"));
        assertTrue(bridge(() -> hub.IsCityAvailable("F0010203040506070810", SMAID)));
        assertFalse(bridge(() -> hub.IsCityAvailable("F0FF", SMAID)));

        // block 0 is the UID, padded; blocks 1 and 2 come from the card
        assertEquals("04A1B2C3D4E5F6000000000000000000", bridge(() -> hub.ReadBlock(0)));
        assertEquals("101112131415161718191A1B1C1D1E1F", bridge(() -> hub.ReadBlockSilent(1)));
        assertEquals("303132333435363738393A3B3C3D3E3F", bridge(() -> hub.ReadBlock(5)));
        assertNull(bridge(() -> hub.ReadBlock(3)));
    }

    @Test
    public void cachedSectorsNeedNoLockAndReadsAfterClearCacheWaitForIt() throws Exception {
        startHome();
        JavaScriptInterface hub = jsHub();
        bridge(() -> { hub.ActivateOID(SOID, SMAID); return null; });
        // This first read caches its data, so reading block 4 again while the test holds the lock
        // still answers at once.
        assertEquals("202122232425262728292A2B2C2D2E2F", bridge(() -> hub.ReadBlock(4)));

        SESession other = SEConnectionManager.getInstance().getSESession("SIM1");
        other.acquireLock();
        assertEquals("202122232425262728292A2B2C2D2E2F", bridge(() -> hub.ReadBlock(4)));
        // After clearCache, block 6 must come from the card, so the read blocks until the thread
        // below releases the lock after 1200 ms; the check of at least 1000 ms leaves 200 ms of
        // slack.
        hub.clearCache();
        new Thread(() -> {
            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                // released at once
            }
            other.releaseLock();
        }).start();
        long started = System.currentTimeMillis();
        assertEquals("404142434445464748494A4B4C4D4E4F", bridge(() -> hub.ReadBlock(6)));
        assertTrue(System.currentTimeMillis() - started >= 1000);
    }
}
