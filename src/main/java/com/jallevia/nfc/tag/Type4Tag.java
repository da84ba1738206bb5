/*
 * Formats and writes NDEF data on a Type 4 tag through the inherited connection. Format calls
 * GetVersion, authenticate, formatPicc, CreateApplication, SelectApplicationByDesfire,
 * CreateCCFile, CreateNDEFFile, formatCC and formatNdef in turn, then writes a 3-byte NDEF message
 * through the DESFire write path. UpdateNdef selects the application and writes the padded message
 * using the file ID and maximum write size from capabilityContainerType4, which must be set
 * beforehand.
 */
package com.jallevia.nfc.tag;

import com.jallevia.nfc.connection.T4TConnection;
import com.jallevia.nfc.connection.exception.T4TConnectionException;
import com.jallevia.nfc.connection.internal.T4TConnectionImpl;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;
import com.jallevia.nfc.tag.utils.NdefUtil;

public class Type4Tag extends Tag {

	private CapabilityContainerType4 capabilityContainerType4;

	public Type4Tag() {
		super();
	}

	public CapabilityContainerType4 GetCapabilityContainerType4() {
		return this.capabilityContainerType4;
	}

	public void SetCapabilityContainerType4(CapabilityContainerType4 cc) {
		this.capabilityContainerType4 = cc;
	}

	/**
	 * Does nothing; no capability container is written for this type.
	 */
	@Override
	protected void UpdateCapabilityContainer() {

	}

	@Override
	public boolean IsWritable() {
		return false;
	}

	/**
	 * The steps run in order and stop at the first failure, so an exception can leave the card
	 * partly set up.
	 */
	@Override
	public void Format() throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}

		try {
			T4TConnectionImpl t4tConnection = (T4TConnectionImpl) connection;

			t4tConnection.GetVersion();

			t4tConnection.authenticate();

			t4tConnection.formatPicc();

			t4tConnection.CreateApplication();
			t4tConnection.SelectApplicationByDesfire();
			t4tConnection.CreateCCFile();
			t4tConnection.CreateNDEFFile();

			t4tConnection.formatCC(5);

			t4tConnection.formatNdef(5);

			// write an empty NDEF record
			byte[] data = new byte[3];
			data[0] = (byte) 0xd0;
			this.updateNdefByDesfire(data);

		} catch (T4TConnectionException e) {
			throw new T4TConnectionException("");
		}
	}

	private void updateCc() {
		this.capabilityContainerType4.getBytes();
	}

	@Override
	protected void UpdateNdef() throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}

		try {
			byte[] data = this.GetNdef();

			this.updateNdef(data);

		} catch (T4TConnectionException e) {
			throw new T4TConnectionException("");
		}

	}

	private void updateNdefByDesfire(byte[] ndefBlock) throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}

		T4TConnection t4tConnection = (T4TConnection) connection;

		try {

			t4tConnection.SelectApplicationByDesfire();

			ndefBlock = NdefUtil.attachPadding(ndefBlock, NFC_FORUM_TYPE_4);

			t4tConnection.WriteFileByDesfire(ndefBlock);
		} catch (T4TConnectionException e) {
			throw new T4TConnectionException("");
		}
	}

	/**
	 * Unlike updateNdefByDesfire, selects with SelectApplication and passes ndefFID and nMaxWrite,
	 * so capabilityContainerType4 must not be null.
	 */
	private void updateNdef(byte[] ndefBlock) throws ConnectionException {
		if (connection == null) {
			throw new ConnectionException("");
		}

		T4TConnection t4tConnection = (T4TConnection) connection;

		try {

			t4tConnection.SelectApplication();

			ndefBlock = NdefUtil.attachPadding(ndefBlock, NFC_FORUM_TYPE_4);

			t4tConnection.WriteNdefFile(ndefBlock,
					capabilityContainerType4.getNdefFID(),
					capabilityContainerType4.getnMaxWrite());
		} catch (T4TConnectionException e) {
			throw new T4TConnectionException("");
		}
	}

}
