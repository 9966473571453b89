/*
 * Opens an SE session on the named reader through the SEConnectionManager singleton; the second
 * argument is a string built from encodedBytes at each call.
 */
package com.calnelio.tsm.serviceactivation.session;

import com.calnelio.tsm.secureElementLayer.manager.SEConnectionManager;
import com.calnelio.tsm.secureElementLayer.manager.SESession;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

public final class SessionOpener {
	private static final byte[] encodedBytes = {116, -13, -118, -49, -19, -14,
			-5, 12, 5, -3, 35, -35, -18, 10, -14, 20, -20, 10, -7, 0 };

	public static SESession openSession(String readerName) throws SEException {
		SEConnectionManager manager = SEConnectionManager.getInstance();
		// The offset, length and start value all depend on encodedBytes[19], so editing that entry
		// changes every decoded byte.
		int offset = encodedBytes[19] - 1;
		int size = encodedBytes[19] * 3 + 17;
		byte[] decoded = new byte[size];
		int i = decoded.length - 1;
		int j = 0;
		int k = offset + 4;
		int m = 83 - encodedBytes[19] * 3;
		// Each byte is derived from the previous one using the encoded deltas.
		while (true) {
			k++;
			decoded[j] = (byte) m;
			if (j == i)
				break;
			m = m - encodedBytes[k] - 1;
			j++;
		}
		// The String(bytes, 0) constructor gives each char a zero high byte.
		return manager.getSESession(readerName, new String(decoded, 0));
	}
}
