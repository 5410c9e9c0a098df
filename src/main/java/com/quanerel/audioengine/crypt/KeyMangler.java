/*
 * Converts between byte arrays and hexadecimal strings, two characters per byte; bytesToKeyString
 * writes lowercase pairs and keyStringToBytes parses either case.
 */
package com.quanerel.audioengine.crypt;

import java.util.Formatter;

public class KeyMangler {

	public static byte[] keyStringToBytes (String keyString) {
		// With an odd-length string the last substring runs past the end and throws.
		byte[] retval = new byte[keyString.length()/2]; 
		
		for (int i = 0, j = 0; i < keyString.length(); i += 2, ++j) {
			retval[j] = (byte) Integer.parseInt(keyString.substring(i, i + 2), 16);
		}
		return retval;
	}
	
	public static String bytesToKeyString(final byte[] ba) {
		final StringBuilder b = new StringBuilder();
		final Formatter f = new Formatter(b);

		for (int i = 0; i < ba.length; ++i) {
			f.format("%02x", ba[i] & 0xff);
		}
		f.flush();
		f.close();

		return b.toString();
	}
}
