/*
 * Exercises AppletStatusManager, its controllers and the shared status holder against the SIM
 * reader that each test connects before it runs. The manager is taken from getInstance(), and
 * release() after every test empties its controllers and the holder, so no test sees another's
 * registrations or cached applets. The tests cover registering and finding controllers, reading
 * the applet list from the card or from the holder, changing states with and without a PIN, the
 * errors for unknown applets, types and readers, and a direct session.
 */
package com.calnelio.tsm.serviceactivation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.calnelio.tsm.secureElementLayer.manager.SEConnectionManager;
import com.calnelio.tsm.secureElementLayer.manager.SESession;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionTimeoutException;
import com.calnelio.tsm.secureElementLayer.version.SEConnectionLibraryInfo;
import com.calnelio.tsm.serviceactivation.b.f;
import com.calnelio.tsm.serviceactivation.controller.AppletListController;
import com.calnelio.tsm.serviceactivation.manager.AppletStatus;
import com.calnelio.tsm.serviceactivation.manager.AppletStatusManager;
import com.calnelio.tsm.serviceactivation.manager.ContactlessStatus;
import com.calnelio.tsm.serviceactivation.manager.ControllerNotFoundException;
import com.calnelio.tsm.serviceactivation.manager.PINVerificationFailedException;
import com.calnelio.tsm.serviceactivation.manager.ServiceNotFoundException;
import com.calnelio.tsm.serviceactivation.session.SessionOpener;
import com.calnelio.tsm.serviceactivation.utils.LibraryInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AppletStatusManagerTest {
    /**
     * CRS is the controller applet selected by the MIFARE controllers; PAYMENT and BUS are applets
     * read from the card, and PIN is a PIN the card accepts.
     */
    static final String CRS = "A00000015143525300";
    static final String PAYMENT = "A0000000041010";
    static final String BUS = "A0000004765041590201";
    static final byte[] PIN = {0x31, 0x32, 0x33, 0x34};

    final AppletStatusManager manager = AppletStatusManager.getInstance();
    final Context context = RuntimeEnvironment.getApplication();
    String reader;

    /**
     * requestService answers through the listener, so the latch holds setup with no time limit
     * until notifyServiceReady runs, whatever service ids it gets; only then is the SIM added, and
     * its reader name is used by every test.
     */
    @Before
    public void connectTheSim() throws Exception {
        CountDownLatch ready = new CountDownLatch(1);
        SEConnectionManager se = SEConnectionManager.getInstance();
        se.requestService(context, serviceIds -> ready.countDown());
        ready.await();
        SEConfiguration config = new SEConfiguration();
        config.setType(SEConfiguration.SE_TYPE_SIM);
        config.setUniqueID("8934011234567890123");
        reader = se.addSEConnection(config);
    }

    @After
    public void release() {
        manager.release();
    }

    @Test
    public void controllersAreRegisteredAndFoundByReaderAidAndType() throws Exception {
        // The PPSE controller is given an empty AID and ends up under a non-empty one chosen by
        // the manager, which the loop below finds among the keys, each a map from reader to AID.
        AppletListController mifare = manager.addAppletController(reader, AppletStatusManager.CONTROLLER_TYPE_MIFARE_V1, CRS, context);
        AppletListController ppse = manager.addAppletController(reader, AppletStatusManager.CONTROLLER_TYPE_PPSE_INTERNAL, "", context);
        assertSame(mifare, manager.getController(reader, CRS));
        Map<String, AppletListController> bySE = manager.getControllerBySE(reader);
        assertEquals(2, bySE.size());
        assertSame(mifare, bySE.get(CRS));
        String ppseAid = null;
        for (Map<String, String> key : manager.getAppletListController().keySet()) {
            if (!key.get(reader).equals(CRS)) {
                ppseAid = key.get(reader);
            }
        }
        assertFalse(ppseAid.isEmpty());
        assertSame(ppse, manager.getController(reader, ppseAid));
        // both PPSE types share one default AID, so the second replaces the first
        AppletListController external = manager.addAppletController(reader, AppletStatusManager.CONTROLLER_TYPE_PPSE_EXTERNAL, "", context);
        assertEquals(2, manager.getAppletListController().size());
        assertSame(external, manager.getController(reader, ppseAid));

        // An unregistered AID gives ControllerNotFoundException whose message ends with the reader
        // name.
        try {
            manager.getController(reader, "A0FF");
            fail();
        } catch (ControllerNotFoundException e) {
            assertTrue(e.getMessage().endsWith(reader));
        }
        // Type 4 is refused, and nothing is added to the registry.
        try {
            manager.addAppletController(reader, 4, CRS, context);
            fail();
        } catch (ControllerNotFoundException e) {
            assertEquals(2, manager.getAppletListController().size());
        }
        // An empty reader name is refused with IllegalArgumentException.
        try {
            manager.getControllerBySE("");
            fail();
        } catch (IllegalArgumentException e) {
            // an SE must be named
        }
        // No controller of this type was registered, so a change by type alone finds none.
        try {
            manager.setAppletStatus(BUS, AppletStatusManager.CONTROLLER_TYPE_CRS_SAMSUNG, ContactlessStatus.STATUS_ACTIVATED);
            fail();
        } catch (ControllerNotFoundException e) {
            // no controller of that type
        }
    }

    @Test
    public void theObjectListComesFromTheCardOrFromTheHolder() throws Exception {
        AppletListController controller = manager.addAppletController(reader, AppletStatusManager.CONTROLLER_TYPE_MIFARE_V2, CRS, context);
        // With false the card is read; its four applets come back keyed by AID, with labels and
        // states from the card, and the map returned is the holder's own.
        Map<String, AppletStatus> list = controller.retrieveObjectList(false);
        assertEquals(4, list.size());
        AppletStatus payment = list.get(PAYMENT);
        assertEquals("Tarjeta de pago", payment.getLabel());
        assertEquals(ContactlessStatus.STATUS_DEACTIVATED, payment.getStatus());
        assertEquals(ContactlessStatus.STATUS_ACTIVATED, list.get(BUS).getStatus());
        assertSame(list, f.b().a());

        // A second session on the same reader holds the lock: the cached call still answers from
        // the holder without touching the card, but the uncached one runs out of lock attempts and
        // times out.
        SESession other = SEConnectionManager.getInstance().getSESession(reader);
        other.acquireLock();
        assertEquals(4, controller.retrieveObjectList(true).size());
        try {
            controller.retrieveObjectList(false);
            fail();
        } catch (SEConnectionTimeoutException e) {
            // the SE stayed locked
        } finally {
            // The lock is released even when the assertions fail, so later tests are not blocked.
            other.releaseLock();
        }
    }

    @Test
    public void statesAreReadAndChangedOnTheCard() throws Exception {
        manager.addAppletController(reader, AppletStatusManager.CONTROLLER_TYPE_MIFARE_V1, CRS, context);
        int type = AppletStatusManager.CONTROLLER_TYPE_MIFARE_V1;
        // States can be read with or without the reader; the change calls return the state read
        // back from the card.
        assertEquals(ContactlessStatus.STATUS_DEACTIVATED, manager.getAppletStatus(PAYMENT, type, reader));
        assertEquals(ContactlessStatus.STATUS_ACTIVATED, manager.getAppletStatus(BUS, type));

        assertEquals(ContactlessStatus.STATUS_ACTIVATED, manager.setAppletStatus(PAYMENT, type, reader, ContactlessStatus.STATUS_ACTIVATED));
        assertEquals(ContactlessStatus.STATUS_DEACTIVATED, manager.setAppletStatus(BUS, type, ContactlessStatus.STATUS_DEACTIVATED));
        assertEquals(ContactlessStatus.STATUS_DEACTIVATED, manager.setAppletStatus(PAYMENT, type, reader, ContactlessStatus.STATUS_DEACTIVATED, PIN));
        assertEquals(ContactlessStatus.STATUS_ACTIVATED, manager.setAppletStatus(BUS, type, ContactlessStatus.STATUS_ACTIVATED, PIN));
        assertEquals(ContactlessStatus.STATUS_DEACTIVATED, manager.getAppletStatus(PAYMENT, type, reader));

        // A wrong PIN stops the change at VERIFY, and the 2 remaining tries correspond to status
        // 63C2; the check that follows shows the state is unchanged, because SET STATUS was never
        // sent.
        try {
            manager.setAppletStatus(PAYMENT, type, ContactlessStatus.STATUS_ACTIVATED, new byte[] {0x30, 0x30, 0x30, 0x30});
            fail();
        } catch (PINVerificationFailedException e) {
            assertEquals(2, e.getRemainingPinTryCount());
        }
        assertEquals(ContactlessStatus.STATUS_DEACTIVATED, manager.getAppletStatus(PAYMENT, type));
        // Reading an AID missing from the card fails on the holder lookup; changing it fails
        // either on the card's 6A88 or on the lookup after the change.
        try {
            manager.getAppletStatus("A0FF", type, reader);
            fail();
        } catch (ServiceNotFoundException e) {
            // not on the card
        }
        try {
            manager.setAppletStatus("A0FF", type, ContactlessStatus.STATUS_ACTIVATED);
            fail();
        } catch (ServiceNotFoundException e) {
            // not on the card
        }
    }

    @Test
    public void releaseEmptiesTheControllersAndTheHolder() throws Exception {
        // Reading the card fills the holder, and release() has to empty both the holder and the
        // registry.
        manager.addAppletController(reader, AppletStatusManager.CONTROLLER_TYPE_MIFARE_V1, CRS, context).retrieveObjectList(false);
        assertFalse(f.b().a().isEmpty());
        manager.release();
        assertTrue(manager.getAppletListController().isEmpty());
        assertTrue(f.b().a().isEmpty());
    }

    @Test
    public void sessionOpenerAndVersions() throws Exception {
        // A session opened directly can exchange a SELECT; only the first answer byte is checked,
        // and the version checks look only at string contents and length.
        SESession session = SessionOpener.openSession(reader);
        byte[] response = session.exchangeData(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xA0, 0, 0, 0, 0x04, 0x10, 0x10});
        assertEquals((byte) 0x90, response[0]);
        assertEquals(15, LibraryInfo.getVersion().length());
        assertEquals("7.3-1.0-RELEASE", SEConnectionLibraryInfo.getVersion());
    }
}
