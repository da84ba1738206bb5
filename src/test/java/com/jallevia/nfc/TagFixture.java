package com.jallevia.nfc;

import com.jallevia.dualcard.jni.DualCardJni;
import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.ndef.records.VCardRecord;
import com.jallevia.nfc.reader.handler.JalleviaNFCReaderHandler;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.tag.Tag;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Puts a tag file in the stand-in reader's field (a fresh copy each time, so every test starts
 * from the file) and opens the reader as an app does.
 */
final class TagFixture {

	private TagFixture() {
	}

	/** A file of stubs/tags. */
	static NFCReaderHandler open(String tagFile) throws Exception {
		return openPath(Files.readString(Paths.get("stubs/tags", tagFile)));
	}

	/** A tag file written here: the ATR, then the memory. */
	static NFCReaderHandler openWith(String atr, String memory) throws Exception {
		return openPath(atr + "\n" + memory + "\n");
	}

	private static NFCReaderHandler openPath(String content) throws Exception {
		Path copy = Files.createTempFile("tag", ".txt");
		copy.toFile().deleteOnExit();
		Files.writeString(copy, content);
		System.setProperty(DualCardJni.TAG_PROPERTY, copy.toString());
		NFCReaderHandler handler = NFCReaderFactory.getInstance().getHandler(JalleviaNFCReaderHandler.READER_NAME_DE_620);
		handler.open();
		return handler;
	}

	static Tag read(NFCReaderHandler handler) throws Exception {
		return handler.getTagConnection().GetTag(Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA);
	}

	/** An NDEF message: a vCard (a long record from 256 bytes of payload on) and a URI record. */
	static byte[] message(String vCardName) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] vCard = vCard(vCardName).getBytes(StandardCharsets.UTF_8);
		boolean shortRecord = vCard.length < 256;
		out.write(shortRecord ? 0x92 : 0x82);
		out.write(12);
		if (shortRecord) {
			out.write(vCard.length);
		} else {
			out.write(0);
			out.write(0);
			out.write(vCard.length >> 8);
			out.write(vCard.length);
		}
		out.writeBytes("text/x-vCard".getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(vCard);
		out.writeBytes(new byte[] { 0x51, 1, 12, 'U', 1 });
		out.writeBytes("example.com".getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	/** The tag holds the message of message(vCardName): a VCardRecord and an UnknownRecord. */
	static void assertRecords(Tag tag, String vCardName) {
		ArrayList<Record> records = tag.GetRecords();
		assertEquals(2, records.size());
		assertEquals(vCard(vCardName), ((VCardRecord) records.get(0)).getvCard().toString());
		assertTrue(records.get(1) instanceof UnknownRecord);
	}

	static String vCard(String name) {
		return "BEGIN:VCARD\nVERSION:2.1\nN:" + name + "\nEND:VCARD";
	}

	static String hex(String text) {
		return text.replaceAll("\\s", "");
	}
}
