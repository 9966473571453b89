/*
 * Drives the first-run license dialog under Robolectric. Accepting it stores the LicenseV1Accepted
 * preference and lets the WebView load a page, and a later start skips the dialog. Rejecting it
 * finishes the activity. A device without Google Play services shows only the services' error
 * dialog, with no license dialog and no page.
 */
package es.alnotro.android.paybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LicenseTest extends AppHarness {

    @Test
    public void acceptStoresTheLicenseAndStartsTheSecureElementAndLaterStartsSkipIt() {
        start(null);
        DialogFragment license = dialog("Main");
        assertTrue(text(license, R.id.licenseText).contains("Condiciones de uso"));
        assertEquals("Aceptar", text(license, R.id.licenseAcceptButton));
        assertEquals("Rechazar", text(license, R.id.licenseRejectButton));
        // No page loads while the license is unanswered, so the WebView still has no URL; only the
        // accept click below lets loading go ahead.
        assertNull(url());

        click(license, R.id.licenseAcceptButton);
        assertTrue(prefs().getBoolean("LicenseV1Accepted", false));
        await("home page", () -> url() != null);
        // The activity is torn down fully, so the second start() can rely only on the stored
        // preference, and the missing dialog proves it was read.
        controller.pause().stop().destroy();

        start(null);
        assertNull(dialog("Main"));
        await("home page", () -> url() != null);
    }

    @Test
    public void rejectFinishesTheActivity() {
        start(null);
        click(dialog("Main"), R.id.licenseRejectButton);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("LicenseV1Accepted", false));
    }

    @Test
    public void withoutPlayServicesOnlyTheirErrorDialogShows() {
        // With the package removed, the services check fails with SERVICE_MISSING, which the error
        // message asserted below carries.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        start(null);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("SERVICE_MISSING"));
        assertNull(dialog("Main"));
        assertNull(url());
    }
}
