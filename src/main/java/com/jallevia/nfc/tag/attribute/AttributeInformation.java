/*
 * Holds the 16-byte attribute information block of a Type 3 tag as separate fields, with helpers
 * that check the checksum and decode the maximum and current NDEF sizes. Type3Tag reads these
 * fields to build block 0 and replaces ln and checksum on each NDEF write or format. The class
 * extends Tag and puts Tag's state in a Parcel before its own fields.
 */
package com.jallevia.nfc.tag.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.utils.NfcUtils;

/**
 * this class is similar to system container,but it only used to type 3 tag
 * 
 */
public class AttributeInformation extends Tag implements Parcelable {

	/**
	 * 1 byte
	 */
	private byte version;
	/**
	 * 1 byte
	 */
	private byte nbRead;
	/**
	 * 1 byte
	 */
	private byte nbWrite;
	/**
	 * 2 bytes
	 */
	private byte[] nMaxB = new byte[2];
	/**
	 * 4 bytes
	 */
	private byte[] unused = new byte[4];
	/**
	 * 1 byte
	 */
	private byte writeF;
	/**
	 * 1 byte
	 */
	private byte rwFlag;
	/**
	 * 3 bytes
	 */
	private byte[] ln = new byte[3];
	/**
	 * 2 bytes
	 */
	private byte[] checkSum = new byte[2];

	/**
	 * Reads fields in the order writeToParcel writes them; readByteArray fills the preset arrays,
	 * and Android's Parcel throws if a written length differs from 2, 4, 3 or 2.
	 */
	protected AttributeInformation(Parcel in) {
		super(in);
		version = in.readByte();
		nbRead = in.readByte();
		nbWrite = in.readByte();
		in.readByteArray(nMaxB);
		in.readByteArray(unused);
		writeF = in.readByte();
		rwFlag = in.readByte();
		in.readByteArray(ln);
		in.readByteArray(checkSum);
	}

	/**
	 * Stores the arrays by reference without length checks; the helpers below index fixed
	 * positions up to nMaxB[1], unused[3], ln[2] and checkSum[1].
	 */
	public AttributeInformation(byte version, byte nbRead, byte nbWrite,
			byte[] nMaxB, byte[] unused, byte writeF, byte rwFlag,
			byte[] ln, byte[] checkSum) {
		this.version = version;
		this.nbRead = nbRead;
		this.nbWrite = nbWrite;
		this.nMaxB = nMaxB;
		this.unused = unused;
		this.writeF = writeF;
		this.rwFlag = rwFlag;
		this.ln = ln;
		this.checkSum = checkSum;
	}

	/**
	 * Leaves every byte zero and the arrays at their declared sizes.
	 */
	public AttributeInformation() {
	}

	public byte getVersion() {
		return this.version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public byte getNbRead() {
		return nbRead;
	}

	public void setNbRead(byte nbRead) {
		this.nbRead = nbRead;
	}

	public byte getNbWrite() {
		return nbWrite;
	}

	public void setNbWrite(byte nbWrite) {
		this.nbWrite = nbWrite;
	}

	public byte[] getnMaxB() {
		return nMaxB;
	}

	public void setnMaxB(byte[] nMaxB) {
		this.nMaxB = nMaxB;
	}

	public byte[] getUnused() {
		return unused;
	}

	public void setUnused(byte[] unused) {
		this.unused = unused;
	}

	public byte getWriteF() {
		return writeF;
	}

	public void setWriteF(byte writeF) {
		this.writeF = writeF;
	}

	public byte getRwFlag() {
		return rwFlag;
	}

	public void setRwFlag(byte rwFlag) {
		this.rwFlag = rwFlag;
	}

	public byte[] getLn() {
		return ln;
	}

	public void setLn(byte[] ln) {
		this.ln = ln;
	}

	public byte[] getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(byte[] checkSum) {
		this.checkSum = checkSum;
	}

	/**
	 * Same sum Type3Tag computes: fourteen bytes, each masked to 0–255. Example: version 0x10,
	 * nMaxB {0x00, 0x0D} and all else zero gives 16 + 13 = 29.
	 */
	public int calculateCheckSum() {
		int checkSum = 0;
		checkSum += (this.version & 0xff);
		checkSum += (this.nbRead & 0xff);
		checkSum += (this.nbWrite & 0xff);

		checkSum += (this.nMaxB[0] & 0xff);
		checkSum += (this.nMaxB[1] & 0xff);

		checkSum += (this.unused[0] & 0xff);
		checkSum += (this.unused[1] & 0xff);
		checkSum += (this.unused[2] & 0xff);
		checkSum += (this.unused[3] & 0xff);

		checkSum += (this.writeF & 0xff);

		checkSum += (this.rwFlag & 0xff);

		checkSum += (this.ln[0] & 0xff);
		checkSum += (this.ln[1] & 0xff);
		checkSum += (this.ln[2] & 0xff);

		return checkSum;
	}

	/**
	 * Places the two stored checksum bytes at positions 2 and 3 of a zeroed four-byte buffer, the
	 * positions Type3Tag fills from its sum, and compares the decoded value with
	 * calculateCheckSum.
	 */
	public boolean isCheckSum() {
		byte[] num = new byte[4];
		num[0] = 0x00;
		num[1] = 0x00;
		num[2] = this.checkSum[0];
		num[3] = this.checkSum[1];
		int checkSum = NfcUtils.bytesToInt(num, 0);
		int sum = this.calculateCheckSum();

		if (sum == checkSum) {
			return true;
		}
		return false;
	}

	/**
	 * Example: nMaxB decoding to 13 blocks gives 13 × 16 = 208 bytes.
	 */
	public int getNdefMaxSize() {
		byte[] num = new byte[4];
		num[0] = 0x00;
		num[1] = 0x00;
		num[2] = this.nMaxB[0];
		num[3] = this.nMaxB[1];

		// nMaxB is a block count, each block holds 16 bytes
		int max = NfcUtils.bytesToInt(num, 0);
		return max * 16;
	}

	/**
	 * Fills positions 1 to 3 with ln, the same positions Type3Tag.updateAttributeBlock takes from
	 * NfcUtils.intTo4Bytes.
	 */
	public int getNdefSize() {

		byte[] num = new byte[4];
		num[0] = 0x00;
		num[1] = this.ln[0];
		num[2] = this.ln[1];
		num[3] = this.ln[2];

		return NfcUtils.bytesToInt(num, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	
	  /**
	   * The order here must match the Parcel constructor.
	   */
	  @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeByte(this.version);
	        dest.writeByte(this.nbRead);
	        dest.writeByte(this.nbWrite);
	        dest.writeByteArray(this.nMaxB);
	        dest.writeByteArray(this.unused);
	        dest.writeByte(this.writeF);
	        dest.writeByte(this.rwFlag);
	        dest.writeByteArray(this.ln);
	        dest.writeByteArray(this.checkSum);
	    }

	    public static final Creator<AttributeInformation> CREATOR = new Creator<AttributeInformation>() {
	        public AttributeInformation createFromParcel(Parcel in) {
	            return new AttributeInformation(in);
	        }

	        public AttributeInformation[] newArray(int size) {
	            return new AttributeInformation[size];
	        }
	    };
}
