/*
 * Drives an NFC reader through fixed byte frames to move NDEF data to and from a peer device. Each
 * link-level helper builds a short frame, passes it to the inherited jalleviaReader's exchangeAPDU
 * and returns the raw reply. The private sendNdef chains these helpers in a state machine:
 * activate, connect, exchange symmetry frames, send the data in 128-byte pieces, then disconnect.
 * It reads each reply's first byte as a status and its second, masked with 0x7F, as a PDU type.
 * The public SendNdef and ReceiveNdef each send one framed command instead, and
 * RFPollingStop/Start repeat a fixed command up to three times.
 */
package com.jallevia.nfc.p2p.connection;

import android.util.Log;

import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.handler.ATR;
import com.jallevia.nfc.reader.handler.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;

public class P2PConnectionImpl extends Connection implements P2PConnection
{

	protected static final String TAG = "P2PConnectionImpl";

	/**
	 * Instantiates a new connection impl.
	 * 
	 * @param jalleviaReader
	 *            the nfc reader
	 * @param atr
	 *            the atr
	 * 
	 */
	public P2PConnectionImpl(JalleviaReader jalleviaReader, ATR atr)
			throws NFCReaderException
	{
		// Connection keeps the reader and ATR; the jalleviaReader field used by every method below
		// comes from that superclass.
		super(jalleviaReader, atr);
	}

	private byte MI_LLC_CONNECT_ERR = (byte) 0xA1;

	/**
	 * Largest number of data bytes sendNdef puts in one Information command; longer data is split
	 * into pieces of this size.
	 */
	private static final int MIU_DEFAULT = 128;

