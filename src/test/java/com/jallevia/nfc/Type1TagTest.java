/*
 * Tests Type 1 tags, read from type1.txt or from memory built in the test. A read must yield the
 * UID, header and lock bytes, the CC and the NDEF, and it must fail once the card is gone. A
 * Type1Tag built directly with a connection must format and write; a read tag must write and then
 * format. The NDEF TLV must be found after Lock and Memory Control TLVs. Every write is checked by
 * reading the tag again through the same handler.
 */
package com.jallevia.nfc;

import com.jallevia.dualcard.jni.DualCardJni;
import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T1TConnection;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type1Tag;
import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class Type1TagTest {

	@Test
	public void readsUidLockHeaderCcAndNdef() throws Exception {
		Type1Tag tag = (Type1Tag) TagFixture.read(TagFixture.open("type1.txt"));
		assertEquals("1A2B3C4D5E6F70", Hex.bytesToHexString(tag.GetCardUid()));
		assertEquals(0x11, tag.GetHr0());
		assertEquals(0x48, tag.GetHr1());
		assertEquals(0, tag.GetLock0());
		assertEquals(0, tag.GetLock1());
		assertEquals("(0xE1100E00)", tag.GetCapabilityContainer().toString());
		assertEquals(77, tag.GetNdefSize());
		assertEquals(77, tag.GetNdef().length);
		TagFixture.assertRecords(tag, "Topaz;Tina");

		// a memory size byte from 80 on counts unsigned: (0x80 + 1) * 8 bytes
		tag.GetCapabilityContainer().setPhysicalTagMemorySize((byte) 0x80);
		// With 0x80 counted unsigned the memory is (128 + 1) * 8 = 1032 bytes; as signed -128 it
		// would be (-128 + 1) * 8 = -1016.
		assertTrue(tag.IsWritable());
	}

	@Test
	public void readFailureIsReported() throws Exception {
		ITagConnection connection = TagFixture.open("type1.txt").getTagConnection();
		// The property is cleared after the connection is obtained, so GetTag meets no card and
		// throws NFCReaderException.
		System.clearProperty(DualCardJni.TAG_PROPERTY);
		try {
			connection.GetTag(Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA);
			fail();
		} catch (NFCReaderException expected) {
		}
	}

	@Test
	public void tagBuiltWithAConnectionFormatsAndWrites() throws Exception {
		NFCReaderHandler handler = TagFixture.open("type1.txt");
		byte[] ndef = TagFixture.message("Topaz;Theo");
		// The tag is built from the header bytes 11 and 48 that the read test sees, the new
		// message and the handler's connection, with no prior read.
		Type1Tag tag = new Type1Tag((byte) 0x11, (byte) 0x48, null, null, null, ndef,
				(T1TConnection) handler.getTagConnection());
		// Format writes the CC checked next; Update then writes the NDEF, which is checked by a
		// fresh read.
		tag.Format();
		assertEquals("(0xE1100E00)", tag.GetCapabilityContainer().toString());
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		TagFixture.assertRecords(TagFixture.read(handler), "Topaz;Theo");
	}

	@Test
	public void writesNdefThenFormats() throws Exception {
		NFCReaderHandler handler = TagFixture.open("type1.txt");
		Tag tag = TagFixture.read(handler);
		tag.SetNdef(TagFixture.message("Topaz;Tom"));
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		Tag written = TagFixture.read(handler);
		TagFixture.assertRecords(written, "Topaz;Tom");

		written.Format();
		Type1Tag formatted = (Type1Tag) TagFixture.read(handler);
		assertEquals("(0xE1100E00)", formatted.GetCapabilityContainer().toString());
		// Format updates the CC of the object it was called on as well as the CC in the tag's
		// memory.
		assertEquals("(0xE1100E00)", ((Type1Tag) written).GetCapabilityContainer().toString());
		// A formatted Type 1 tag reports size 0 and an empty array, not null.
		assertEquals(0, formatted.GetNdefSize());
		assertArrayEquals(new byte[0], formatted.GetNdef());
	}

	@Test
	public void skipsLockAndMemoryControlTlvs() throws Exception {
		String ndef = Hex.bytesToHexString(TagFixture.message("Topaz;Tess"));
		// The layout is 8 UID bytes, the CC, a Lock Control TLV (01, length 3), a Memory Control
		// TLV (02, length 3), the NDEF TLV (03) with a one-byte length, and the FE terminator; the
		// message is short enough for the one-byte length.
		String staticMemory = "1A2B3C4D5E6F7000" + "E1100E00" + "0103F23033" + "0203F00203"
				+ "03" + Hex.byteToHexString((byte) (ndef.length() / 2)) + ndef + "FE";
		// Zero padding fills the static memory to 120 bytes.
		staticMemory += "00".repeat(120 - staticMemory.length() / 2);
		// HR0 11 and HR1 48 come before the static memory.
		Tag tag = TagFixture.read(TagFixture.openWith("3B858001F11A2B3C4DB5", "1148" + staticMemory));
		assertEquals(ndef.length() / 2, tag.GetNdefSize());
		TagFixture.assertRecords(tag, "Topaz;Tess");
	}
}
