/*
 * Drives one controller applet on one reader with GlobalPlatform APDUs. retrieveObjectList and the
 * setAppletStatus variants build a command and pass it to run(). run() opens a session, takes the
 * SE lock with retries, selects this controller's applet, sends VERIFY when a PIN is given, then
 * sends the command, and always releases the lock. check() turns the status word into exceptions,
 * and the GET STATUS answer is parsed into the holder map that every controller shares.
 * setAppletStatus ends by reading the card again, so it returns the card's state rather than the
 * requested one.
 */
package com.calnelio.tsm.serviceactivation.controller;

import com.calnelio.tsm.secureElementLayer.manager.SESession;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionTimeoutException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.serviceactivation.b.f;
import com.calnelio.tsm.serviceactivation.manager.AppletStatus;
import com.calnelio.tsm.serviceactivation.manager.ContactlessStatus;
import com.calnelio.tsm.serviceactivation.manager.PINVerificationFailedException;
import com.calnelio.tsm.serviceactivation.manager.ServiceActivationException;
import com.calnelio.tsm.serviceactivation.manager.ServiceNotFoundException;
import com.calnelio.tsm.serviceactivation.session.SessionOpener;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Controller of one type on one reader: it selects its controller applet and reads or changes
 * the contactless state of the card's applets with GlobalPlatform's GET STATUS and SET STATUS.
 * The applets read are kept in the process's status holder (f.b().a()), keyed by AID in hex.
 */
public class GlobalPlatformController implements AppletListController {
	static final int SW_OK = 0x9000;
	static final int SW_NOT_FOUND = 0x6A88;
	/** The SE lock is tried this many times, LOCK_WAIT_MS apart, before giving up. */
	static final int LOCK_TRIES = 10;
	static final long LOCK_WAIT_MS = 50;

	private final int type;
	private final String seInstance;
	private final String aid;

	public GlobalPlatformController(int type, String seInstance, String aid) {
		this.type = type;
		this.seInstance = seInstance;
		this.aid = aid;
	}

	public int getType() {
		return type;
	}

	@Override
	public Map<String, AppletStatus> retrieveObjectList(boolean consider)
			throws ServiceActivationException, SEException, UnsupportedEncodingException {
		// The holder map is one per process and shared by every controller, so it is read and
		// refilled under its monitor, and one controller's read replaces the applets another
		// controller read.
		Map<String, AppletStatus> statusList = f.b().a();
		synchronized (statusList) {
			// With consider true, a non-empty holder is returned without touching the card, even
			// if another controller filled it; an empty holder always leads to a card read.
			if (consider && !statusList.isEmpty()) {
				return statusList;
			}
			// GET STATUS of the applications, each one in an E3 template
			byte[] response = check(run(null, hex("80F24000024F00")));
			// Cleared only after check() accepted the answer, so a failed read leaves the previous
			// list in place.
			statusList.clear();
			int i = 0;
			// The last two bytes are the status word, so the walk stops before them; each outer
			// element is a tag byte, a one-byte length and that many bytes of inner TLVs, and the
			// outer tag is not checked.
			while (i < response.length - 2) {
				// Example: for E3 09 4F 02 A0 01 9F 70 02 07 01 followed by 90 00, i is 0, the
				// length is 9, and end is 11, which is where the next element would start.
				int end = i + 2 + (response[i + 1] & 0xFF);
				AppletStatus status = new AppletStatus();
				for (int j = i + 2; j < end; ) {
					// A first tag byte with its low five bits all set takes a second byte, so 9F
					// becomes tag 9F70 while 4F and 50 stay one byte; the length after the tag is
					// always read from a single byte.
					boolean twoByteTag = (response[j] & 0x1F) == 0x1F;
					int tag = twoByteTag ? ((response[j] & 0xFF) << 8) | (response[j + 1] & 0xFF) : response[j] & 0xFF;
					int at = j + (twoByteTag ? 2 : 1);
					int len = response[at] & 0xFF;
					byte[] value = new byte[len];
					System.arraycopy(response, at + 1, value, 0, len);
					// In the example, the 4F value gives AID A001, and the 9F70 value 07 01 has
					// second byte 1, which means activated; any other second byte means
					// deactivated, and a 9F70 of another length leaves the status unset.
					if (tag == 0x4F) {
						status.setAid(toHex(value));
					} else if (tag == 0x50) {
						status.setLabel(new String(value, "UTF-8"));
					} else if (tag == 0x9F70 && len == 2) {
						status.setStatus(value[1] == 1 ? ContactlessStatus.STATUS_ACTIVATED
								: ContactlessStatus.STATUS_DEACTIVATED);
					}
					// Tags other than these three are skipped by their length.
					j = at + 1 + len;
				}
				// A later element with the same AID replaces the earlier one, and the map keeps
				// the card's order.
				statusList.put(status.getAid(), status);
				i = end;
			}
			return statusList;
		}
	}

	@Override
	public ContactlessStatus getAppletStatus(String aid)
			throws ServiceActivationException, SEException, UnsupportedEncodingException {
		// Always reads the card again; the key is uppercased because toHex writes uppercase
		// digits, so a lowercase AID still matches.
		AppletStatus status = retrieveObjectList(false).get(aid.toUpperCase());
		if (status == null) {
			throw new ServiceNotFoundException("Applet not found: " + aid);
		}
		return status.getStatus();
	}

