package com.jallevia.utils;

/**
 * Hex strings for logs and response checks: upper case, no separators.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * A null array gives an empty string, so a missing value can be logged.
	 */
	public static String bytesToHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(byteToHexString(b));
		}
		return sb.toString();
	}

	public static String toHexString(byte[] data) {
		return bytesToHexString(data);
	}

	public static String byteToHexString(byte b) {
		return "" + DIGITS[(b >> 4) & 0x0F] + DIGITS[b & 0x0F];
	}

	/**
	 * Two hex digits a byte, either case; e.g. "0aFF" gives 0A FF.
	 */
	public static byte[] hexStringToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
