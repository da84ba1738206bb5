package com.jallevia.nfc.ndef;

/**
 * One record of an NDEF message, as the NDEF specification lays it out.
 */
public class NdefRecord
{
	public static final byte TNF_MIME_MEDIA = 0x02;

	private final byte tnf;
	private final byte[] type;
	private final byte[] id;
	private final byte[] payload;

	public NdefRecord(byte tnf, byte[] type, byte[] id, byte[] payload)
	{
		this.tnf = tnf;
		this.type = type;
		this.id = id;
		this.payload = payload;
	}

	public byte getTnf()
	{
		return tnf;
	}

	public byte[] getType()
	{
		return type;
	}

	public byte[] getId()
	{
		return id;
	}

	public byte[] getPayload()
	{
		return payload;
	}
}
