/*
 * Contract for an NFC reader: open and close it, poll for card presence or absence within a
 * millisecond timeout, and obtain a tag or peer-to-peer connection to the present card.
 */
package com.jallevia.nfc.reader.handler;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.p2p.connection.P2PConnection;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;

public interface NFCReaderHandler {

	/**
	 * The Jallevia implementation returns the opened port number, or -1 on failure.
	 */
	int open();

	void close();

	boolean isCardPresent() throws NFCReaderException;

	/**
	 * In the Jallevia implementation, a timeout of zero or less returns false without polling.
	 */
	boolean waitForCardPresent(long timeOutInMillis) throws NFCReaderException;
	boolean waitForCardAbsent(long timeOutInMillis) throws NFCReaderException;

	ITagConnection getTagConnection() throws NFCReaderException,
			ConnectionException;

	P2PConnection getP2PConnection() throws NFCReaderException,
			ConnectionException;
}
