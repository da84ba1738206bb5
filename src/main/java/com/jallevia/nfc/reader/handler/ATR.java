/*
 * Wraps the raw ATR bytes returned by the reader and extracts its historical bytes for tag typing.
 */
package com.jallevia.nfc.reader.handler;

public class ATR {

	private byte[] atr;
	
	public void setBytes(byte[] data) {
		atr = data;
	}
	
	public byte[] getBytes() {
		return atr;
	}

	public byte[] getHistoricalBytes(){
		
		if (atr != null){
			int resLen = atr.length;
			
			byte atrLen = (byte)(atr[1] & 0xF);
			int startPosition = resLen-atrLen;
			byte[] historicalByte = new byte[atrLen];
			
			// Length 20 with nibble 15 copies indices 4 to 18, skipping the last byte.
			System.arraycopy(atr, startPosition-1, historicalByte,0, atrLen);
			
			return historicalByte;
		}
		
		return null;
	}

	
}
