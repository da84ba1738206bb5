/*
 * The ConnectionException that T2TConnection methods declare; it carries only a message.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class T2TConnectionException extends ConnectionException {

	public T2TConnectionException(String message) {
		super(message);
	}
}