	/**
	 * Loops over LLC_State until state 5 resets it to 0, the only normal way out; a non-zero
	 * status byte in a reply throws instead. loop holds the bytes still to send and loopcnt the
	 * full pieces already sent.
	 */
	private void sendNdef(byte[] data) throws ConnectionException
	{
		byte[] res;
		int LLC_State = 0;
		byte pdutype = 0;
		int errcnt = 0;
		int loopcnt = 0;
		int loop = data.length;
		do
		{
			switch (LLC_State)
			{
			case 0: // card activation
				res = LLC_MAC_Activation(P2PConnection.NFC_MODE_PASSIVE_INITIATOR);
				byte status = res[0];
				if (status != 0)
				{
					throw new ConnectionException("");
				}

				// Waits 500 ms after a successful activation before the first connect request.
				Delay_ms(500);
				LLC_State = 1;
				break;

			case 1: // Connect request (card --> card)
				LLC_State = 2;

				res = LLC_Connect_Request();
				status = res[0];
				if (status != 0)
				{
					Delay_ms(300);
					LLC_State = 1;
					// errcnt is never reset within one call, so the fourth failed connect request
					// throws: the checks see 0, 1, 2 and then 3 > 2.
					if (errcnt++ > 2)
					{
						throw new ConnectionException("");
					}
					break;
				}

				// Masking with 0x7F drops the top bit of the second reply byte; type 0x06 moves on
				// to sending, any other type goes to the symmetry state.
				pdutype = (byte) (res[1] & 0x7F);
				if (pdutype == 0x06)
				{
					LLC_State = 3;
				}

				else
				{
					LLC_State = 2;
				}
				break;

			case 2: // symmetry packet (Reader --> card)
				res = LLC_Send_Symmetry();
				status = res[0];
				if (status != 0)
				{
					throw new ConnectionException("");
				}

				pdutype = (byte) (res[1] & 0x7F);
				// Without type 0x06 the state stays 2, so symmetry commands repeat with no limit
				// until that type arrives or a status fails.
				if (pdutype == 0x06)
				{
					LLC_State = 3;
				}
				break;

			case 3: // send the data in MIU-sized chunks
				// Strictly greater: for 300 bytes, two full pieces start at offsets 0 and 128 with
				// 128 passed, then the last call starts at 256 with 44. Exactly 128 bytes skips
				// this branch and goes out as one last piece from offset 0.
				if (loop > MIU_DEFAULT)
				{
					loop = loop - MIU_DEFAULT;
					res = LLC_Send_Information((byte) 0x00,
							NfcUtils.copyOfRange(data, MIU_DEFAULT * loopcnt++, MIU_DEFAULT));
					status = res[0];
					if (status != 0)
					{
						throw new ConnectionException("");
					}

					pdutype = (byte) (res[1] & 0x7F);

					// After a full piece, type 0x07 ends the exchange, 0x0D stays in state 3 for
					// the next piece, and any other type waits in state 6.
					if (pdutype == 0x07)
					{
						LLC_State = 5;
					}
					else if (pdutype != 0x0D)
					{
						LLC_State = 6;
					}
				}
				else
				{
					// loop is 0 for empty data or after the last piece, so the exchange goes to
					// disconnect; empty data sends no Information command at all.
					if (loop == 0)
					{
						LLC_State = 4;
					}
					else
					{
						res = LLC_Send_Information((byte) 0x00,
								NfcUtils.copyOfRange(data, MIU_DEFAULT * loopcnt, loop));
						status = res[0];
						if (status != 0)
						{
							throw new ConnectionException("");
						}

						// Zeroing loop marks all data as sent, so a later return from state 6 to
						// state 3 leads straight to disconnect.
						loop = 0;
						pdutype = (byte) (res[1] & 0x7F);

						// For the last piece, 0x07 ends the exchange, 0x0D goes to disconnect, and
						// other types wait in state 6.
						if (pdutype == 0x07)
						{
							LLC_State = 5;
						}
						else if (pdutype == 0x0D)
						{
							LLC_State = 4;
						}
						else
						{
							LLC_State = 6;
						}
					}
				}
				break;
			case 4: // disconnect request (card --> card)
				res = LLC_Disconnect_Request((byte) 0x00);
				status = res[0];
				if (status != 0)
				{
					throw new ConnectionException("");
				}

				pdutype = (byte) (res[1] & 0x7F);

				LLC_State = 5;
				break;
			// Resetting to 0 makes the check after the switch leave the loop.
			case 5:
				LLC_State = 0;
				break;

			case 6: // symmetry packet (Reader --> card)
				res = LLC_Send_Symmetry();
				status = res[0];
				if (status != 0)
				{
					throw new ConnectionException("");
				}

				pdutype = (byte) (res[1] & 0x7F);
				// Symmetry commands repeat until type 0x0D arrives, then state 3 sends the next
				// piece or, with loop at 0, disconnects.
				if (pdutype == 0x0D)
				{
					LLC_State = 3;
				}
				break;
			}
			if (LLC_State == 0)
				break;
		} while (true);
	}

	/**
	 * Turns an interrupted sleep into a ConnectionException, so callers see one exception type.
	 */
	private void Delay_ms(long l) throws ConnectionException
	{
		try
		{
			Thread.sleep(l);
		}
		catch (InterruptedException e)
		{
			throw new ConnectionException(e);
		}
	}

