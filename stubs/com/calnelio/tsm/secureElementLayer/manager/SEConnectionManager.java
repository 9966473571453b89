// Stand-in for the device's SIM secure element and its connection library (a device can't be had
// here): a simulated card read from the plain text card image that the system property
// paybus.card names (the README gives its format). With no image set there is no card.
package com.calnelio.tsm.secureElementLayer.manager;

import android.content.Context;

import com.calnelio.tsm.secureElementLayer.protocol.ISEServiceListener;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SEConnectionManager {
    public static final String CARD_PROPERTY = "paybus.card";
    static final int SIM_SERVICE_ID = 1;
    static final String SIM_READER = "SIM1";

    private static SEConnectionManager instance;
    private SimCard card;
    private final Map<String, SimCard.Reader> readers = new HashMap<>();

    public static synchronized SEConnectionManager getInstance() {
        if (instance == null) {
            instance = new SEConnectionManager();
        }
        return instance;
    }

    /** Loads the card image anew and reports the SIM's service from a thread of its own. */
    public synchronized void requestService(Context context, final ISEServiceListener listener) throws SEException {
        String image = System.getProperty(CARD_PROPERTY, "");
        try {
            card = image.isEmpty() ? null : SimCard.load(image);
        } catch (IOException e) {
            throw new SEException(e);
        }
        final int[] services = card == null ? new int[0] : new int[] {SIM_SERVICE_ID};
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.notifyServiceReady(services);
            }
        }, "SEService").start();
    }

    public synchronized String addSEConnection(SEConfiguration config) throws SEException {
        if (card == null) {
            throw new SEException("No secure element service");
        }
        if (config.getType() != SEConfiguration.SE_TYPE_SIM) {
            throw new SEException("No secure element of type " + config.getType());
        }
        if (config.getUniqueID() == null || config.getUniqueID().isEmpty()
                || !card.iccid.startsWith(config.getUniqueID())) {
            throw new SEException("No SIM with unique ID " + config.getUniqueID());
        }
        readers.put(SIM_READER, new SimCard.Reader(card));
        return SIM_READER;
    }

    public SESession getSESession(String readerName) {
        return getSESession(readerName, null);
    }

    /** clientName names the calling library; the simulated card serves every client alike. */
    public synchronized SESession getSESession(String readerName, String clientName) {
        SimCard.Reader reader = readers.get(readerName);
        return reader == null ? null : new SESession(reader);
    }
}
