/*
 * Builds a 15-character string at run time: it starts from a fixed value and derives each next
 * byte by subtracting a table entry and adding 11.
 */
package com.calnelio.tsm.serviceactivation.utils;

public class LibraryInfo {
	private static final byte[] encodedVersion = new byte[] {
		98,	93,	-6,	-125,	20,	6,  17,	7,	14, 9,  14,	-26,	24,	4,	18,	15,	-7,	25
	};
	
	public final static String getVersion() {
		byte[] u = encodedVersion;
		byte[] s = new byte[15];
		int d = 3, v = 55;
		for(int i=0;;i++) {
			s[i] = (byte) v;
			if(i == 14) break;
			v -= u[++d];
			v += 11;
		}
		return new String(s,0);
	}
}
