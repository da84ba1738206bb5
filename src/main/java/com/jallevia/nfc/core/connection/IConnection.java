package com.jallevia.nfc.core.connection;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public interface IConnection {

	/**
	 * Asks the reader for the card again; throws when no card answers.
	 */
	void FindCard() throws ConnectionException;
}
