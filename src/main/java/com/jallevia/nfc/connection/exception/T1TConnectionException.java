/*
 * The ConnectionException that T1TConnection methods declare; it carries only a message.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class T1TConnectionException extends ConnectionException {

	public T1TConnectionException(String message) {
		super(message);
	}
}