	@Override
	public ContactlessStatus setAppletStatus(String aid, ContactlessStatus targetState)
			throws ServiceActivationException, SEException, UnsupportedEncodingException {
		return setAppletStatus(aid, targetState, null);
	}

	@Override
	public ContactlessStatus setAppletStatus(String aid, ContactlessStatus targetState, byte[] pinCode)
			throws ServiceActivationException, SEException, UnsupportedEncodingException {
		// STATUS_UNKNOWN is rejected before any card access.
		if (targetState != ContactlessStatus.STATUS_ACTIVATED && targetState != ContactlessStatus.STATUS_DEACTIVATED) {
			throw new ServiceActivationException("Target state not settable: " + targetState);
		}
		byte[] verify = null;
		if (pinCode != null) {
			// VERIFY is 00 20 00 80, then the PIN length as Lc, then the PIN bytes, so a four-byte
			// PIN gives nine bytes.
			verify = new byte[5 + pinCode.length];
			System.arraycopy(hex("00200080"), 0, verify, 0, 4);
			verify[4] = (byte) pinCode.length;
			System.arraycopy(pinCode, 0, verify, 5, pinCode.length);
		}
		byte[] appletAid = hex(aid);
		// SET STATUS is 80 F0 01, then P2 01 to activate or 00 to deactivate, then Lc, then the
		// AID inside tag 4F. For AID A001 and activation this gives 80 F0 01 01 04 4F 02 A0 01,
		// where Lc is the AID length plus two.
		byte[] setStatus = new byte[7 + appletAid.length];
		System.arraycopy(hex("80F001"), 0, setStatus, 0, 3);
		setStatus[3] = (byte) (targetState == ContactlessStatus.STATUS_ACTIVATED ? 0x01 : 0x00);
		setStatus[4] = (byte) (appletAid.length + 2);
		setStatus[5] = 0x4F;
		setStatus[6] = (byte) appletAid.length;
		System.arraycopy(appletAid, 0, setStatus, 7, appletAid.length);
		check(run(verify, setStatus));
		// Returns the state read back from the card, which may differ from targetState.
		return getAppletStatus(aid);
	}

	/**
	 * Opens a session on the reader, takes its lock, selects the controller applet, sends the PIN
	 * (when there is one) and then the command, and returns the command's response.
	 */
	private byte[] run(byte[] verify, byte[] command) throws ServiceActivationException, SEException {
		// A session is opened on every call, and a missing session ends the call before any lock
		// is taken.
		SESession session = SessionOpener.openSession(seInstance);
		if (session == null) {
			throw new SEConnectionException("No session on reader " + seInstance);
		}
		// Lock attempts are LOCK_WAIT_MS apart, so there are 9 sleeps of 50 ms, about 450 ms,
		// before the tenth failure becomes SEConnectionTimeoutException wrapping the last lock
		// error.
		for (int tries = 1; ; tries++) {
			try {
				session.acquireLock();
				break;
			} catch (SEException e) {
				if (tries == LOCK_TRIES) {
					throw new SEConnectionTimeoutException(e);
				}
				try {
					Thread.sleep(LOCK_WAIT_MS);
				} catch (InterruptedException ie) {
					throw new SEConnectionTimeoutException(ie);
				}
			}
		}
		// The lock is held from here on, and finally frees it whether the select, the VERIFY or
		// the command fails.
		try {
			// Selects by the controller's own AID from the constructor, not by the target applet's
			// AID; an empty AID gives a select with Lc 0.
			byte[] controllerAid = hex(aid);
			byte[] select = new byte[5 + controllerAid.length];
			System.arraycopy(hex("00A40400"), 0, select, 0, 4);
			select[4] = (byte) controllerAid.length;
			System.arraycopy(controllerAid, 0, select, 5, controllerAid.length);
			if (statusWord(session.exchangeData(select)) != SW_OK) {
				throw new SEConnectionException("Controller applet not selectable: " + aid);
			}
			if (verify != null) {
				int sw = statusWord(session.exchangeData(verify));
				// A status of 63Cx reports x remaining tries, so 63C2 reports 2, and 6983 reports
				// 0; either way the command is never sent.
				if ((sw & 0xFFF0) == 0x63C0 || sw == 0x6983) {
					throw new PINVerificationFailedException("PIN verification failed", sw == 0x6983 ? 0 : sw & 0x0F, sw);
				}
				if (sw != SW_OK) {
					throw new ServiceActivationException("VERIFY failed: " + Integer.toHexString(sw), sw);
				}
			}
			// The command's answer is returned unchecked; the callers pass it to check().
			return session.exchangeData(command);
		} finally {
			session.releaseLock();
		}
	}

	/**
	 * A response shorter than two bytes gets status -1, so it falls into the general
	 * ServiceActivationException that carries the status word.
	 */
	private static byte[] check(byte[] response) throws ServiceActivationException {
		int sw = statusWord(response);
		if (sw == SW_NOT_FOUND) {
			throw new ServiceNotFoundException("Not found on the card");
		}
		if (sw != SW_OK) {
			throw new ServiceActivationException("Card answered " + Integer.toHexString(sw), sw);
		}
		return response;
	}

	private static int statusWord(byte[] response) {
		return response.length < 2 ? -1
				: ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
	}

	private static byte[] hex(String s) {
		// Two hex digits make each byte, so an odd last digit is dropped and an empty string gives
		// an empty array; a non-hex digit makes parseInt throw NumberFormatException.
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
