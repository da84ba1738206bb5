package com.jallevia.nfc.connection.mifare;

/**
 * The MAD cannot describe the requested layout.
 */
public class MAD1Exception extends Exception {

	public MAD1Exception(String message) {
		super(message);
	}
}
