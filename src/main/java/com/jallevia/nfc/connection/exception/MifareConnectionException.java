/*
 * The ConnectionException for MIFARE sector and block access, made from a message or from the
 * exception that caused it.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class MifareConnectionException extends ConnectionException {

	public MifareConnectionException(String message) {
		super(message);
	}

	public MifareConnectionException(Exception cause) {
		super(cause);
	}
}
