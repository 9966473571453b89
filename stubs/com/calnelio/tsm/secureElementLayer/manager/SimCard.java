// Stand-in for the SIM card itself (see SEConnectionManager): the content of a card image and the
// answers that the card gives to the commands the app and its libraries send.
package com.calnelio.tsm.secureElementLayer.manager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simulated SIM that answers command APDUs from a card image read once by load. Unlike a real
 * SIM, whose PIN try counter and applet states persist in the card, every change here lives only
 * in memory, and the card is rebuilt from the image file each time
 * SEConnectionManager.requestService runs. So failed PIN tries, a blocked PIN and activations all
 * reset then.
 */
class SimCard {
    static final byte[] SW_OK = {(byte) 0x90, 0x00};
    static final byte[] SW_NO_APPLET = {0x6A, (byte) 0x82};
    static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x88};
    static final byte[] SW_BLOCKED = {0x69, (byte) 0x83};
    static final byte[] SW_NO_INS = {0x6D, 0x00};

    /** The lock state of the card's reader. */
    static class Reader {
        final SimCard card;
        SESession lockOwner;
        int lockCount;

        Reader(SimCard card) {
            this.card = card;
        }
    }

    static class Applet {
        boolean active;
        String label;
    }

    String iccid = "";
    byte[] uid = new byte[0];
    byte[] pin;
    int pinTries;
    int pinTriesMax;
    final Map<String, Applet> applets = new LinkedHashMap<>();
    /** Sector data by "SMAID/SOID/sector", all in upper case hex. */
    final Map<String, byte[]> sectors = new HashMap<>();

    static SimCard load(String path) throws IOException {
        SimCard card = new SimCard();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 4);
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "iccid":
                    card.iccid = f[1];
                    break;
                case "uid":
                    card.uid = hex(f[1]);
                    break;
                case "pin":
                    card.pin = hex(f[1]);
                    card.pinTries = card.pinTriesMax = Integer.parseInt(f[2]);
                    break;
                case "applet":
                    Applet applet = new Applet();
                    applet.active = f[2].equals("on");
                    applet.label = f.length > 3 ? f[3] : "";
                    card.applets.put(f[1].toUpperCase(), applet);
                    break;
                case "sector":
                    String[] s = line.trim().split("\\s+");
                    card.sectors.put(s[1].toUpperCase() + "/" + s[2].toUpperCase() + "/" + Integer.parseInt(s[3]), hex(s[4]));
                    break;
                default:
                    throw new IOException("Unknown card image line: " + line);
            }
        }
        return card;
    }

    byte[] process(SESession session, byte[] c) {
        int cla = c[0] & 0xFF, ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
        byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, Math.min(c.length, 5 + (c[4] & 0xFF))) : new byte[0];
        String selected = session.selected == null ? null : toHex(session.selected);
        if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
            // SELECT by AID
            if (!applets.containsKey(toHex(data))) {
                return SW_NO_APPLET;
            }
            session.selected = data;
            return SW_OK;
        }
        if (cla == 0x80 && ins == 0xCA && p1 == 0x00 && p2 == 0x01) {
            // GET UID
            return concat(uid, SW_OK);
        }
        if (cla == 0x80 && ins == 0xCF && p1 == 0xFF && p2 == 0x2B && data.length > 1) {
            // READ of one sector of a MIFARE object: SOID then the sector number
            String soid = toHex(Arrays.copyOf(data, data.length - 1));
            byte[] sector = sectors.get(selected + "/" + soid + "/" + (data[data.length - 1] & 0xFF));
            return sector == null ? SW_NOT_FOUND : concat(new byte[] {data[data.length - 1]}, concat(sector, SW_OK));
        }
        if (cla == 0x80 && ins == 0x51 && p1 == 0x01 && p2 == 0x00) {
            // ACTIVATE of a MIFARE object
            return holdsObject(selected, toHex(data)) ? SW_OK : SW_NOT_FOUND;
        }
        if (cla == 0x80 && ins == 0xF2 && p1 == 0x40) {
            // GET STATUS of the applications: E3 { 4F AID, 50 label, 9F70 life cycle, contactless }
            byte[] out = new byte[0];
            for (Map.Entry<String, Applet> e : applets.entrySet()) {
                byte[] aid = hex(e.getKey());
                byte[] label = e.getValue().label.getBytes(StandardCharsets.UTF_8);
                byte[] entry = concat(concat(tlv(new byte[] {0x4F}, aid), tlv(new byte[] {0x50}, label)),
                        tlv(new byte[] {(byte) 0x9F, 0x70}, new byte[] {0x07, (byte) (e.getValue().active ? 1 : 0)}));
                out = concat(out, tlv(new byte[] {(byte) 0xE3}, entry));
            }
            return concat(out, SW_OK);
        }
        if (cla == 0x80 && ins == 0xF0 && p1 == 0x01 && data.length > 2 && data[0] == 0x4F) {
            // SET STATUS of the contactless state: 01 activates, 00 deactivates
            Applet applet = applets.get(toHex(Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF))));
            if (applet == null) {
                return SW_NOT_FOUND;
            }
            applet.active = p2 == 0x01;
            return SW_OK;
        }
        if (cla == 0x00 && ins == 0x20 && p1 == 0x00 && p2 == 0x80 && pin != null) {
            // VERIFY PIN: 63Cx gives the tries left, 6983 a blocked PIN
            if (pinTries == 0) {
                return SW_BLOCKED;
            }
            if (Arrays.equals(pin, data)) {
                pinTries = pinTriesMax;
                return SW_OK;
            }
            pinTries--;
            return new byte[] {0x63, (byte) (0xC0 | pinTries)};
        }
        // Anything not matched above gets 6D00 here. That includes a command with another class
        // byte, such as a SELECT on logical channel 1 with CLA 01, which a real card answers with
        // 6E00. It also includes a VERIFY when the image sets no PIN.
        return SW_NO_INS;
    }

    private boolean holdsObject(String smaid, String soid) {
        for (String key : sectors.keySet()) {
            if (key.startsWith(smaid + "/" + soid + "/")) {
                return true;
            }
        }
        return false;
    }

    private static byte[] tlv(byte[] tag, byte[] value) {
        return concat(concat(tag, new byte[] {(byte) value.length}), value);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hex(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
