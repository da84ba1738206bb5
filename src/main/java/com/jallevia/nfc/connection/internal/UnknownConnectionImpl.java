/*
 * Connection for a tag whose type is not recognised; it only passes the reader and ATR on to
 * Connection.
 */
package com.jallevia.nfc.connection.internal;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.UnknownConnection;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.handler.ATR;
import com.jallevia.nfc.reader.handler.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;

public class UnknownConnectionImpl extends Connection implements ITagConnection,
		UnknownConnection {
	protected static final String TAG = "NFCTAG Unknown";
	
	public UnknownConnectionImpl(JalleviaReader jalleviaReader,ATR atr) throws NFCReaderException {
		super(jalleviaReader, atr);
	}

	/**
	 * Returns null for every level, so this connection type yields no Tag.
	 */
	public Tag GetTag(int level) {
		return null;
	}

}
