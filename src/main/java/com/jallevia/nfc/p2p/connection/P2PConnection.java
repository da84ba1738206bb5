/*
 * Declares a peer-to-peer connection on top of IConnection. It covers sending and receiving NDEF
 * bytes under a service name, checking card presence, single link-level exchanges, and stopping or
 * starting RF polling. Its constants hold mode bytes and NPP framing values that implementations
 * write into their frames.
 */
package com.jallevia.nfc.p2p.connection;

import com.jallevia.nfc.core.connection.IConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;

/**
 * The Interface P2PConnection.
 */
public interface P2PConnection extends IConnection
{
	byte NFC_MODE_ACTIVE_INITIATOR = 0x41;
	byte NFC_MODE_PASSIVE_INITIATOR = 0x50;
	byte NFC_MODE_TARGET = 0x54;

	String SERVICENAME_ANDROID = "com.android.npp";
	byte NPP_VERSION = 0x01;
	byte[] NPP_NDEF_ENTRIES = new byte[]
	{
		0,
		0,
		0,
		1,
	};
	byte ACTION_CODE = 0x01;

	/**
	 * Returned by P2PConnectionImpl's SendNdef, instead of sending, when the framed command would
	 * be longer than 1024 bytes.
	 */
	int ERROR_SIZE_OVER = 1;
	
	int SendNdef(String serviceName, byte[] data) throws ConnectionException;
	
	byte[] ReceiveNdef(String serviceName) throws ConnectionException;

	/** Check for card. */
	boolean isPresentCard() throws NFCReaderException;

	byte[] LLC_Send_Symmetry() throws ConnectionException;

	byte[] LLC_Connect_Request() throws ConnectionException;

	void RFPollingStop() throws ConnectionException;

	void RFPollingStart() throws ConnectionException;

}
