package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.utils.Hex;

public class T4TConnectionException extends ConnectionException {

	public T4TConnectionException(String message) {
		super(message);
	}

	/**
	 * The tag's response, in hex, is the message.
	 */
	public T4TConnectionException(byte[] response) {
		super(Hex.bytesToHexString(response));
	}
}
