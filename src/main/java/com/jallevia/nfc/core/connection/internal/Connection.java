package com.jallevia.nfc.core.connection.internal;

import com.jallevia.nfc.core.connection.IConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.reader.handler.ATR;
import com.jallevia.nfc.reader.handler.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

/**
 * Base of every connection: the reader, the ATR the card answered with, and its card id.
 */
public class Connection implements IConnection {

	/** PC/SC Get Data: the UID of the card in the field */
	private static final byte[] GET_UID = { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };

	protected JalleviaReader jalleviaReader;
	protected ATR atr;
	protected byte[] cardId;

	public Connection(JalleviaReader jalleviaReader, ATR atr) throws NFCReaderException {
		this.jalleviaReader = jalleviaReader;
		this.atr = atr;
	}

	/**
	 * The reply must end in 90 00; the bytes before it are the UID.
	 */
	public byte[] GetUid() throws ConnectionException {
		byte[] response;
		try {
			response = jalleviaReader.exchangeAPDU(GET_UID);
		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}
		if (!Hex.toHexString(response).endsWith("9000")) {
			throw new ConnectionException("Get UID failed: " + Hex.toHexString(response));
		}
		return NfcUtils.copyOfRange(response, 0, response.length - 2);
	}

	public ATR GetATR() {
		return atr;
	}

	@Override
	public void FindCard() throws ConnectionException {
		if (jalleviaReader.getATR() == null) {
			throw new ConnectionException("No card present");
		}
	}
}
