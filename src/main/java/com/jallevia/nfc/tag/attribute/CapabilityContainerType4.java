/*
 * Holds the fields of a Type 4 capability container: CC length, version, maximum read and write
 * sizes, NDEF file ID, NDEF maximum size and two access-right bytes, each multi-byte value as a
 * two-byte array. Type4Tag passes ndefFID and nMaxWrite to its NDEF write. The class extends Tag
 * and puts Tag's state in a Parcel before its own fields.
 */
package com.jallevia.nfc.tag.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.utils.NfcUtils;

public class CapabilityContainerType4 extends Tag implements Parcelable {

	/** 2bytes */
	private byte[] ccLen = new byte[2];
	/** 1byte */
	private byte version;
	/** 2bytes */
	private byte[] nMaxRead = new byte[2];
	/** 2bytes */
	private byte[] nMaxWrite = new byte[2];
	/** 2bytes */
	private byte[] ndefFID = new byte[2];
	/** 2bytes */
	private byte[] ndefMaxSize = new byte[2];
	/** 1bytes */
	private byte readAccessRight;
	/** 1bytes */
	private byte writeAccessRight;

	/**
	 * Reads in writeToParcel's order; each readByteArray fills a preset two-byte array, so every
	 * array written must have length 2.
	 */
	protected CapabilityContainerType4(Parcel in) {
		super(in);
		in.readByteArray(ccLen);
		version = in.readByte();
		in.readByteArray(nMaxRead);

		in.readByteArray(nMaxWrite);

		in.readByteArray(ndefFID);

		in.readByteArray(ndefMaxSize);

		readAccessRight = in.readByte();
		writeAccessRight = in.readByte();
	}

	/**
	 * Stores the arrays by reference with no length check; getNdefMaxSizeToInt and getBytes index
	 * positions 0 and 1.
	 */
	public CapabilityContainerType4(byte[] ccLen, byte version, byte[] nMaxRead,
			byte[] nMaxWrite, byte[] ndefFID, byte[] ndefMaxSize,
			byte readAccessRight, byte writeAccessRight) {
		super();
		this.ccLen = ccLen;
		this.version = version;
		this.nMaxRead = nMaxRead;
		this.nMaxWrite = nMaxWrite;
		this.ndefFID = ndefFID;
		this.ndefMaxSize = ndefMaxSize;
		this.readAccessRight = readAccessRight;
		this.writeAccessRight = writeAccessRight;
	}

	/**
	 * Leaves every array as two zero bytes.
	 */
	public CapabilityContainerType4() {
		super();
	}

	public byte[] getCcLen() {
		return ccLen;
	}

	public void setCcLen(byte[] ccLen) {
		this.ccLen = ccLen;
	}

	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public byte[] getnMaxRead() {
		return nMaxRead;
	}

	public void setnMaxRead(byte[] nMaxRead) {
		this.nMaxRead = nMaxRead;
	}

	public byte[] getnMaxWrite() {
		return nMaxWrite;
	}

	public void setnMaxWrite(byte[] nMaxWrite) {
		this.nMaxWrite = nMaxWrite;
	}

	public byte[] getNdefFID() {
		return ndefFID;
	}

	public void setNdefFID(byte[] ndefFID) {
		this.ndefFID = ndefFID;
	}

	public byte[] getNdefMaxSize() {
		return ndefMaxSize;
	}

	public void setNdefMaxSize(byte[] ndefMaxSize) {
		this.ndefMaxSize = ndefMaxSize;
	}

	public byte getReadAccessRight() {
		return readAccessRight;
	}

	public void setReadAccessRight(byte readAccessRight) {
		this.readAccessRight = readAccessRight;
	}

	public byte getWriteAccessRight() {
		return writeAccessRight;
	}

	public void setWriteAccessRight(byte writeAccessRight) {
		this.writeAccessRight = writeAccessRight;
	}

	/**
	 * Puts the two ndefMaxSize bytes at positions 2 and 3 of a zeroed four-byte buffer and decodes
	 * it with NfcUtils.bytesToInt.
	 */
	public int getNdefMaxSizeToInt() {
		byte[] num = new byte[4];
		num[0] = 0x00;
		num[1] = 0x00;

		num[2] = this.ndefMaxSize[0];
		num[3] = this.ndefMaxSize[1];

		return NfcUtils.bytesToInt(num, 0);
	}

	/**
	 * Fills positions 0 to 6 with ccLen, version, nMaxRead and nMaxWrite; positions 7 to 15 stay
	 * zero, and ndefFID, ndefMaxSize and the access rights are not included.
	 */
	public byte[] getBytes() {
		byte[] cc = new byte[16];
		int cnt = 0;

		cc[cnt++] = this.ccLen[0];
		cc[cnt++] = this.ccLen[1];

		cc[cnt++] = this.version;

		cc[cnt++] = this.nMaxRead[0];
		cc[cnt++] = this.nMaxRead[1];

		cc[cnt++] = this.nMaxWrite[0];
		cc[cnt++] = this.nMaxWrite[1];

		return cc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Tag's state first, then the fields in the order the Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByteArray(this.ccLen);

		dest.writeByte(this.version);

		dest.writeByteArray(this.nMaxRead);

		dest.writeByteArray(this.nMaxWrite);

		dest.writeByteArray(this.ndefFID);

		dest.writeByteArray(this.ndefMaxSize);

		dest.writeByte(this.readAccessRight);

		dest.writeByte(this.writeAccessRight);
	}

	/**
	 * Android's Parcelable contract needs this public static CREATOR to rebuild instances.
	 */
	public static final Creator<CapabilityContainerType4> CREATOR = new Creator<CapabilityContainerType4>() {
		public CapabilityContainerType4 createFromParcel(Parcel in) {
			return new CapabilityContainerType4(in);
		}

		public CapabilityContainerType4[] newArray(int size) {
			return new CapabilityContainerType4[size];
		}
	};

}
