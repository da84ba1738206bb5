/*
 * Adapts the JalleviaReader to the NFCReaderHandler interface for the reader names listed here.
 * Card presence is polled by finding a tag and checking for an ATR. getTagConnection reads the
 * first historical byte of that ATR to pick a Type 1 to 4 connection class, and splits Type 2
 * further by the last historical byte. Every connection shares the one JalleviaReader, whose port
 * open() initializes and close() releases. Failures while typing a tag yield null rather than
 * exceptions.
 */
package com.jallevia.nfc.reader.handler;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.internal.T1TConnectionImpl;
import com.jallevia.nfc.connection.internal.T2TConnectionImpl;
import com.jallevia.nfc.connection.internal.T3TConnectionImpl;
import com.jallevia.nfc.connection.internal.T4TConnectionImpl;
import com.jallevia.nfc.connection.mifare.internal.MifareTagConnectionImpl;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.p2p.connection.P2PConnection;
import com.jallevia.nfc.p2p.connection.P2PConnectionImpl;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.MifareClassic;
import com.jallevia.nfc.tag.utils.ATR_Defs;

public class JalleviaNFCReaderHandler implements NFCReaderHandler {

	/**
	 * Created in the constructor and never reassigned; every method here delegates to it, and each
	 * connection built in getTagConnection receives this same instance.
	 */
	private JalleviaReader jalleviaReader = null;

	/* ------------------------------------------------------------------------- */
	/* STATIC MEMBERS */
	/* ------------------------------------------------------------------------- */

	public static final String READER_NAME_DE_620 = "Jallevia DE-620 Contactless";
	public static final String READER_NAME_DE_620L = "Jallevia DE-620L Contactless";
	public static final String READER_NAME_DE_620R = "Jallevia DE-620R Contactless";
	/**
	 * NFCReaderFactory matches these names with a case-sensitive startsWith, so the capital V here
	 * and in DRAGON_CCID must appear exactly so in a reported name.
	 */
	public static final String READER_NAME_DE_ABCM = "JalleVia DE-ABCM";

	public static final String READER_NAME_DRAGON = "Jallevia Dragon Contactless";
	public static final String READER_NAME_DRAGON_CCID = "JalleVia DRAGON NFC";

	public static final String READER_NAME_iTOUCH_09 = "iTouch09";

	public JalleviaNFCReaderHandler(String readerName) throws NFCReaderException {
		// Construction only records the name and fetches the native instance; the port is
		// initialized later by open().
		jalleviaReader = new JalleviaReader(readerName);
	}

	@Override
	public boolean isCardPresent() throws NFCReaderException {
		return jalleviaReader.isCardPresent();
	}

	@Override
	public ITagConnection getTagConnection() {

		ITagConnection connection = null;

		try {
			// getATR returns null when no tag is found, and a low nibble of zero yields empty
			// historical bytes; the resulting NullPointerException or index error is caught below
			// and turned into a null result.
			ATR atr = jalleviaReader.getATR();
			byte[] historicalBytes = atr.getHistoricalBytes();
			byte type = historicalBytes[0];

			if (ATR_Defs.isSupportedType1Tag(type)) {

				connection = new T1TConnectionImpl(jalleviaReader, atr);

			} else if (ATR_Defs.isSupportedType2Tag(type)) {

				// the last historical byte identifies the tag subtype
				byte mifareType = historicalBytes[historicalBytes.length-1];

				// Only the two MifareClassic constants and 49 produce a connection; any other
				// subtype leaves connection null.
				switch (mifareType) {
					case MifareClassic.MIFARE_CLASSIC_1k:
					case MifareClassic.MIFARE_CLASSIC_4k:
						connection = new MifareTagConnectionImpl(jalleviaReader, atr);
						break;
					case 49:
						connection = new T2TConnectionImpl(jalleviaReader, atr);
						break;
					default:
						break;
				}

			} else if (ATR_Defs.isSupportedType3Tag(type)) {

				connection = new T3TConnectionImpl(jalleviaReader, atr);

			} else if (ATR_Defs.isSupportedType4Tag(type)) {

				connection = new T4TConnectionImpl(jalleviaReader, atr);

			} else {
				connection = null;
			}

			return connection;
		} catch (NFCReaderException e) {
			// Both catches return null, so callers cannot tell an unsupported tag, a missing card
			// and a reader error apart.
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public P2PConnection getP2PConnection() throws NFCReaderException, ConnectionException {
		return new P2PConnectionImpl(jalleviaReader,null);
	}

	/**
	 * Last poll result of waitForCardPresent, reset at the start of each call and read nowhere
	 * else.
	 */
	private boolean isCardPresent = false;
	
	@Override
	public boolean waitForCardPresent(long timeOutInMillis)
			throws NFCReaderException 
	{
		isCardPresent = false;
		
		long startTime = System.currentTimeMillis();

		
		// Example: a timeout of 120 ms polls at about 0, 50 and 100 ms, then breaks once rest
		// drops to zero or below; a timeout of 0 or less returns false without polling.
		while (!isCardPresent) {
            long currentTime = System.currentTimeMillis();
            long dTime = currentTime - startTime;
            long rest = timeOutInMillis - dTime;

            if (rest <= 0) 
            	break;
            
            // Exceptions from the poll propagate to the caller, and a found card still waits out
            // the 50 ms sleep before the loop condition ends the wait.
            isCardPresent = this.isCardPresent();
            try {
	   			 Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// an interrupt cancels the wait and stays set for the caller
				Thread.currentThread().interrupt();
				break;
			}
			
		}

		return isCardPresent;
	}

	@Override
	public boolean waitForCardAbsent(long timeOutInMillis)
			throws NFCReaderException {
		// Polls every 50 ms, like waitForCardPresent, until no card answers (true), the timeout
		// passes or the thread is interrupted (false).
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < timeOutInMillis) {
			// Checked before sleeping, so a card that is already gone returns true at once.
			if (!this.isCardPresent())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
		}
		return false;
	}
	
	@Override
	public int open() {
		try {
			// JalleviaReader.open throws unless the port initialization reports back the same port
			// number.
			return jalleviaReader.open();
		} catch (NFCReaderException e) {
			return -1;
		}
	}

	@Override
	public void close() {
		try {
			// Errors are printed, not rethrown, so close never fails for the caller.
			jalleviaReader.close();
		} catch (NFCReaderException e) {
			e.printStackTrace();
		}
	}
}
