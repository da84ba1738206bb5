/*
 * The reader-level checked exception; Connection.GetUid wraps it in a ConnectionException.
 */
package com.jallevia.nfc.reader.handler.exception;

public class NFCReaderException extends Exception {

	public NFCReaderException(String message) {
		super(message);
	}
}
