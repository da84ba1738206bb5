package com.jallevia.crypto;

import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TDESManagerTest {

	@Test
	public void encryptsAndDecryptsWithTheZeroKeyInCbc() throws Exception {
		// DES of a zero block under a zero key; the key's three parts are equal
		assertEquals("8CA64DE9C1B123A7", Hex.bytesToHexString(TDESManager.encrypt(new byte[8])));
		// CBC with a zero IV: the second zero block is chained to the first, so it differs
		byte[] plain = new byte[16];
		byte[] enc = TDESManager.encrypt(plain);
		assertEquals("8CA64DE9C1B123A7", Hex.bytesToHexString(enc).substring(0, 16));
		assertNotEquals("8CA64DE9C1B123A7", Hex.bytesToHexString(enc).substring(16));
		assertArrayEquals(plain, TDESManager.decrypt(enc));
	}

	@Test
	public void mainPrintsTheAuthenticationSteps() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TDESManager.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String rnB = Hex.bytesToHexString(TDESManager.decrypt(Hex.hexStringToBytes("0F00480FC9F4D1DF")));
		String rotated = rnB.substring(2) + rnB.substring(0, 2);
		assertTrue(printed.toString().contains("RnB: " + rnB));
		assertTrue(printed.toString().contains("RnAnRnB: 1122334455667788" + rotated));
	}
}
