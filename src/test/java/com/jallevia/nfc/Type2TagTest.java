/*
 * Tests Type 2 tags. From type2.txt a read must yield the UID, chip type, CC and NDEF, and the tag
 * must write and then format. Other cases build memory with the tag helper: fixed UID pages, a CC,
 * a TLV area, and zeros up to the page count. These check chip-type detection, a long NDEF TLV
 * behind a Lock Control TLV, reads and writes across the sectors of a 512-page tag, a terminator
 * with no NDEF, and IsWritable against the data-area size in the CC.
 */
package com.jallevia.nfc;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type2Tag;
import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class Type2TagTest {

	/**
	 * The NXP ATR that most built tags use.
	 */
	private static final String NXP_ATR = "3B898001F004A1B2C3D4E5F631DA";
	/** an Infineon SLE 66R32P: 512 pages in two sectors */
	private static final String SLE_66R32P_ATR = "3B898001F00520C3D4E5F6A731DA";
	/** pages 0-2 of type2.txt: UID, BCC and lock bytes */
	private static final String UID_PAGES = "04A1B29F" + "C3D4E5F6" + "04000000";

	/** A Type 2 tag of the given pages: UID pages, the CC, then the TLV area from page 4. */
	private static NFCReaderHandler tag(String atr, int pages, String cc, String tlvArea) throws Exception {
		// The hex length divided by 2 is the byte count already given; the rest of pages * 4 bytes
		// is filled with zeros, and String.repeat throws IllegalArgumentException if the given
		// memory is longer than the pages.
		String memory = UID_PAGES + cc + tlvArea;
		return TagFixture.openWith(atr, memory + "00".repeat(pages * 4 - memory.length() / 2));
	}

	/**
	 * Below 255 bytes the length is one byte; otherwise it is FF followed by two big-endian bytes,
	 * so a 336-byte message gets FF 01 50. The FE terminator follows the message.
	 */
	private static String ndefTlv(byte[] ndef) {
		String len = ndef.length < 255 ? Hex.byteToHexString((byte) ndef.length)
				: "FF" + Hex.bytesToHexString(new byte[] { (byte) (ndef.length >> 8), (byte) ndef.length });
		return "03" + len + Hex.bytesToHexString(ndef) + "FE";
	}

	@Test
	public void readsUidChipTypeCcAndNdef() throws Exception {
		Type2Tag tag = (Type2Tag) TagFixture.read(TagFixture.open("type2.txt"));
		assertEquals("04A1B2C3D4E5F6", Hex.bytesToHexString(tag.GetCardUid()));
		assertEquals(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT_C, tag.GetType());
		assertEquals("04A1B29F", Hex.bytesToHexString(tag.GetUid1()));
		assertEquals("(0xE1101200)", tag.GetCapabilityContainer().toString());
		assertEquals(81, tag.GetNdefSize());
		TagFixture.assertRecords(tag, "Ultralight;Uma");
	}

	@Test
	public void writesNdefThenFormats() throws Exception {
		NFCReaderHandler handler = TagFixture.open("type2.txt");
		Tag tag = TagFixture.read(handler);
		tag.SetNdef(TagFixture.message("Ultralight;Ulla"));
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		Tag written = TagFixture.read(handler);
		TagFixture.assertRecords(written, "Ultralight;Ulla");

		written.Format();
		Type2Tag formatted = (Type2Tag) TagFixture.read(handler);
		assertEquals("(0xE1101200)", formatted.GetCapabilityContainer().toString());
		assertEquals(0, formatted.GetNdefSize());
		assertArrayEquals(new byte[0], formatted.GetNdef());
	}

	@Test
	public void tellsChipTypeFromUidAndMemory() throws Exception {
		// an NXP tag without page 0x10 is an Ultralight, with it an Ultralight C
		Type2Tag ultralight = (Type2Tag) TagFixture.read(tag(NXP_ATR, 16, "E1100600", "0300FE00"));
		// Sixteen pages is fewer than page 0x10, so the chip reads as a plain Ultralight.
		assertEquals(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT, ultralight.GetType());
		// A different ATR with 64 pages must read as an Infineon SLE 66R01P.
		Type2Tag infineon = (Type2Tag) TagFixture.read(tag("3B898001F00534C3D4E5F6A731DA", 64, "E1101000", "0300FE00"));
		assertEquals(Type2Tag.INFINEON_TYPE_SLE_66R01P, infineon.GetType());
	}

	@Test
	public void readsLongNdefTlvAfterLockControlTlvAcrossPages() throws Exception {
		byte[] ndef = TagFixture.message("Long;" + "x".repeat(300));
		// There are 128 pages, and the Lock Control TLV comes before the NDEF TLV; the message is
		// over 300 bytes, which forces the three-byte length form.
		Tag tag = TagFixture.read(tag(NXP_ATR, 128, "E1103E00", "0103A01044" + ndefTlv(ndef)));
		assertEquals(ndef.length, tag.GetNdefSize());
		assertArrayEquals(ndef, tag.GetNdef());
		TagFixture.assertRecords(tag, "Long;" + "x".repeat(300));

		// the Lock Control TLV's value runs into the next 16 bytes, and the NDEF TLV follows in them
		tag = TagFixture.read(tag(NXP_ATR, 128, "E1103E00", "00".repeat(14) + "0103A01044" + ndefTlv(ndef)));
		assertEquals(ndef.length, tag.GetNdefSize());
		assertArrayEquals(ndef, tag.GetNdef());
	}

	@Test
	public void readsNdefAcrossSectorsAgainOnTheSameConnection() throws Exception {
		byte[] ndef = TagFixture.message("Sectors;" + "s".repeat(1100));
		// A 512-page SLE 66R32P with CC FE00 holds a message of over 1100 bytes, which does not
		// fit in the first sector's memory.
		ITagConnection connection = tag(SLE_66R32P_ATR, 512, "E110FE00", ndefTlv(ndef)).getTagConnection();
		assertArrayEquals(ndef, connection.GetTag(Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA).GetNdef());
		// A second GetTag on the same connection must return the same CC and NDEF as the first.
		Type2Tag again = (Type2Tag) connection.GetTag(Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA);
		assertEquals("(0xE110FE00)", again.GetCapabilityContainer().toString());
		assertArrayEquals(ndef, again.GetNdef());
		// and after a write that reaches sector 1
		byte[] longer = TagFixture.message("Sectors;" + "t".repeat(1200));
		again.SetNdef(longer);
		again.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		// The longer message is read back on the same connection after Update.
		assertArrayEquals(longer, connection.GetTag(Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA).GetNdef());

		// a tag of one sector whose NDEF TLV runs past it: sector 1 cannot be selected
		String memory = UID_PAGES + "E110FE00" + ndefTlv(ndef);
		// 256 * 8 hex characters are 1024 bytes, or 256 pages of one sector; the NDEF TLV runs
		// past them, so the read must throw NFCReaderException.
		NFCReaderHandler handler = TagFixture.openWith(SLE_66R32P_ATR, memory.substring(0, 256 * 8));
		try {
			TagFixture.read(handler);
			fail();
		} catch (NFCReaderException expected) {
		}
	}

	@Test
	public void terminatorWithoutNdefTlvGivesNoNdef() throws Exception {
		// The FE terminator comes first in the TLV area, so there is no NDEF TLV.
		Tag tag = TagFixture.read(tag(NXP_ATR, 48, "E1101200", "FE000000"));
		assertEquals(0, tag.GetNdefSize());
		// Here GetNdef is null while the size is 0, and GetRecords still returns a single
		// UnknownRecord.
		assertNull(tag.GetNdef());
		ArrayList<?> records = tag.GetRecords();
		assertEquals(1, records.size());
		assertTrue(records.get(0) instanceof UnknownRecord);
	}

	@Test
	public void isWritableOnlyWhenTheTlvFitsTheCcSize() throws Exception {
		// CC byte 2 is 06, which gives a 6 * 8 = 48-byte data area.
		Type2Tag tag = (Type2Tag) TagFixture.read(tag(NXP_ATR, 16, "E1100600", "0300FE00"));
		// 48 bytes of data area: a 45-byte message makes a 48-byte TLV, one more byte does not fit
		tag.SetNdef(new byte[45]);
		assertTrue(tag.IsWritable());
		tag.SetNdef(new byte[46]);
		assertFalse(tag.IsWritable());
		// With the magic number zeroed, even a one-byte message is not writable.
		tag.GetCapabilityContainer().setNdefMagicNumber((byte) 0x00);
		tag.SetNdef(new byte[1]);
		assertFalse(tag.IsWritable());
	}
}
