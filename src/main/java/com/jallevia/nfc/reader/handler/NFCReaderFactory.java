/*
 * Lazily creates one shared factory and maps a reported reader name to a handler by prefix.
 */
package com.jallevia.nfc.reader.handler;

import com.jallevia.nfc.reader.handler.exception.NFCReaderException;

public final class NFCReaderFactory {

	private static NFCReaderFactory instance;

	private NFCReaderFactory() {
	}

	public static synchronized NFCReaderFactory getInstance() {
		if (instance == null) {
			instance = new NFCReaderFactory();
		}

		return instance;
	}

	public NFCReaderHandler getHandler(String readerName)
			throws NFCReaderException {
		// Names beginning with DE_620L or DE_620R also pass the first test; every match yields the
		// same handler type, so the order of the tests doesn't matter.
		if (readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_620) ||
				readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_620L) ||
				readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_620R) ||
				readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_ABCM)||
				readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DRAGON) ||
				readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_DRAGON_CCID) ||
				readerName.startsWith(JalleviaNFCReaderHandler.READER_NAME_iTOUCH_09)) 
		{

			return new JalleviaNFCReaderHandler(readerName);

		} 
		
		// Any other name, including an empty one, ends here; a null name throws
		// NullPointerException at startsWith first.
		throw new NFCReaderException("Reader not supported !");
	}
}
