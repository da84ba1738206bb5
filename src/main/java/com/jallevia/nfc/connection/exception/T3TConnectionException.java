/*
 * The ConnectionException that T3TConnection methods declare; it carries only a message.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class T3TConnectionException extends ConnectionException {

	public T3TConnectionException(String message) {
		super(message);
	}
}
