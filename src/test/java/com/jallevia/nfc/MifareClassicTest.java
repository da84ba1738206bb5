/*
 * Exercises MIFARE Classic support against fixture files: reading the MAD and NDEF of 1K and 4K
 * cards, formatting, writing and rewriting NDEF, rejecting oversize NDEF, and raw key-list access.
 * Each test opens a handler through TagFixture and calls TagFixture.read again after each write,
 * so its assertions check what the card now holds. The NFC sectors come from the keys of the MAD
 * map, and trailers are checked by reading them with SECRET_KEY_B.
 */
package com.jallevia.nfc;

import com.jallevia.nfc.connection.exception.MifareConnectionException;
import com.jallevia.nfc.connection.mifare.Block;
import com.jallevia.nfc.connection.mifare.MifareKey;
import com.jallevia.nfc.connection.mifare.MifareTagConnection;
import com.jallevia.nfc.connection.mifare.Sector;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.tag.MifareClassic;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MifareClassicTest {

	/**
	 * Sector numbers from and to, both included; Set equality ignores order, and the TreeSet only
	 * keeps assertion messages sorted.
	 */
	private static Set<Integer> sectors(int from, int to) {
		Set<Integer> set = new TreeSet<Integer>();
		for (int s = from; s <= to; s++) {
			set.add(s);
		}
		return set;
	}

	/**
	 * Only the keys count here, because addNfcSector stores NFC_AID as every value.
	 */
	private static Set<Integer> nfcSectors(MifareClassic tag) {
		return new TreeSet<Integer>(tag.GetMAD1().getNfcSector().keySet());
	}

	@Test
	public void reads1kMadAndNdef() throws Exception {
		MifareClassic tag = (MifareClassic) TagFixture.read(TagFixture.open("mifare1k.txt"));
		assertEquals("5A1C2D3E", Hex.bytesToHexString(tag.GetCardUid()));
		assertEquals(MifareClassic.MIFARE_CLASSIC_1k, tag.GetType());
		assertEquals(sectors(1, 15), nfcSectors(tag));
		// Sectors 1 to 15 hold 48 bytes each, 720 in all; the tag reports 4 fewer, 716.
		assertEquals(15 * 48 - 4, tag.GetMaxSize());
		assertEquals(80, tag.GetNdefSize());
		TagFixture.assertRecords(tag, "Classic;Clara");
	}

	@Test
	public void reads4kMadsAndNdef() throws Exception {
		MifareClassic tag = (MifareClassic) TagFixture.read(TagFixture.open("mifare4k.txt"));
		assertEquals(MifareClassic.MIFARE_CLASSIC_4k, tag.GetType());
		Set<Integer> expected = sectors(1, 39);
		expected.remove(16);
		assertEquals(expected, nfcSectors(tag));
		// Thirty 48-byte sectors give 1440 bytes and the eight 240-byte sectors 32 to 39 give
		// 1920, less 4 gives 3356; the 38 sectors match MAX_SECTORS_4K.
		assertEquals(1440 + 8 * 240 - 4, tag.GetMaxSize());
		TagFixture.assertRecords(tag, "Classic;Karl");
	}

	@Test
	public void formatsBlank1kThenWritesAndRewritesNdef() throws Exception {
		NFCReaderHandler handler = TagFixture.open("mifare1k-blank.txt");
		// Format acts on the tag from the first read, then the card is read again so that the new
		// MAD is parsed.
		TagFixture.read(handler).Format();
		MifareClassic formatted = (MifareClassic) TagFixture.read(handler);
		assertEquals(sectors(1, 1), nfcSectors(formatted));
		assertArrayEquals(new byte[1], formatted.GetNdef());

		formatted.SetNdef(TagFixture.message("Classic;Conrad"));
		formatted.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		MifareClassic written = (MifareClassic) TagFixture.read(handler);
		// an 83-byte TLV takes sectors 1 and 2; CRC-8 of the MAD over the info byte and AIDs
		assertEquals(sectors(1, 2), nfcSectors(written));
		assertEquals((byte) 0xE8, written.GetMAD1().getCrc());
		TagFixture.assertRecords(written, "Classic;Conrad");
		// an NFC sector trailer: the NFC sector access bits, then the general-purpose byte 40
		assertEquals("7F078840", trailerAccess(handler, 2, 3));

		// the trailers now hold the library's keys, and it writes with them again
		written.SetNdef(TagFixture.message("Classic;Cora"));
		written.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		TagFixture.assertRecords(TagFixture.read(handler), "Classic;Cora");
	}

	@Test
	public void ndefTooLongFor1kIsRefused() throws Exception {
		Tag tag = TagFixture.read(TagFixture.open("mifare1k.txt"));
		tag.SetNdef(TagFixture.message("Classic;" + "x".repeat(700)));
		// fail() is inside the try but throws AssertionError, which the ConnectionException catch
		// does not catch, so a write that succeeds fails the test.
		try {
			tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
			fail();
		} catch (ConnectionException expected) {
		}
	}

	@Test
	public void writes4kNdefAroundMad2IntoLargeSectors() throws Exception {
		NFCReaderHandler handler = TagFixture.open("mifare4k.txt");
		Tag tag = TagFixture.read(handler);
		// more than 30 sectors of 48 bytes: sectors 1-15, 17-31, then 16-block sector 32
		byte[] ndef = TagFixture.message("Classic;" + "k".repeat(1500));
		tag.SetNdef(ndef);
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		MifareClassic written = (MifareClassic) TagFixture.read(handler);
		// In sectorsFor4k the message is expected to pass 1440 bytes but stay within 1680, so it
		// needs 30 + 1 = 31 sectors; MAD1 marks min(31, 15) = 15 of them and MAD2 marks 31 - 15 =
		// 16, which gives sectors 1-15 and 17-32.
		Set<Integer> expected = sectors(1, 32);
		expected.remove(16);
		assertEquals(expected, nfcSectors(written));
		assertArrayEquals(ndef, written.GetNdef());
		assertEquals("7F078840", trailerAccess(handler, 1, 3));
		// Sector 32 has 16 blocks, so its trailer is block 15, not block 3.
		assertEquals("7F078840", trailerAccess(handler, 32, 15));
	}

	private static String trailerAccess(NFCReaderHandler handler, int sector, int trailer) throws Exception {
		// SECRET_KEY_B is the only key offered, so a successful read also shows the trailer holds
		// that key. Bytes 6 to 9 follow the six-byte key A, as in the layout madSector writes.
		byte[] data = ((MifareTagConnection) handler.getTagConnection()).ReadBlock(sector, trailer,
				new MifareKey[] { MifareTagConnection.SECRET_KEY_B }).getBlockData();
		return Hex.bytesToHexString(NfcUtils.copyOfRange(data, 6, 10));
	}

	@Test
	public void terminatorTlvEndsTheSearchForNdef() throws Exception {
		NFCReaderHandler handler = TagFixture.open("mifare1k.txt");
		MifareTagConnection connection = (MifareTagConnection) handler.getTagConnection();
		// Block 0 now starts with FE, where NdefUtil's TLV walk stops and returns null, so the
		// NDEF TLV after it must not be found.
		connection.WriteBlock(1, new Block(0, Hex.hexStringToBytes("FE000303D00000FE0000000000000000")),
				new MifareKey[] { MifareTagConnection.DEFAULT_KEY_B });
		Tag tag = TagFixture.read(handler);
		assertEquals(-1, tag.GetNdefSize());
		assertNull(tag.GetNdef());
	}

	@Test
	public void rawSectorAndBlockAccessNeedsTheTrailersKeys() throws Exception {
		MifareTagConnection connection = (MifareTagConnection) TagFixture.open("mifare1k.txt").getTagConnection();
		Sector sector = connection.ReadSector(1, new MifareKey[] { MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR });
		assertEquals("0350920C31746578742F782D76436172", Hex.bytesToHexString(sector.getBlock(0).getBlockData()));

		// key A of sector 2 is not the default key; its key B is, and the next key in the list is tried
		byte[] data = Hex.hexStringToBytes("00112233445566778899AABBCCDDEEFF");
		connection.WriteBlock(2, new Block(1, data),
				new MifareKey[] { MifareTagConnection.DEFAULT_KEY_A, MifareTagConnection.DEFAULT_KEY_B });
		// Reading the block back with key A shows that data written through key B can be read with
		// the other key.
		assertArrayEquals(data, connection.ReadBlock(2, 1,
				new MifareKey[] { MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR }).getBlockData());

		try {
			// A key that fails is expected to surface as MifareConnectionException; a
			// MifareAuthenticationException would pass the catch by and fail the test.
			connection.ReadBlock(1, 0, new MifareKey[] { MifareTagConnection.DEFAULT_KEY_A });
			fail();
		} catch (MifareConnectionException expected) {
		}
		try {
			// Sector 0 holds the MAD, and the NFC key A is expected not to open it.
			connection.ReadSector(0, new MifareKey[] { MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR });
			fail();
		} catch (MifareConnectionException expected) {
		}
	}
}
