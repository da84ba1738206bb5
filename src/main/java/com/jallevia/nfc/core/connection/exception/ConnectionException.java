/*
 * The base checked exception of the connection layer, made from a message or a cause.
 */
package com.jallevia.nfc.core.connection.exception;

public class ConnectionException extends Exception {

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
