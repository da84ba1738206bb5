package com.jallevia.nfc.ndef;

import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.ndef.records.VCardRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import info.ineighborhood.cardme.vcard.VCard;

/**
 * Decodes NDEF messages: header byte (MB, ME, CF, SR, IL, TNF), type length, a one-byte (SR) or
 * four-byte payload length, the ID length when IL is set, then type, ID and payload.
 */
public class NdefMessageDecoder
{
	private static final int FLAG_MB = 0x80;
	private static final int FLAG_ME = 0x40;
	private static final int FLAG_SR = 0x10;
	private static final int FLAG_IL = 0x08;

	/**
	 * Throws IllegalArgumentException when the data is not one whole message: the first record
	 * must carry MB, the last ME, and every field must lie inside the data.
	 */
	public NdefMessage decode(byte[] data)
	{
		List<NdefRecord> records = new ArrayList<NdefRecord>();
		int i = 0;
		boolean end = false;
		while (!end)
		{
			int header = byteAt(data, i++);
			if (records.isEmpty() != ((header & FLAG_MB) != 0))
			{
				throw new IllegalArgumentException("MB flag misplaced at record " + records.size());
			}
			end = (header & FLAG_ME) != 0;
			int typeLength = byteAt(data, i++);
			long payloadLength;
			if ((header & FLAG_SR) != 0)
			{
				payloadLength = byteAt(data, i++);
			}
			else
			{
				payloadLength = ((long) byteAt(data, i) << 24) | (byteAt(data, i + 1) << 16)
						| (byteAt(data, i + 2) << 8) | byteAt(data, i + 3);
				i += 4;
			}
			int idLength = (header & FLAG_IL) != 0 ? byteAt(data, i++) : 0;
			if (i + typeLength + idLength + payloadLength > data.length)
			{
				throw new IllegalArgumentException("NDEF record runs past the data");
			}
			byte[] type = Arrays.copyOfRange(data, i, i += typeLength);
			byte[] id = Arrays.copyOfRange(data, i, i += idLength);
			byte[] payload = Arrays.copyOfRange(data, i, i += (int) payloadLength);
			records.add(new NdefRecord((byte) (header & 0x07), type, id, payload));
		}
		return new NdefMessage(records.toArray(new NdefRecord[0]));
	}

	/**
	 * A MIME record of type text/x-vCard becomes a VCardRecord, any other an UnknownRecord.
	 */
	public List<Record> decodeToRecords(NdefMessage ndefMessage)
	{
		ArrayList<Record> records = new ArrayList<Record>();
		for (NdefRecord ndefRecord : ndefMessage.getNdefRecords())
		{
			if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA
					&& Arrays.equals(ndefRecord.getType(), VCardRecord.TYPE))
			{
				records.add(new VCardRecord(new VCard(new String(ndefRecord.getPayload(), StandardCharsets.UTF_8))));
			}
			else
			{
				records.add(new UnknownRecord());
			}
		}
		return records;
	}

	private static int byteAt(byte[] data, int index)
	{
		if (index >= data.length)
		{
			throw new IllegalArgumentException("NDEF message ends too early");
		}
		return data[index] & 0xFF;
	}
}
