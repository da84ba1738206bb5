package com.jallevia.nfc.tag.utils;

import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.utils.NfcUtils;

/**
 * NDEF framing as the tags store it: an NDEF Message TLV on Type 1, Type 2 and MIFARE Classic
 * tags, a two-byte NLEN on Type 4 tags.
 */
public class NdefUtil {

	private static final int TLV_NULL = 0x00;
	private static final int TLV_NDEF = 0x03;
	private static final int TLV_TERMINATOR = 0xFE;

	/**
	 * tagType is the Tag type byte (Tag.NFC_FORUM_TYPE_4 gives NLEN + message). Any other type gives
	 * 03, the length (one byte, or FF and two bytes from 255 on), the message and a Terminator TLV.
	 */
	public static byte[] attachPadding(byte[] ndef, int tagType) {
		int len = ndef.length;
		if ((byte) tagType == Tag.NFC_FORUM_TYPE_4) {
			byte[] data = new byte[len + 2];
			data[0] = (byte) (len >> 8);
			data[1] = (byte) len;
			System.arraycopy(ndef, 0, data, 2, len);
			return data;
		}
		byte[] header = len < 0xFF ? new byte[] { TLV_NDEF, (byte) len }
				: new byte[] { TLV_NDEF, (byte) 0xFF, (byte) (len >> 8), (byte) len };
		byte[] data = new byte[header.length + len + 1];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(ndef, 0, data, header.length, len);
		data[data.length - 1] = (byte) TLV_TERMINATOR;
		return data;
	}

	/**
	 * The value of the first NDEF Message TLV, or null when a Terminator TLV or the end of the data
	 * comes first. NULL TLVs are skipped, and so are Lock, Memory and Proprietary TLVs with their
	 * values.
	 */
	public static byte[] analysisNdefTlv(byte[] data) {
		int[] tlv = findNdefTlv(data);
		if (tlv == null) {
			return null;
		}
		return NfcUtils.copyOfRange(data, tlv[0], tlv[0] + tlv[1]);
	}

	/**
	 * The length of the first NDEF Message TLV, or -1 when there is none.
	 */
	public static int analysisNdefSize(byte[] data) {
		int[] tlv = findNdefTlv(data);
		return tlv == null ? -1 : tlv[1];
	}

	/**
	 * Offset and length of the first NDEF Message TLV's value.
	 */
	private static int[] findNdefTlv(byte[] data) {
		int i = 0;
		while (i < data.length) {
			int type = data[i++] & 0xFF;
			if (type == TLV_NULL) {
				continue;
			}
			if (type == TLV_TERMINATOR || i >= data.length) {
				return null;
			}
			int len = data[i++] & 0xFF;
			if (len == 0xFF) {
				if (i + 2 > data.length) {
					return null;
				}
				len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
				i += 2;
			}
			if (type == TLV_NDEF) {
				return new int[] { i, len };
			}
			i += len;
		}
		return null;
	}
}
