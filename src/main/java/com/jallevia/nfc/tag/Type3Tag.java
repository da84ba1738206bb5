/*
 * Writes an NDEF message and its 16-byte attribute block to a Type 3 tag through the inherited
 * connection, cast to T3TConnection. UpdateNdef stores the message length and a new checksum in
 * the shared AttributeInformation, writes that block as block 0, then writes the message in
 * 16-byte pieces from block 1 on. Format takes the same path with a length of zero and no data. In
 * updateCc, updateNdef and UpdateNdef any exception becomes a T3TConnectionException with an empty
 * message.
 */
package com.jallevia.nfc.tag;

import com.jallevia.nfc.connection.T3TConnection;
import com.jallevia.nfc.connection.exception.T2TConnectionException;
import com.jallevia.nfc.connection.exception.T3TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.attribute.AttributeInformation;
import com.jallevia.nfc.utils.NfcUtils;

public class Type3Tag extends Tag {

	/**
	 * service code read only
	 */
	public final static byte[] SERVICE_CODE_READ_ONLY = { 0x0b, 0x00 };

	/**
	 * service code read and writeable
	 */
	public final static byte[] SERVICE_CODE_READ_AND_Writeable = { 0x09, 0x00 };

	/** special block of type 3 tag */
	private AttributeInformation attributeInformation;

	/**
	 * Keeps attributeInfo by reference, so the Ln and checksum arrays replaced later also change
	 * in the caller's object.
	 */
	public Type3Tag(byte[] ndefTlv, AttributeInformation attributeInfo) {
		super(ndefTlv);
		this.attributeInformation = attributeInfo;
	}

	/**
	 * Leaves attributeInformation null; set it with setAttributeInformation before any write.
	 */
	public Type3Tag() {
		super();
	}

	public AttributeInformation GetAttributeInformation() {
		return this.attributeInformation;
	}

	public void setAttributeInformation(AttributeInformation attributeInformation) {
		this.attributeInformation = attributeInformation;
	}