	/**
	 * Sends data in one framed command rather than through the sendNdef state machine. Returns
	 * ERROR_SIZE_OVER with no exchange when the frame exceeds 1024 bytes, that is, data over 1016
	 * bytes. Returns -1 when the reply's first byte is non-zero and 0 otherwise.
	 */
	public int SendNdef(byte[] data) throws ConnectionException
	{
		try
		{
			Log.d(TAG, "Ndef: " + Hex.bytesToHexString(data));
			byte[] send = new byte[data.length + 8];
			int point = 0;
			// The length counts the data plus one byte; only elements 2 and 3 of the four-byte
			// array go into the header.
			byte[] dataLength = NfcUtils.intTo4Bytes(data.length + 1);
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0xBC;
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0xFE;
			send[point++] = 0x00;
			send[point++] = dataLength[2];
			send[point++] = dataLength[3];
			send[point++] = 0x0F;

			Log.d(TAG, "NPP+NDEF length: " + data.length);
			if (send != null && send.length > 1024)
			{
				return ERROR_SIZE_OVER;
			}

			// Data starts at index 8, right after the eight header bytes filled above.
			System.arraycopy(data, 0, send, 8, data.length);

			Log.d(TAG, "Send: " + Hex.bytesToHexString(send));

			byte[] res = jalleviaReader.exchangeAPDU(send);

			Log.d(TAG, "Response: " + Hex.bytesToHexString(res));

			// The one-second pause comes before the status check, so a failed send also waits.
			Thread.sleep(1000);
			if (res[0] != 0x00)
				return -1;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
		catch (InterruptedException e)
		{
			throw new ConnectionException(e);
		}
		return 0;
	}

	@Override
	public int SendNdef(String serviceName, byte[] data)
			throws ConnectionException
	{
		// serviceName is not passed on: every service name goes through the same single-frame
		// send.
		return SendNdef(data);
	}
	
	/**
	 * Sends a fixed eight-byte command and returns the reply body only when the reply ends in 9000
	 * and starts with a zero byte. The body drops the first byte and the last two, so a 10-byte
	 * reply yields 7 bytes and the 3-byte reply 00 90 00 yields an empty array.
	 */
	public byte[] ReceiveNdef() throws ConnectionException
	{
		try
		{
			byte[] send = new byte[8];
			int point = 0;
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0xBC;
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0xFE;
			send[point++] = 0x00;
			send[point++] = 0x00;
			send[point++] = 0x01;
			send[point++] = 0x0F;

			Log.d(TAG, "Send: " + Hex.bytesToHexString(send));

			byte[] res = jalleviaReader.exchangeAPDU(send);
			if (Hex.bytesToHexString(res).endsWith("9000"))
			{
				Log.d(TAG, "Response: " + Hex.bytesToHexString(res));
				byte status = res[0];
				if (status != 0x00)
					return null;
				byte[] dest = new byte[res.length - 3];
				System.arraycopy(res, 1, dest, 0, res.length - 3);
				return dest;
			}
			// Reached only when the reply does not end in 9000: waits one second and returns null.
			Thread.sleep(1000);
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
		catch (InterruptedException e)
		{
			// An interrupted wait is printed and the method still returns null.
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public byte[] ReceiveNdef(String serviceName) throws ConnectionException
	{
		// serviceName is ignored here too.
		return ReceiveNdef();
	}

	/**
	 * Reads a status byte, which must be 0, then the layout wrappingNpp writes. That layout is a
	 * version equal to NPP_VERSION, four entry bytes, an action code and a four-byte length. It
	 * returns that many following bytes. Empty input, a non-zero status or another version gives
	 * null.
	 */
	private byte[] unwrapNpp(byte[] resData)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(resData);
		if (bais.available() > 0)
		{
			int status = bais.read();
			if (status != 0)
				return null;
			byte nppVersion = (byte) bais.read();
			if (nppVersion != NPP_VERSION)
				return null;
			// NPP entries are skipped
			byte[] nppEntries = NfcUtils.getBytesFromStream(4, bais);
			byte actionCode = (byte) bais.read();
			byte[] ndefLength = NfcUtils.getBytesFromStream(4, bais);
			// bytesToInt reads the length from offset 0 of the four length bytes; the action code
			// read before it is not compared with anything.
			return NfcUtils.getBytesFromStream(NfcUtils.bytesToInt(ndefLength, 0), bais);
		}
		return null;
	}

	@Override
	public boolean isPresentCard() throws NFCReaderException
	{
		return jalleviaReader.isCardPresent();
	}

	/**
	 * Sends the stop command up to three times and stops at the first reply ending in 009000;
	 * three other replies end the method without an exception. A null reply throws inside the try
	 * and is rethrown by the first catch as "Stop RF failed! ". Exceptions other than
	 * ConnectionException and NFCReaderException are only printed.
	 */
	@Override
	public void RFPollingStop() throws ConnectionException
	{
		byte[] response;
		try
		{
			for (int i = 0; i < 3; i++)
			{
				response = jalleviaReader.exchangeAPDU(getStopRF());

				if (response == null)
				{
					throw new ConnectionException("No response or response unknown, read block failed");
				}
				if (Hex.toHexString(response).endsWith("009000"))
				{
					break;
				}
			}
		}
		catch (ConnectionException e)
		{
			throw new ConnectionException("Stop RF failed! ");
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same retry as RFPollingStop with the start command, but with no catch-all, so unchecked
	 * exceptions propagate.
	 */
	@Override
	public void RFPollingStart() throws ConnectionException
	{
		byte[] response;
		try
		{
			for (int i = 0; i < 3; i++)
			{
				response = jalleviaReader.exchangeAPDU(getStartRF());

				if (response == null)
				{
					throw new ConnectionException("No response or response unknown, read block failed");
				}
				if (Hex.toHexString(response).endsWith("009000"))
				{
					break;
				}
			}
		}
		catch (ConnectionException e)
		{
			throw new ConnectionException("Start RF failed! ");
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e.getMessage());
		}

	}

	/**
	 * Stop and start commands differ only in their last byte, 0xFF here and 0x00 in getStartRF;
	 * each call builds a new array.
	 */
	private byte[] getStopRF()
	{
		byte[] readCom =
		{ (byte) 0xFE, (byte) 0x81, (byte) 0xFE, (byte) 0xFE, 0x01, (byte) 0xFF // stop
		};

		Log.d(TAG, "Stop RF Checking Command: " + Hex.toHexString(readCom));

		return readCom;
	}

	private byte[] getStartRF()
	{
		byte[] readCom =
		{ (byte) 0xFE, (byte) 0x81, (byte) 0xFE, (byte) 0xFE, 0x01, 0x00 // start
		};

		Log.d(TAG, "Start RF Checking Command: " + Hex.toHexString(readCom));

		return readCom;
	}


	/**
	 * nfcMode goes at index 5 of the eight-byte frame; the raw reply is returned and sendNdef
	 * reads its first byte as the status.
	 */
	private byte[] LLC_MAC_Activation(byte nfcMode) throws ConnectionException
	{
		byte[] res;
		Log.d(TAG, "LLC_MAC_Activation");
		byte[] pSBuf = new byte[8];
		int nSlen = 0;

		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xBE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0x03;
		pSBuf[nSlen++] = nfcMode;
		pSBuf[nSlen++] = (byte) 0x00;
		pSBuf[nSlen++] = (byte) 0x00;
		try
		{
			res = jalleviaReader.exchangeAPDU(pSBuf);
			Log.d(TAG, Hex.bytesToHexString(res));
			return res;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}		
	}
	
	/**
	 * Six-byte frame with type at index 5; the reply is returned without any check.
	 */
	private byte[] LLC_MAC_Deactivation(byte type) throws ConnectionException
	{
		byte[] res;
		Log.d(TAG,"LLC_MAC_Deactivation");
		byte[] pSBuf = new byte[6];
		int nSlen = 0;
		
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xBF;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0x01;
		pSBuf[nSlen++] = type;
		try
		{
			res = jalleviaReader.exchangeAPDU(pSBuf);
			Log.d(TAG, Hex.bytesToHexString(res));
			return res;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
		
	}
	
	/**
	 * Five-byte frame with no arguments; sendNdef reads the reply's first byte as status and its
	 * second as the PDU type.
	 */
	@Override
	public byte[] LLC_Connect_Request() throws ConnectionException
	{
		byte[] res;
		Log.d(TAG,"LLC_Connect_Request");
		byte[] pSBuf = new byte[5];
		int nSlen = 0;
		
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xB0;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0x00;
		
		try
		{
			res = jalleviaReader.exchangeAPDU(pSBuf);
			Log.d(TAG, Hex.bytesToHexString(res));
			return res;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
	}
	
	private byte[] LLC_Connect_Response(byte sel, byte dir, byte Reason) throws ConnectionException
	{
		byte[] res;
		Log.d(TAG,"LLC_Connect_Response");
		byte[] pSBuf = new byte[7];
		int nSlen = 0;
		
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xB1;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0x02;
		pSBuf[nSlen++] = (byte) 0x00;
		pSBuf[nSlen++] = (byte) 0x00;
		try
		{
			res = jalleviaReader.exchangeAPDU(pSBuf);
			Log.d(TAG, Hex.bytesToHexString(res));
			return res;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * dir goes at index 5; sendNdef passes 0.
	 */
	private byte[] LLC_Disconnect_Request(byte dir) throws ConnectionException
	{
		byte[] res;
		Log.d(TAG,"LLC_Disconnect_Request");
		byte[] pSBuf = new byte[6];
		int nSlen = 0;
		
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xB3;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0x01;
		pSBuf[nSlen++] = dir; 
		try
		{
			res = jalleviaReader.exchangeAPDU(pSBuf);
			Log.d(TAG, Hex.bytesToHexString(res));
			return res;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * dir goes at index 5 of a six-byte frame; the raw reply is returned.
	 */
	private byte[] LLC_Send_Receive_Ready(byte dir) throws ConnectionException
	{
		byte[] res;
		Log.d(TAG,"LLC_Send_Receive_Ready");
		byte[] pSBuf = new byte[6];
		int nSlen = 0;
		
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xB7;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0x01;
		pSBuf[nSlen++] = dir;
		try
		{
			res = jalleviaReader.exchangeAPDU(pSBuf);
			Log.d(TAG, Hex.bytesToHexString(res));
			return res;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
		
	}
	
	/**
	 * Returns the first reply when it has two bytes or fewer, or already carries PDU type 0x06.
	 * Otherwise it sends the same command again and returns that second reply.
	 */
	@Override
	public byte[] LLC_Send_Symmetry() throws ConnectionException
	{
		Log.d(TAG,"LLC_Send_Symmetry");
		byte[] pSBuf = new byte[5];
		int nSlen = 0;
		
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xB4;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0x00;
		try
		{
			byte[] pRBuf = jalleviaReader.exchangeAPDU(pSBuf);

			Log.d(TAG, Hex.bytesToHexString(pRBuf));
			// The length test comes first, so a reply of two bytes or fewer is never indexed at
			// position 1.
			if (pRBuf.length > 2 && (pRBuf[1]&0x7f)!=0x06)
			{
				pRBuf = jalleviaReader.exchangeAPDU(pSBuf);
				return pRBuf;
			}
			return pRBuf;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * The frame is six header bytes plus pData. Index 4 holds pData.length + 1 cast to byte. A
	 * 128-byte piece from sendNdef gives a 134-byte frame with 129 (0x81) there, and sendNdef
	 * never sends a piece longer than 128 bytes.
	 */
	private byte[] LLC_Send_Information(byte dir, byte[] pData) throws ConnectionException
	{
		byte[] res;
		Log.d(TAG,"LLC_Send_Information");
		byte[] pSBuf = new byte[pData.length + 6];
		int nSlen = 0;
		Log.d(TAG,"data length: "+pData.length);
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xB2;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) 0xFE;
		pSBuf[nSlen++] = (byte) (pData.length + 1);
		pSBuf[nSlen++] = (byte) 0x00;
		System.arraycopy(pData, 0, pSBuf, nSlen, pData.length);
		try
		{
			res = jalleviaReader.exchangeAPDU(pSBuf);
			Log.d(TAG, Hex.bytesToHexString(res));
			return res;
		}
		catch (NFCReaderException e)
		{
			throw new ConnectionException(e);
		}
		
	}
	
	/**
	 * Builds the layout unwrapNpp reads after its status byte: version, four entry bytes, action
	 * code, the full four-byte length, then the data. A 20-byte message gives a 30-byte array.
	 */
	private byte[] wrappingNpp(byte[] data)
	{
		byte[] wrap = new byte[10 + data.length];
		int p = 0;
		wrap[p++] = NPP_VERSION;
		wrap[p++] = NPP_NDEF_ENTRIES[0];
		wrap[p++] = NPP_NDEF_ENTRIES[1];
		wrap[p++] = NPP_NDEF_ENTRIES[2];
		wrap[p++] = NPP_NDEF_ENTRIES[3];

		byte[] ndefLength = NfcUtils.intTo4Bytes(data.length);
		wrap[p++] = ACTION_CODE;
		wrap[p++] = ndefLength[0];
		wrap[p++] = ndefLength[1];
		wrap[p++] = ndefLength[2];
		wrap[p++] = ndefLength[3];

		System.arraycopy(data, 0, wrap, p, data.length);
		return wrap;
	}
}
