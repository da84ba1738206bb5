/*
 * Exchanges NDEF messages with a peer through the P2PConnection of a reader opened on peer.txt.
 * The tests receive the peer's message, send one and read it back, refuse an oversized payload,
 * and check the PDU type of LLC connect and symmetry frames.
 */
package com.jallevia.nfc;

import com.jallevia.nfc.p2p.connection.P2PConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class P2PTest {

	@Test
	public void exchangesNdefWithPeer() throws Exception {
		P2PConnection p2p = TagFixture.open("peer.txt").getP2PConnection();
		assertTrue(p2p.isPresentCard());
		// Polling is started before any send or receive and stopped after them.
		p2p.RFPollingStart();
		assertArrayEquals(TagFixture.message("Peer;Paul"), p2p.ReceiveNdef(P2PConnection.SERVICENAME_ANDROID));

		byte[] ndef = TagFixture.message("Peer;Petra");
		assertEquals(0, p2p.SendNdef(P2PConnection.SERVICENAME_ANDROID, ndef));
		assertArrayEquals(ndef, p2p.ReceiveNdef(P2PConnection.SERVICENAME_ANDROID));
		// A 1017-byte payload must return ERROR_SIZE_OVER instead of 0.
		assertEquals(P2PConnection.ERROR_SIZE_OVER, p2p.SendNdef(P2PConnection.SERVICENAME_ANDROID, new byte[1017]));
		p2p.RFPollingStop();
	}

	@Test
	public void llcConnectAndSymmetry() throws Exception {
		P2PConnection p2p = TagFixture.open("peer.txt").getP2PConnection();
		// PDU types: CC 06, SYMM 00
		assertEquals(0x06, p2p.LLC_Connect_Request()[1] & 0x7F);
		// The mask 0x7F keeps the low seven bits of byte 1, which are compared with the PDU type.
		assertEquals(0x00, p2p.LLC_Send_Symmetry()[1] & 0x7F);
	}
}
