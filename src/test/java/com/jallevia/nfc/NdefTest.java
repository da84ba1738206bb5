/*
 * Tests how a Tag decodes raw NDEF bytes. A two-record message has a long record with an ID,
 * followed by a short vCard record. It must decode both as raw NdefRecord fields and as typed
 * records. For each malformed input, GetRecords must return a single UnknownRecord while
 * getNdefRecords throws IllegalArgumentException, so the two readers of the same bytes differ only
 * in how they fail.
 */
package com.jallevia.nfc;

import com.jallevia.nfc.ndef.NdefRecord;
import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.ndef.records.VCardRecord;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NdefTest {

	@Test
	public void decodesLongRecordWithIdAndShortVCardRecord() {
		// The vCard is hex-encoded here, so its byte count is vCard.length() / 2, which becomes
		// the one-byte payload length that the short record needs.
		String vCard = Hex.bytesToHexString(TagFixture.vCard("Decoder;Dana").getBytes());
		// MB IL TNF 1, long payload length 00000003, ID "id"; then ME SR TNF 2 text/x-vCard
		Tag tag = new Tag(Hex.hexStringToBytes("8901" + "00000003" + "02" + "54" + "6964" + "02656E"
				+ "520C" + Hex.byteToHexString((byte) (vCard.length() / 2)) + "746578742F782D7643617264" + vCard));

		// The ID length 02 and the payload length 3 give record 0 the ID bytes 69 64 and the
		// payload 02 65 6E.
		NdefRecord[] records = tag.getNdefRecords();
		assertEquals(2, records.length);
		assertEquals(1, records[0].getTnf());
		assertEquals("54", Hex.bytesToHexString(records[0].getType()));
		assertEquals("6964", Hex.bytesToHexString(records[0].getId()));
		assertEquals("02656E", Hex.bytesToHexString(records[0].getPayload()));
		assertEquals(2, records[1].getTnf());
		assertArrayEquals(VCardRecord.TYPE, records[1].getType());

		// GetRecords maps records to typed classes; the TNF 1 record gets no typed class here, and
		// the vCard text must come back unchanged.
		ArrayList<Record> decoded = tag.GetRecords();
		assertTrue(decoded.get(0) instanceof UnknownRecord);
		assertEquals(TagFixture.vCard("Decoder;Dana"), ((VCardRecord) decoded.get(1)).getvCard().toString());
	}

	@Test
	public void malformedNdefGivesUnknownRecordOrThrows() {
		// Each string breaks one framing rule; the empty string, with no bytes at all, counts as
		// malformed too.
		String[] malformed = {
				"D1010A5402656E", // payload runs past the data
				"11010354656E", // first record without MB
				"910103540265", // the payload ends early
				"910101540051010154", // last record without ME
				"" };
		for (String hex : malformed) {
			Tag tag = new Tag(Hex.hexStringToBytes(hex));
			ArrayList<Record> records = tag.GetRecords();
			// The hex string is the assertion message, so a failure names the input that caused
			// it.
			assertEquals(hex, 1, records.size());
			assertTrue(hex, records.get(0) instanceof UnknownRecord);
			// The bytes that GetRecords turns into an UnknownRecord must make the strict decoder
			// throw.
			try {
				tag.getNdefRecords();
				fail(hex);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
