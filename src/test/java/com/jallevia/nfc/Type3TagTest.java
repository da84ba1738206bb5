/*
 * Tests Type 3 tags on type3.txt. A read must yield the IDm as the card UID, the attribute block's
 * maximum size, Ln and checksum, and the NDEF records. A write must set Ln and a valid checksum.
 * Format must then zero Ln, keep the checksum valid and leave no NDEF.
 */
package com.jallevia.nfc;

import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type3Tag;
import com.jallevia.nfc.tag.attribute.AttributeInformation;
import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Type3TagTest {

	@Test
	public void readsIdmAttributeBlockAndNdef() throws Exception {
		Type3Tag tag = (Type3Tag) TagFixture.read(TagFixture.open("type3.txt"));
		assertEquals("012E3D4C5B6A7988", Hex.bytesToHexString(tag.GetCardUid()));
		AttributeInformation ai = tag.GetAttributeInformation();
		// The maximum NDEF size is 13 blocks of 16 bytes, which is 208 bytes.
		assertEquals(13 * 16, ai.getNdefMaxSize());
		assertEquals(79, ai.getNdefSize());
		assertTrue(ai.isCheckSum());
		assertEquals(79, tag.GetNdefSize());
		TagFixture.assertRecords(tag, "Felica;Fiona");
	}

	@Test
	public void writeSetsLnAndChecksumThenFormatClearsLn() throws Exception {
		NFCReaderHandler handler = TagFixture.open("type3.txt");
		Tag tag = TagFixture.read(handler);
		byte[] ndef = TagFixture.message("Felica;Fritz Felix Fontane");
		tag.SetNdef(ndef);
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		Type3Tag written = (Type3Tag) TagFixture.read(handler);
		AttributeInformation ai = written.GetAttributeInformation();
		assertEquals(ndef.length, ai.getNdefSize());
		// the sum of the first 14 attribute bytes: 10 04 01 00 0D, WriteF 00, RWFlag 01, Ln
		assertEquals(0x10 + 0x04 + 0x01 + 0x0D + 0x01 + ndef.length, ai.calculateCheckSum());
		assertTrue(ai.isCheckSum());
		TagFixture.assertRecords(written, "Felica;Fritz Felix Fontane");

		written.Format();
		Type3Tag formatted = (Type3Tag) TagFixture.read(handler);
		assertEquals(0, formatted.GetAttributeInformation().getNdefSize());
		assertTrue(formatted.GetAttributeInformation().isCheckSum());
		// Unlike the Type 1 and 2 tests, a formatted Type 3 tag returns null from GetNdef.
		assertNull(formatted.GetNdef());
	}
}
