/*
 * Holds the four capability container bytes used for Type 1 and Type 2 tags and interprets them: a
 * magic-number check against 0xe1, an all-zero test for an unformatted tag, and a byte size
 * derived per tag type. Unlike the other attribute classes here it does not extend Tag, so its
 * Parcel carries only these four bytes.
 */
package com.jallevia.nfc.tag.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

public class CapabilityContainer implements Parcelable {

	/** (0xe1 -> NDEF取り扱い) */
	private byte ndefMagicNumber;
	/** T2Tのバージョン情報 */
	private byte versionNumber;
	/** 10進数に変換し、8倍することでタグのMemory sizeがわかる */
	private byte physicalTagMemorySize;
	/**
	 * Stored, printed and parcelled, but not interpreted by any method here.
	 */
	private byte readAndWriteAccess;

	/**
	 * Parameters follow the byte order used by toString and the Parcel.
	 */
	public CapabilityContainer(byte nMagNO, byte vNo, byte tms, byte rwa) {
		this.ndefMagicNumber = nMagNO;
		this.versionNumber = vNo;
		this.physicalTagMemorySize = tms;
		this.readAndWriteAccess = rwa;
	}

	public CapabilityContainer(Parcel in) {
		this.ndefMagicNumber = in.readByte();
		this.versionNumber = in.readByte();
		this.physicalTagMemorySize = in.readByte();
		this.readAndWriteAccess = in.readByte();
	}

	public byte getNdefMagicNumber() {
		return this.ndefMagicNumber;
	}

	public void setNdefMagicNumber(byte ndefMagicNumber) {
		this.ndefMagicNumber = ndefMagicNumber;
	}

	public byte getVersionNumber() {
		return this.versionNumber;
	}

	public void setVersionNumber(byte versionNumber) {
		this.versionNumber = versionNumber;
	}

	public byte getPhysicalTagMemorySize() {
		return this.physicalTagMemorySize;
	}

	public void setPhysicalTagMemorySize(byte physicalTagMemorySize) {
		this.physicalTagMemorySize = physicalTagMemorySize;
	}

	public byte getReadAndWriteAccess() {
		return this.readAndWriteAccess;
	}

	public void setReadAndWriteAccess(byte readAndWriteAccess) {
		this.readAndWriteAccess = readAndWriteAccess;
	}

	/**
	 * Prints the four bytes in field order as one hex string between "(0x" and ")".
	 */
	@Override
	public String toString() {
		byte[] cc = new byte[4];
		cc[0] = this.ndefMagicNumber;
		cc[1] = this.versionNumber;
		cc[2] = this.physicalTagMemorySize;
		cc[3] = this.readAndWriteAccess;
		return "(0x" + Hex.bytesToHexString(cc) + ")";
	}

	/**
	 * 判断NDEF Magic Numberが正解
	 * 
	 * @return true -> Magic Numberが正解false -> Magic Numberが不正
	 */
	public boolean isValidNdefMagicNumber() {
		if (this.ndefMagicNumber == (byte) 0xe1) {
			return true;
		}

		return false;
	}

	/**
	 * True only when all four bytes are zero; any nonzero byte, even with a wrong magic number,
	 * counts as formatted.
	 */
	public boolean isNoFormatted() {
		if (this.ndefMagicNumber == 0x00 && this.versionNumber == 0x00
				&& this.physicalTagMemorySize == 0x00
				&& this.readAndWriteAccess == 0x00) {
			return true;
		}

		return false;

	}

	/**
	 * タグ種類によって、メモリーサイズを計算する
	 * 
	 * @param tagType
	 * @return -1 ->不明 other ->タグメモリーサイズ（バイト）
	 */
	public int getPhysicalTagMemorySize(byte tagType) {
		// Returns -1 for any tagType other than Type 2 or Type 1.
		int tmsSize = -1;
		// Differs from the no-argument getter, which returns the raw byte. Type 2 decodes the byte
		// through NfcUtils.bytesToInt with zeros in positions 0 to 2 and multiplies by 8; Type 1
		// masks it to 0–255 directly.
		switch (tagType) {
		case Tag.NFC_FORUM_TYPE_2:
			byte[] num = new byte[4];
			num[0] = 0x00;
			num[1] = 0x00;
			num[2] = 0x00;
			num[3] = physicalTagMemorySize;

			int t = NfcUtils.bytesToInt(num, 0);
			tmsSize = t * 8;
			break;
		case Tag.NFC_FORUM_TYPE_1:
			// Counts one more unit of 8, the byte unsigned; e.g. 0x0f gives (15 + 1) * 8 = 128 bytes.
			tmsSize = ((physicalTagMemorySize & 0xFF) + 1) * 8;
			break;
		default:
			break;
		}
		return tmsSize;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the bytes in the order the Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(this.ndefMagicNumber);
		dest.writeByte(this.versionNumber);
		dest.writeByte(this.physicalTagMemorySize);
		dest.writeByte(this.readAndWriteAccess);
	}

	public static final Creator<CapabilityContainer> CREATOR = new Creator<CapabilityContainer>() {
		@Override
		public CapabilityContainer createFromParcel(Parcel in) {
			return new CapabilityContainer(in);
		}

		@Override
		public CapabilityContainer[] newArray(int size) {
			return new CapabilityContainer[size];
		}
	};
}
