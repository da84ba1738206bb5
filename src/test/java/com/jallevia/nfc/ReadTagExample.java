/*
 * Reads a tag as an app would. It gets the DE-620 handler from the factory, opens it, waits up to
 * 1000 ms for a card, then reads info and NDEF data through the card's connection. It prints the
 * tag class, UID, NDEF size and each record, including vCard contents. The handler is closed in
 * finally, so the early return for no tag releases it too.
 */
package com.jallevia.nfc;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.VCardRecord;
import com.jallevia.nfc.reader.handler.JalleviaNFCReaderHandler;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part: open the reader, wait for a card, read its tag and print its NDEF records.
 * mvn -q test -Dtest=ReadTagExample -Ddualcard.tag=stubs/tags/type2.txt
 */
@RunWith(RobolectricTestRunner.class)
public class ReadTagExample {

	@Test
	public void readTag() throws Exception {
		NFCReaderHandler handler = NFCReaderFactory.getInstance().getHandler(JalleviaNFCReaderHandler.READER_NAME_DE_620);
		handler.open();
		try {
			// The connection stays null when no card arrives within 1000 ms, and the test then
			// only prints "no tag".
			ITagConnection connection = handler.waitForCardPresent(1000) ? handler.getTagConnection() : null;
			if (connection == null) {
				System.out.println("no tag");
				return;
			}
			// The two level flags are ORed together, so one call reads both the tag info and its
			// NDEF data.
			Tag tag = connection.GetTag(Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA);
			System.out.println("Tag: " + tag.getClass().getSimpleName());
			System.out.println("UID: " + Hex.bytesToHexString(tag.GetCardUid()));
			System.out.println("NDEF size: " + tag.GetNdefSize());
			for (Record record : tag.GetRecords()) {
				System.out.println("Record: " + record.getClass().getSimpleName());
				if (record instanceof VCardRecord) {
					System.out.println(((VCardRecord) record).getvCard());
				}
			}
		} finally {
			handler.close();
		}
	}
}
