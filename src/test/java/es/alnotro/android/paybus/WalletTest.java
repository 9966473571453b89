/*
 * Exercises CheckEligibility on the JavaScript bridge against the wallet answers set in
 * walletServices. An eligible answer stores the MSISDN and is remembered in Eligibility_<service>
 * as the ICCID it was given for. A not-eligible answer, a failing result code, an unknown service
 * or an unbindable wallet each open a NotEligibleError or WalletError dialog. The tests check that
 * dialog's text, its button label, and the activity the button starts.
 */
package es.alnotro.android.paybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;

public class WalletTest extends AppHarness {

    /**
     * Runs CheckEligibility through bridge(); with forceCheck true the wallet is asked even when
     * an eligibility answer is already stored.
     */
    boolean check(String serviceId, boolean forceCheck) throws Exception {
        return bridge(() -> jsHub().CheckEligibility(serviceId, forceCheck));
    }

    @Test
    public void anEligibleServiceStoresTheMsisdnAndIsAnsweredFromPreferencesAfter() throws Exception {
        startHome();
        walletServices.put("bus", walletAnswer(0, "eligible", 0, "34600111222"));
        assertEquals("", jsHub().GetMSISDN());
        assertTrue(check("bus", false));
        assertEquals("34600111222", jsHub().GetMSISDN());
        // The eligibility preference stores the ICCID the answer was given for, not a boolean.
        assertEquals(ICCID, prefs().getString("Eligibility_bus", null));

        walletServices.put("bus", walletAnswer(0, "notEligible", 0x1, null));
        // The stored eligibility answers without asking the wallet, so the new notEligible answer
        // is seen only once forceCheck is true.
        assertTrue(check("bus", false));
        assertFalse(check("bus", true));
        // A stored ICCID that differs from the SIM's no longer counts, so the check answers false.
        prefs().edit().putString("Eligibility_bus", "89340000000000000000").commit();
        assertFalse(check("bus", false));
    }

    @Test
    public void notEligibleShowsTheReasonAndGotoWalletLaunchesTheWallet() throws Exception {
        startHome();
        // Registers an activity for the wallet's launcher intent, so the dialog's button has
        // something to start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.vodafone.mwallet");
        ResolveInfo walletApp = new ResolveInfo();
        walletApp.activityInfo = new ActivityInfo();
        walletApp.activityInfo.packageName = "com.vodafone.mwallet";
        walletApp.activityInfo.name = "com.vodafone.mwallet.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, walletApp);
        walletServices.put("bus", walletAnswer(0, "notEligible", 0x82, null));

        assertFalse(check("bus", false));
        DialogFragment dialog = awaitDialog("NotEligibleError");
        // The reason 0x82 appears in decimal as Código: 130.
        assertEquals("El servicio no está disponible para la tarjeta SIM.\n\nMás información en Vodafone Wallet.\n\nCódigo: 130",
                text(dialog, R.id.errorText).trim());
        assertEquals("Ir a Vodafone Wallet", text(dialog, R.id.errorDismissButton));
        click(dialog, R.id.errorDismissButton);
        assertEquals("com.vodafone.mwallet.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reasonsAndResultCodesPickTheirMessagesAndButtons() throws Exception {
        startHome();
        // Each case holds the result code, the reason bits, text the dialog must contain, the
        // button label and the name getName() must return; GotoWallet goes with the button that
        // leads to the wallet.
        Object[][] cases = {
                // reason bits, with the result code 0
                {0, 0x800, "suspendido", "Salir", "NotEligible"},
                {0, 0x1000, "restringido", "Salir", "NotEligible"},
                {0, 0x8000, "no es un cliente", "Ir a Vodafone Wallet", "GotoWallet"},
                {0, 0x10, "Servicio no disponible", "Ir a Vodafone Wallet", "GotoWallet"},
                // result codes
                {-101, 0, "Servicio no válido.\n\nCódigo de error: -101", "Salir", "NotEligible"},
                {-102, 0, "Sin conexión de red", "Salir", "NotEligible"},
                {-103, 0, "Error en Vodafone Wallet", "Salir", "NotEligible"},
                {-105, 0, "no está configurado", "Ir a Vodafone Wallet", "GotoWallet"},
                {-7, 0, "No se ha podido comprobar el servicio", "Salir", "NotEligible"},
        };
        for (Object[] c : cases) {
            walletServices.put("bus", walletAnswer((Integer) c[0], "notEligible", (Integer) c[1], null));
            assertFalse(check("bus", true));
            ErrorDialog dialog = (ErrorDialog) awaitDialog("NotEligibleError");
            assertTrue(c[2] + " in " + text(dialog, R.id.errorText), text(dialog, R.id.errorText).contains((String) c[2]));
            assertEquals(c[3], text(dialog, R.id.errorDismissButton));
            assertEquals(c[4], dialog.getName());
            // Dismissed and idled so that the next case's awaitDialog finds the new dialog, not
            // this one.
            dialog.dismiss();
            idle();
        }
        // walletServices holds no answer for this id, and the dialog reports error code -100; its
        // button finishes the activity.
        assertFalse(check("unknown", true));
        DialogFragment dialog = awaitDialog("NotEligibleError");
        assertTrue(text(dialog, R.id.errorText).contains("Servicio desconocido.\n\nCódigo de error: -100"));
        click(dialog, R.id.errorDismissButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnbindableWalletShowsTheInstallDialogWhoseButtonOpensTheStore() throws Exception {
        // When the wallet service cannot be bound, the check answers false and opens WalletError,
        // whose button starts a view intent for the wallet's store page instead of the wallet.
        device.declareComponentUnbindable(WALLET);
        startHome();
        assertFalse(check("bus", false));
        DialogFragment dialog = awaitDialog("WalletError");
        assertTrue(text(dialog, R.id.errorText).contains("Vodafone Wallet no está instalado"));
        assertEquals("Instalar Vodafone Wallet", text(dialog, R.id.errorDismissButton));
        click(dialog, R.id.errorDismissButton);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.vodafone.mwallet", store.getDataString());
    }
}
