// Stand-in for a session on the simulated SIM's reader (see SEConnectionManager): the reader's
// lock and the exchange of commands with the card.
package com.calnelio.tsm.secureElementLayer.manager;

import com.calnelio.tsm.secureElementLayer.protocol.SEException;

public class SESession {
    private final SimCard.Reader reader;
    /** The AID selected on this session's channel, or null. */
    byte[] selected;

    SESession(SimCard.Reader reader) {
        this.reader = reader;
    }

    /** Succeeds again for the session that holds the lock; each success needs a releaseLock. */
    public void acquireLock() throws SEException {
        synchronized (reader) {
            if (reader.lockOwner != null && reader.lockOwner != this) {
                throw new SEException("Secure element locked by another session");
            }
            reader.lockOwner = this;
            reader.lockCount++;
        }
    }

    public void releaseLock() {
        synchronized (reader) {
            if (reader.lockOwner == this && --reader.lockCount == 0) {
                reader.lockOwner = null;
            }
        }
    }

    public byte[] exchangeData(byte[] command) throws SEException {
        if (command == null || command.length < 4) {
            throw new SEException("Malformed command");
        }
        synchronized (reader.card) {
            return reader.card.process(this, command);
        }
    }
}
