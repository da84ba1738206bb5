/*
 * Holds a message's records in the order NdefMessageDecoder.decode read them, keeping the array as
 * given.
 */
package com.jallevia.nfc.ndef;

public class NdefMessage
{
	private final NdefRecord[] ndefRecords;

	public NdefMessage(NdefRecord[] ndefRecords)
	{
		this.ndefRecords = ndefRecords;
	}

	public NdefRecord[] getNdefRecords()
	{
		return ndefRecords;
	}
}
