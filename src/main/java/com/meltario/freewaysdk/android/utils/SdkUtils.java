/*
 * Static helpers for the SDK: two fixed int keys, header line building, IPv4 checks and random
 * indexes drawn from one SecureRandom shared by all calls.
 */
package com.meltario.freewaysdk.android.utils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Pattern;

class SdkUtils {
	private static final int FREEWAY_KEY = 0x5A3C96E1;
	private static final int ALTERNATE_KEY = 0x1E87C34B;
	private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
	private static final Random random = new SecureRandom();

	/** Hidden text is handed on as it is. */
	static String deobfuscate(String text) {
		return text;
	}

	static int getFreewayKey() {
		return FREEWAY_KEY;
	}

	static int getAlternateKey() {
		return ALTERNATE_KEY;
	}

	/** Appends one "name: value" header line. */
	static void appendHeaderField(StringBuilder builder, String name, String value) {
		// Lines end in CR LF, as HTTP header lines do.
		builder.append(name).append(": ").append(value).append("\r\n");
	}

	static boolean isIpv4Address(String address) {
		// A null address throws NullPointerException from matcher.
		return IPV4.matcher(address).matches();
	}

	static int getRandomIndex(int size) {
		// Returns 0 to size − 1; size must be positive, or nextInt throws
		// IllegalArgumentException.
		return random.nextInt(size);
	}
}
