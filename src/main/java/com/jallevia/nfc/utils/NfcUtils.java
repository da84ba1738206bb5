package com.jallevia.nfc.utils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * Byte helpers shared by the tag connections. Integers are big-endian.
 */
public class NfcUtils {

	public static int bytesToInt(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
				| ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	public static byte[] intTo4Bytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Bytes from index from up to, not including, index to.
	 */
	public static byte[] copyOfRange(byte[] b, int from, int to) {
		return Arrays.copyOfRange(b, from, to);
	}

	/**
	 * The next size bytes of the stream; bytes the stream no longer holds stay zero.
	 */
	public static byte[] getBytesFromStream(int size, ByteArrayInputStream bais) {
		byte[] data = new byte[size];
		bais.read(data, 0, size);
		return data;
	}
}