	/**
	 * Writes the attribute block as it stands, without recomputing Ln or the checksum.
	 */
	@Override
	protected void UpdateCapabilityContainer() throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}

		if (this.attributeInformation == null) {
			throw new ConnectionException("");
		}

		try {
			this.updateCc(this.attributeInformation);
		} catch (T2TConnectionException e) {
			throw new T2TConnectionException("");
		}
	}

	/**
	 * Lays out version, nbRead, nbWrite, nMaxB (2), unused (4), writeF, rwFlag, Ln (3) and
	 * checksum (2), that is 1+1+1+2+4+1+1+3+2 = 16 bytes, one block. The cast sits outside the
	 * try, so a connection of another type raises ClassCastException unchanged.
	 */
	private void updateCc(AttributeInformation ai) throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}

		T3TConnection t3tConnection = (T3TConnection) connection;

		try {
			int index = 0;
			byte[] data = new byte[16];
			data[index++] = ai.getVersion();
			data[index++] = ai.getNbRead();
			data[index++] = ai.getNbWrite();

			data[index++] = ai.getnMaxB()[0];
			data[index++] = ai.getnMaxB()[1];
			data[index++] = ai.getUnused()[0];
			data[index++] = ai.getUnused()[1];
			data[index++] = ai.getUnused()[2];
			data[index++] = ai.getUnused()[3];

			data[index++] = ai.getWriteF();
			data[index++] = ai.getRwFlag();

			data[index++] = ai.getLn()[0];
			data[index++] = ai.getLn()[1];
			data[index++] = ai.getLn()[2];

			data[index++] = ai.getCheckSum()[0];
			data[index++] = ai.getCheckSum()[1];
			t3tConnection.Update(Type3Tag.SERVICE_CODE_READ_AND_Writeable, 0,
					data);
		} catch (Exception e) {
			throw new T3TConnectionException("");
		}

	}

	/**
	 * A null message returns before anything is written; otherwise block 0 goes out before the
	 * data blocks.
	 */
	@Override
	protected void UpdateNdef() throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}

		try {
			byte[] data = GetNdef();
			if (data == null) {
				return;
			}
			// Must precede updateCc, which copies the Ln and checksum set here into the block.
			this.updateAttributeBlock(data.length);

			this.updateCc(this.attributeInformation);

			this.updateNdef(data);
		} catch (Exception e) {
			throw new T3TConnectionException("");
		}
	}

	private void updateAttributeBlock(int ndefSize) {

		// Ln holds the lower three bytes of the NDEF size
		byte[] temp = NfcUtils.intTo4Bytes(ndefSize);
		byte[] data = new byte[3];
		data[0] = temp[1];
		data[1] = temp[2];
		data[2] = temp[3];
		this.attributeInformation.setLn(data);

		// Computed after Ln is replaced because the sum covers the Ln bytes. Fourteen bytes sum to
		// at most 14 × 255 = 3570; positions 2 and 3 kept here are the ones
		// AttributeInformation.isCheckSum reads back.
		int checkSum = this.calculateCheckSum();
		temp = NfcUtils.intTo4Bytes(checkSum);
		data = new byte[2];
		data[0] = temp[2];
		data[1] = temp[3];
		this.attributeInformation.setCheckSum(data);

	}

	/**
	 * Adds every block byte except the checksum itself, each masked with 0xff so a byte 0xF0
	 * counts as 240 rather than -16.
	 */
	private int calculateCheckSum() {
		int checkSum = 0;
		checkSum += (this.attributeInformation.getVersion() & 0xff);
		checkSum += (this.attributeInformation.getNbRead() & 0xff);
		checkSum += (this.attributeInformation.getNbWrite() & 0xff);

		checkSum += (this.attributeInformation.getnMaxB()[0] & 0xff);
		checkSum += (this.attributeInformation.getnMaxB()[1] & 0xff);

		checkSum += (this.attributeInformation.getUnused()[0] & 0xff);
		checkSum += (this.attributeInformation.getUnused()[1] & 0xff);
		checkSum += (this.attributeInformation.getUnused()[2] & 0xff);
		checkSum += (this.attributeInformation.getUnused()[3] & 0xff);

		checkSum += (this.attributeInformation.getWriteF() & 0xff);

		checkSum += (this.attributeInformation.getRwFlag() & 0xff);

		checkSum += (this.attributeInformation.getLn()[0] & 0xff);
		checkSum += (this.attributeInformation.getLn()[1] & 0xff);
		checkSum += (this.attributeInformation.getLn()[2] & 0xff);

		return checkSum;
	}

	/**
	 * Sends ceil(length / 16) pieces. For 40 bytes: count 2, remain 8, so count becomes 3; blocks
	 * 1 and 2 get 16 bytes each and block 3 gets an 8-byte array. For 32 bytes the last piece is a
	 * full 16; an empty array writes nothing.
	 */
	private void updateNdef(byte[] data) throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}

		T3TConnection t3tConnection = (T3TConnection) connection;

		try {
			if (data == null) {
				return;
			}
			int count = data.length / 16;
			int remain = data.length % 16;
			if (remain > 0) {
				++count;
			}

			// block 0 is the attribute block, NDEF data starts at block 1
			int blockIndex = 1;

			byte[] sendData = null;

			for (int i = 0; i < count; ++i) {
				if (i == (count - 1)) {
					if (remain == 0) {
						sendData = new byte[16];
						System.arraycopy(data, i * 16, sendData, 0, 16);
						t3tConnection.Update(
								Type3Tag.SERVICE_CODE_READ_AND_Writeable,
								blockIndex++, sendData);
					} else {
						sendData = new byte[remain];
						System.arraycopy(data, i * 16, sendData, 0, remain);
						t3tConnection.Update(
								Type3Tag.SERVICE_CODE_READ_AND_Writeable,
								blockIndex++, sendData);
					}
				} else {
					sendData = new byte[16];
					System.arraycopy(data, i * 16, sendData, 0, 16);
					t3tConnection.Update(
							Type3Tag.SERVICE_CODE_READ_AND_Writeable,
							blockIndex++, sendData);
				}
			}
		} catch (Exception e) {
			throw new T3TConnectionException("");
		}
	}

	@Override
	public boolean IsWritable() {
		return false;
	}

	/**
	 * Sets Ln to zero, refreshes the checksum and rewrites block 0; data blocks from block 1 on
	 * are left as they are.
	 */
	@Override
	public void Format() throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}
		try {

			this.updateAttributeBlock(0);

			this.updateCc(this.attributeInformation);

		} catch (T3TConnectionException e) {
			throw new T3TConnectionException("");
		}
	}
}
