/*
 * Tests Type 4 tags on desfire.txt and desfire-blank.txt. A read must yield the CC file and the
 * NDEF file. Formatting a blank card must give it a CC and an empty NDEF record, after which a
 * message is written and read in parts. FormatNdef and the file settings are tested on a formatted
 * card. authenticate must fail once the card is gone.
 */
package com.jallevia.nfc;

import com.jallevia.dualcard.jni.DualCardJni;
import com.jallevia.nfc.connection.exception.T4TConnectionException;
import com.jallevia.nfc.connection.internal.T4TConnectionImpl;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type4Tag;
import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;
import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class Type4TagTest {

	@Test
	public void readsCcFileAndNdefFile() throws Exception {
		Type4Tag tag = (Type4Tag) TagFixture.read(TagFixture.open("desfire.txt"));
		assertEquals("045263748596A7", Hex.bytesToHexString(tag.GetCardUid()));
		CapabilityContainerType4 cc = tag.GetCapabilityContainerType4();
		// 0x3B = 59 and 0x34 = 52 are the largest read and write sizes per command.
		assertEquals("003B", Hex.bytesToHexString(cc.getnMaxRead()));
		assertEquals("0034", Hex.bytesToHexString(cc.getnMaxWrite()));
		assertEquals("E104", Hex.bytesToHexString(cc.getNdefFID()));
		assertEquals(0x0700, cc.getNdefMaxSizeToInt());
		assertEquals(79, tag.GetNdefSize());
		TagFixture.assertRecords(tag, "Desfire;Dora");
	}

	@Test
	public void formatsBlankCardThenWritesNdef() throws Exception {
		NFCReaderHandler handler = TagFixture.open("desfire-blank.txt");
		Type4Tag blank = (Type4Tag) TagFixture.read(handler);
		// A blank card has no CC file, so the CC is null until Format runs.
		assertNull(blank.GetCapabilityContainerType4());
		blank.Format();

		Type4Tag formatted = (Type4Tag) TagFixture.read(handler);
		// the CC Format writes: MLe 3B, MLc 34, NDEF file E104 of at most 0700 bytes
		CapabilityContainerType4 cc = formatted.GetCapabilityContainerType4();
		assertEquals("003B0034E1040700", Hex.bytesToHexString(cc.getnMaxRead()) + Hex.bytesToHexString(cc.getnMaxWrite())
				+ Hex.bytesToHexString(cc.getNdefFID()) + Hex.bytesToHexString(cc.getNdefMaxSize()));
		// an empty record, D0 00 00, after its NLEN
		assertEquals(3, formatted.GetNdefSize());
		assertEquals("D00000", Hex.bytesToHexString(formatted.GetNdef()));

		// longer than MLc and MLe, so it is written and read in parts
		byte[] ndef = TagFixture.message("Desfire;Dennis Doyle");
		// The message is longer than 59 bytes, so it is written in chunks of at most 52 bytes and
		// read in chunks of at most 59.
		formatted.SetNdef(ndef);
		formatted.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		Tag written = TagFixture.read(handler);
		assertArrayEquals(ndef, written.GetNdef());
		TagFixture.assertRecords(written, "Desfire;Dennis Doyle");
	}

	@Test
	public void formatNdefLeavesAnEmptyRecordAndFileSettingsCheckTheStatus() throws Exception {
		NFCReaderHandler handler = TagFixture.open("desfire.txt");
		T4TConnectionImpl connection = (T4TConnectionImpl) handler.getTagConnection();
		// FormatNdef is called directly on the connection, not through a Tag, and replaces the
		// message with the 3-byte empty record.
		connection.FormatNdef();
		Tag tag = TagFixture.read(handler);
		assertEquals(3, tag.GetNdefSize());
		assertEquals("D00000", Hex.bytesToHexString(tag.GetNdef()));

		// file 02 is the NDEF file; there is no file 05
		assertEquals("0000EEEE000700", Hex.bytesToHexString(connection.GetFileSetting(2)));
		try {
			// A file that does not exist must make GetFileSetting throw T4TConnectionException.
			connection.GetFileSetting(5);
			fail();
		} catch (T4TConnectionException expected) {
		}
	}

	@Test
	public void authenticationWithoutAnswerFails() throws Exception {
		T4TConnectionImpl connection = (T4TConnectionImpl) TagFixture.open("desfire-blank.txt").getTagConnection();
		// The first authenticate runs with the card present; after the property is cleared no
		// answer comes, and the second call throws.
		connection.authenticate();
		System.clearProperty(DualCardJni.TAG_PROPERTY);
		try {
			connection.authenticate();
			fail();
		} catch (T4TConnectionException expected) {
		}
	}
}
