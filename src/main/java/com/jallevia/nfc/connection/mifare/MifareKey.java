package com.jallevia.nfc.connection.mifare;

/**
 * A six-byte MIFARE Classic key and whether it is key A or key B.
 */
public class MifareKey {

	/** MIFARE authentication command code for key A */
	public static final int KEY_TYPE_A = 96;
	/** MIFARE authentication command code for key B */
	public static final int KEY_TYPE_B = 97;

	private final int keyType;
	private final byte[] key;

	public MifareKey(int keyType, byte[] key) {
		this.keyType = keyType;
		this.key = key;
	}

	public int getKeyType() {
		return keyType;
	}

	public byte[] getKey() {
		return key;
	}
}
