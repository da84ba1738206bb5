package com.jallevia.nfc.tag.utils;

import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;
import com.jallevia.nfc.utils.NfcUtils;

import java.io.ByteArrayInputStream;

public class Type4Util {

	/**
	 * Fills cc from a Type 4 CC file: CCLEN, mapping version, MLe, MLc, then the NDEF File Control
	 * TLV (04 06, file id, maximum size, read and write access). Missing bytes read as zero.
	 */
	public static void analysisCC(CapabilityContainerType4 cc, byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		cc.setCcLen(NfcUtils.getBytesFromStream(2, bais));
		cc.setVersion(NfcUtils.getBytesFromStream(1, bais)[0]);
		cc.setnMaxRead(NfcUtils.getBytesFromStream(2, bais));
		cc.setnMaxWrite(NfcUtils.getBytesFromStream(2, bais));
		// T and L of the NDEF File Control TLV
		NfcUtils.getBytesFromStream(2, bais);
		cc.setNdefFID(NfcUtils.getBytesFromStream(2, bais));
		cc.setNdefMaxSize(NfcUtils.getBytesFromStream(2, bais));
		cc.setReadAccessRight(NfcUtils.getBytesFromStream(1, bais)[0]);
		cc.setWriteAccessRight(NfcUtils.getBytesFromStream(1, bais)[0]);
	}
}
