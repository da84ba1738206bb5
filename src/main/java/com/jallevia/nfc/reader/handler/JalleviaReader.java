/*
 * Wraps the native DualCardJni interface for one serial port, 1000 at 115200 baud: opening and
 * closing it, sending APDUs and finding tags. Tag detection issues DE_FindTag and turns a zero
 * response code into an ATR; card presence is simply whether that ATR exists. Responses to
 * commands whose first byte is 0xFE or 0xFD are reshaped into a status byte, the data and a 0x90
 * 0x00 trailer, while other commands pass the data through.
 */
package com.jallevia.nfc.reader.handler;

import android.util.Log;

import com.jallevia.dualcard.jni.DualCardJni;
import com.jallevia.dualcard.jni.DualCardResponse;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.utils.Hex;

public class JalleviaReader {

	private static final String TAG = "JalleviaReader";
	private static final boolean DEBUG = true;
	
	private static final String[] READER_NAME_STRINGS_DE_620 = {"Jallevia", "DE-620", "Contactless", "Reader"};
	private static final String[] READER_NAME_STRINGS_DE_ABCM = {"Jallevia", "DE-ABCM", "Combi"};


	private String name;
	/**
	 * Fixed port handle passed to every DualCardJni call; open() expects DE_InitPort to return
	 * this same value.
	 */
	private int mPort = 1000;
	private int mBAUD = 115200;
	
	private String readerName;

	/**
	 * Static, so every JalleviaReader shares one native handle; each constructor reassigns it from
	 * DualCardJni.getInstance().
	 */
	private static DualCardJni dualCard;

	public JalleviaReader(String readerName)
	{
		this.readerName = readerName; 
		
		dualCard = DualCardJni.getInstance();
	}
	
	public void close() throws NFCReaderException
	{
		try {
			dualCard.DE_ClosePort(mPort);
		} catch (Exception e) {
			
		}
		
	}
	
	public String getName() throws NFCReaderException {
		return name != null ? name : "Not available";
	}

	public int open() throws NFCReaderException
	{
		int ret = dualCard.DE_InitPort(mPort, mBAUD);
		
		if(ret != mPort){
				throw new NFCReaderException("iTouch Reader not found");
		}
		
		return mPort;
		
				
	}

	/**
	 * Return true if a reader name contains all substrings
	 * @param input reader name
	 * @param readerNameStrings substrings to look for, case-insensitive
	 */
	private boolean isContainAllSubstrings(String input,
			String[] readerNameStrings) {

		input = input.toUpperCase();
		for (String subStr : readerNameStrings){
			// Example: "jallevia de-620 contactless reader" passes for READER_NAME_STRINGS_DE_620
			// because both sides are upper-cased.
			if (!input.contains(subStr.toUpperCase()))
				return false;
		}
		return true;
	}

	public void disconnectNfcDevice() throws NFCReaderException {
		try {
			dualCard.DE_ClosePort(mPort);
		} catch (Exception e) {
		}
	}

	public byte[] exchangeAPDU(byte[] command) throws NFCReaderException {

		Log.d(TAG, "COMMAND >> " + Hex.toHexString(command));

		DualCardResponse res = dualCard.DE_APDU(mPort, command.length, command);

		byte[] data = null;
		try {
			// Code 0 means success; only IllegalStateException from the response getters is
			// rewrapped, and other runtime errors propagate.
			if (res.getResponseCode() == 0) {
				if (command[0] != (byte) 0xfe && command[0] != (byte) 0xfd) {
					data = res.getResponseData();
				} else {
					byte okStatus = 0x00; 
					byte sw1      = (byte) 0x90;
					byte sw2      = (byte) 0x00;
					
					data = res.getResponseData();
					// Example: 4 data bytes become 7, namely 0x00, the 4 bytes, 0x90 and 0x00.
					byte[] wrapped = new byte[data.length + 3];
					
					wrapped[0]                  = okStatus;
					wrapped[wrapped.length - 2] = sw1;
					wrapped[wrapped.length - 1] = sw2;

					System.arraycopy(data, 0, wrapped, 1, data.length);
					data = wrapped;
				}
			} else {
				if (command[0] != (byte) 0xfe && command[0] != (byte) 0xfd) {
					// A non-zero code is truncated to its low byte and returned alone.
					data = new byte[] { (byte) res.getResponseCode() };
				} else {
					// Gives code, 0x90, 0x00, the same length-3 shape as an empty success reply.
					byte[] sw = new byte[3];	

					sw[0] = (byte)res.getResponseCode();
					sw[1] = (byte) 0x90;
					data = sw;
				}
			}

			Log.d(TAG, "RESPONSE << " + Hex.toHexString(data));

			return data;
		} catch (IllegalStateException e) {
			throw new NFCReaderException(e.getMessage());
		}
	}
	
	/**
	 * Deduce the ATR of a tag
	 * @return the ATR, or null if no tag was found
	 */

	public ATR getATR(){

		if(DEBUG) Log.d(TAG, "getATR");
		
		ATR atr = null;
		
		DualCardResponse res = dualCard.DE_FindTag(mPort);
		
		// Any non-zero code returns null, which makes isCardPresent report false and
		// getTagConnection return null.
		if (res.getResponseCode() == 0){
			byte[] revData = res.getResponseData();
	
			if(DEBUG) Log.d(TAG, "ATR: " + Hex.bytesToHexString(revData));
			
			atr = new ATR(); 
			atr.setBytes(revData);
		}
			
		return atr;
	}
	


	/**
	 * Checks if there is a card in the antenna range
	 * @return true if card is present, else false
	 * 
	 * @throws NFCReaderException
	 * 
	 */

	public boolean isCardPresent() throws NFCReaderException{
		ATR atr = getATR();
		if (atr!=null) {
			byte[] data = atr.getBytes();
			// A success reply with null data still counts as no card.
			if ( data != null) {
				return true;
			}
		}
		
		return false;
	}
}
