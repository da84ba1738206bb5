/*
 * Tests the reader layer. The factory must pick a JalleviaNFCReaderHandler by reader-name prefix
 * and reject other names. The handler's open, close and card-presence calls are exercised. The
 * ATR's historical bytes must select the connection class that getTagConnection returns. Card
 * presence follows the tag-file system property that TagFixture sets, so clearing that property
 * takes the card away both from the handler and from connections already handed out.
 */
package com.jallevia.nfc;

import com.jallevia.dualcard.jni.DualCardJni;
import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.internal.T1TConnectionImpl;
import com.jallevia.nfc.connection.internal.T2TConnectionImpl;
import com.jallevia.nfc.connection.internal.T3TConnectionImpl;
import com.jallevia.nfc.connection.internal.T4TConnectionImpl;
import com.jallevia.nfc.connection.mifare.internal.MifareTagConnectionImpl;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.reader.handler.JalleviaNFCReaderHandler;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@Test
	public void factoryKnowsReadersByNamePrefix() throws Exception {
		NFCReaderFactory factory = NFCReaderFactory.getInstance();
		// A name that matches no constant but shares the prefix still maps to the handler.
		assertTrue(factory.getHandler("JalleVia DRAGON NFC 01") instanceof JalleviaNFCReaderHandler);
		assertTrue(factory.getHandler(JalleviaNFCReaderHandler.READER_NAME_iTOUCH_09) instanceof JalleviaNFCReaderHandler);
		assertTrue(factory.getHandler(JalleviaNFCReaderHandler.READER_NAME_DE_620L) instanceof JalleviaNFCReaderHandler);
		// An unknown name throws NFCReaderException instead of returning null.
		try {
			factory.getHandler("Other Contactless Reader");
			fail();
		} catch (NFCReaderException expected) {
		}
	}

	@Test
	public void openCloseAndCardPresence() throws Exception {
		NFCReaderHandler handler = TagFixture.open("type2.txt");
		assertEquals(1000, handler.open());
		assertTrue(handler.isCardPresent());
		assertTrue(handler.waitForCardPresent(200));
		ITagConnection connection = handler.getTagConnection();
		connection.FindCard();
		// While the card stays present, waitForCardAbsent must wait its full timeout, so at least
		// 200 ms pass before it returns false.
		long start = System.currentTimeMillis();
		assertFalse(handler.waitForCardAbsent(200));
		assertTrue(System.currentTimeMillis() - start >= 200);

		// Removing the tag-file property takes the card out of the field for the checks that
		// follow.
		System.clearProperty(DualCardJni.TAG_PROPERTY);
		assertTrue(handler.waitForCardAbsent(200));
		assertFalse(handler.waitForCardPresent(150));
		// With no card, getTagConnection gives null, and the connection fetched earlier must throw
		// ConnectionException.
		assertNull(handler.getTagConnection());
		try {
			connection.FindCard();
			fail();
		} catch (ConnectionException expected) {
		}

		// A second handler sets the property again, yet after that handler closes, the first one
		// is expected to report no card.
		TagFixture.open("type2.txt").close();
		assertFalse(handler.isCardPresent());
	}

	@Test
	public void historicalBytesPickTheConnection() throws Exception {
		// Only the ATR decides the connection class here, so the tag memory is left empty.
		assertTrue(TagFixture.openWith("3B858001F11A2B3C4DB5", "").getTagConnection() instanceof T1TConnectionImpl);
		assertTrue(TagFixture.openWith("3B898001F004A1B2C3D4E5F631DA", "").getTagConnection() instanceof T2TConnectionImpl);
		assertTrue(TagFixture.openWith("3B868001F05A1C2D3E306E", "").getTagConnection() instanceof MifareTagConnectionImpl);
		assertTrue(TagFixture.openWith("3B868001F06B2C3D4E321F", "").getTagConnection() instanceof MifareTagConnectionImpl);
		assertTrue(TagFixture.openWith("3B898001FC012E3D4C5B6A798873", "").getTagConnection() instanceof T3TConnectionImpl);
		assertTrue(TagFixture.openWith("3B8880010A045263748596A7F6", "").getTagConnection() instanceof T4TConnectionImpl);
		// a Type 2 subtype the library does not know, and a peer phone
		assertNull(TagFixture.openWith("3B868001F05A1C2D3E336D", "").getTagConnection());
		assertNull(TagFixture.openWith("3B8980015001FE0A1B2C3D4E5F83", "").getTagConnection());
	}
}
