/*
 * Models an NFC Forum Type 1 tag: its header bytes, UID parts, capability container and lock
 * bytes, and writes CC and NDEF data through a T1TConnection. A tag is built either from a
 * read-all buffer, which parseReadAll splits into fields, or from separate values. Format,
 * UpdateCapabilityContainer and UpdateNdef each send RID and then write single bytes with
 * WriteEraseByte. The CC sits at block 1 bytes 0 to 3 and the NDEF TLV starts at block 1 byte 4.
 * IsWritable checks the CC and whether the padded NDEF fits before such a write.
 */
package com.jallevia.nfc.tag;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jallevia.nfc.connection.T1TConnection;
import com.jallevia.nfc.connection.exception.T1TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;

public class Type1Tag extends Tag
{
	protected static final String TAG = "NFCTAG Type1";
	
	private byte hr0;
	private byte hr1;
	private byte[] uid1;
	private byte[] uid2;
	/**
	 * Separate from the base cc field: getCc does not return it and it is not parcelled, so a
	 * restored tag has it null and IsWritable returns false until it is set.
	 */
	private CapabilityContainer capabilityContainer; 
	private byte manufactureByte;
	private byte lock0;
	private byte lock1;
	/**
	 * Reads the base fields first, then hr0, hr1, uid1 and uid2 in writeToParcel's order; the lock
	 * bytes and this class's CC keep their defaults.
	 */
	protected Type1Tag(Parcel in) 
	{
		super(in);
		hr0 = in.readByte();
		hr1 = in.readByte();
		uid1 = in.createByteArray();
		uid2 = in.createByteArray();
	}
	
	public Type1Tag(byte hr0, byte hr1, byte[]uid1, byte[] uid2, CapabilityContainer cc, byte[] ndefTlv, byte lock0, byte lock1)
	{
		// ndefTlv is stored as the base ndef bytes, which GetNdef, IsWritable and UpdateNdef use;
		// this constructor sets no connection.
		super(ndefTlv);
		this.hr0 = hr0;
		this.hr1 = hr1;
		this.uid1 = uid1;
		this.uid2 = uid2;
		this.lock0 = lock0;
		this.lock1 = lock1;
		this.capabilityContainer = cc;
	}
	
	/**
	 * Unlike the constructor above, this one attaches the connection but leaves lock0 and lock1 at
	 * 0.
	 */
	public Type1Tag(byte hr0, byte hr1, byte[]uid1, byte[] uid2, CapabilityContainer cc, byte[] ndefTlv, T1TConnection conn)
	{
		super(ndefTlv);
		this.hr0 = hr0;
		this.hr1 = hr1;
		this.uid1 = uid1;
		this.uid2 = uid2;
		this.capabilityContainer = cc;
		this.connection = conn;
	}
	
	/**
	 * parseReadAll wraps any failure in an IllegalArgumentException, so a bad read-all buffer
	 * fails construction; no connection is set.
	 */
	public Type1Tag(byte[] data, byte lock0, byte lock1)
	{
		parseReadAll(data, lock0, lock1);
	}
	
	public Type1Tag()
	{
	}
	
	public CapabilityContainer GetCapabilityContainer()
	{
		return capabilityContainer;
	}
	
	public void SetCapabilityContainer(CapabilityContainer capabilityContainer)
	{
		this.capabilityContainer = capabilityContainer;
	}
	
	/**
	 * Layout: hr0 and hr1 (1 byte each), uid1 (6), uid2 (2) and CC (4), with all remaining bytes
	 * taken as the NDEF TLV area. For a 120-byte buffer, 14 bytes are header and 106 go to
	 * analysisNdefTlv, whose result becomes the ndef bytes. The lock bytes come from the
	 * arguments, not from the buffer.
	 */
	private void parseReadAll(byte[] readAllData, byte lock0, byte lock1)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(readAllData);
			byte hr0= (byte) bais.read();
			byte hr1 = (byte) bais.read();
			byte[] uid1 = NfcUtils.getBytesFromStream(6, bais);
			byte[] uid2 = NfcUtils.getBytesFromStream(2, bais);
			byte[] cc = NfcUtils.getBytesFromStream(4, bais);
			byte[] ndefs = NfcUtils.getBytesFromStream(readAllData.length - 14, bais);
			byte[] ndef = NdefUtil.analysisNdefTlv(ndefs);
			
			// The four CC bytes are passed in tag order, the same order in which updateCc writes
			// them to block 1 bytes 0 to 3.
			CapabilityContainer cap = new CapabilityContainer(cc[0],cc[1],cc[2],cc[3]);
			Log.d(TAG, "CC: " + Hex.bytesToHexString(cc));
			// Setters run only after every read has succeeded, so a short or bad input leaves all
			// fields unset, and the constructor throws.
			SetHr0(hr0);
			SetHr1(hr1);
			SetUid1(uid1);
			SetUid2(uid2);
			SetCapabilityContainer(cap);
			SetNdef(ndef);	
			SetLock0(lock0);
			SetLock1(lock1);
		}
		catch(Exception err)
		{
			throw new IllegalArgumentException("Bad read-all data", err);
		}
	}
	
	public byte GetHr0()
	{
		return this.hr0;
	}
	
	public void SetHr0(byte hr0)
	{
		this.hr0 = hr0;
	}
	
	public byte GetHr1()
	{
		return this.hr1;
	}
	
	public void SetHr1(byte hr1)
	{
		this.hr1 = hr1;
	}
	
	public byte[] GetUid1()
	{
		return this.uid1;
	}
	
	public void SetUid1(byte[] uid1)
	{
		this.uid1 = uid1;
	}
	
	public byte[] GetUid2()
	{
		return this.uid2;
	}
	
	public void SetUid2(byte[] uid2)
	{
		this.uid2 = uid2;
	}
	
	public byte GetLock0()
	{
		return this.lock0;
	}
	
	public void SetLock0(byte lock0)
	{
		this.lock0 = lock0;
	}
	public byte getManufactureByte() {
		return manufactureByte;
	}
	public void setManufactureByte(byte manufactureByte) {
		this.manufactureByte = manufactureByte;
	}
	public byte GetLock1()
	{
		return this.lock1;
	}
	
	public void SetLock1(byte lock1)
	{
		this.lock1 = lock1;
	}
	
	/**
	 * Writes a blank NDEF layout: a CC with magic number 0xE1, version 0x10, memory size 0x0e and
	 * access 0x00, then an empty NDEF TLV (0x03, length 0) and the terminator TLV 0xFE in block 1
	 * bytes 4 to 7. The in-memory CC is then set to the same values, and created if absent, so
	 * IsWritable reflects the formatted tag.
	 */
	@Override
	public void Format()
		throws ConnectionException
	{
		if(this.connection == null)
			throw new ConnectionException("");
		T1TConnection t1tConnection = (T1TConnection)this.connection;
		try
		{
			t1tConnection.RID();
			updateCc((byte)0xe1, (byte)0x10, (byte)0x0e, (byte)0x00);
			t1tConnection.WriteEraseByte(1, 4, (byte)0x03);
			t1tConnection.WriteEraseByte(1, 5, (byte)0x00);
			t1tConnection.WriteEraseByte(1, 6, (byte)0xfe);
			t1tConnection.WriteEraseByte(1, 7, (byte)0x00);
			if(this.capabilityContainer == null)
				this.capabilityContainer = new CapabilityContainer((byte)0, (byte)0, (byte)0, (byte)0);
			this.capabilityContainer.setNdefMagicNumber((byte)0xe1);
			this.capabilityContainer.setVersionNumber((byte) 0x10);
			this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x0e);
			this.capabilityContainer.setReadAndWriteAccess((byte) 0x00);
		}
		catch(T1TConnectionException err)
		{
			throw new T1TConnectionException("");
		}
	}
	
	/**
	 * Sends its own RID, so it works without a prior one; the four values land in block 1 bytes 0
	 * to 3.
	 */
	private void updateCc(byte ndefMagicNumber, byte versionNo, byte physicalTagMemorySize, byte readAndWriteAccess)
			throws T1TConnectionException
	{
		if (this.connection == null)
			throw new T1TConnectionException("");
		
		T1TConnection t1tConnection = (T1TConnection) this.connection;
		try
		{
			t1tConnection.RID();
			t1tConnection.WriteEraseByte(1, 0, ndefMagicNumber);
			t1tConnection.WriteEraseByte(1, 1, versionNo);
			t1tConnection.WriteEraseByte(1, 2, physicalTagMemorySize);
			t1tConnection.WriteEraseByte(1, 3, readAndWriteAccess);
		}
		catch(T1TConnectionException err)
		{
			throw new T1TConnectionException("");
		}
	}

	private void updateNdef(byte[] ndef)
			throws T1TConnectionException
	{
		if (this.connection == null)
			throw new T1TConnectionException("");
		
		T1TConnection t1tConnection = (T1TConnection) this.connection;
		try
		{
			t1tConnection.RID();
			// Padding uses the same NFC_FORUM_TYPE_1 code as IsWritable, so the size check there
			// matches what is written here.
			ndef = NdefUtil.attachPadding(ndef, NFC_FORUM_TYPE_1);
			// The first four bytes fill block 1 after the CC, the rest starts at block 2
			for (int i = 0; i < ndef.length; i++)
			{
				if (i == 0 || i == 1 || i == 2)
					t1tConnection.WriteEraseByte(1, 4 + i, ndef[i]);
				else if (i == 3)
					t1tConnection.WriteEraseByte(1, 4 + 3, ndef[3]);
				else
				{
					// From block 2 on, blocks are 8 bytes wide: for i = 13, (13 - 4) / 8 = 1 and
					// (13 - 4) % 8 = 1, so the byte goes to block 3, offset 1.
					int segment = (i - 4) / 8;
					int segment_byte = (i - 4) % 8;
					t1tConnection.WriteEraseByte(2 + segment, segment_byte, ndef[i]);
				}
			}
		}
		catch(T1TConnectionException err)
		{
			throw new T1TConnectionException("");
		}
	}
	
	/**
	 * Throws without both a connection and a CC; it writes the in-memory CC values to the tag
	 * unchanged.
	 */
	protected void UpdateCapabilityContainer()
		throws T1TConnectionException
	{
		if(this.connection == null)
			throw new T1TConnectionException("");
		if(this.capabilityContainer == null)
			throw new T1TConnectionException("");
		
		T1TConnection t1tConnection = (T1TConnection)this.connection;
		try
		{
			t1tConnection.RID();
			updateCc(this.capabilityContainer.getNdefMagicNumber(), this.capabilityContainer.getVersionNumber(), this.capabilityContainer.getPhysicalTagMemorySize(), this.capabilityContainer.getReadAndWriteAccess());
		}
		catch(T1TConnectionException err)
		{
			throw new T1TConnectionException("");
		}
	}
	
	/**
	 * Writes the whole padded GetNdef bytes with no size check here; IsWritable is where that
	 * check lives.
	 */
	protected void UpdateNdef()
		throws ConnectionException
	{
		if(this.connection == null)
			throw new T1TConnectionException("");
		try
		{
			updateNdef(GetNdef());
		}
		catch(T1TConnectionException err)
		{
			throw new T1TConnectionException("");
		}
	}
	/**
	 * True only when ndef and the CC exist, the CC magic number is 0xE1, and the padded ndef bytes
	 * fit the memory size the CC reports for a Type 1 tag.
	 */
	public boolean IsWritable()
	{
		if(GetNdef() == null)
			return false;
		if(GetCapabilityContainer() == null)
			return false;
		if(capabilityContainer.getNdefMagicNumber() != (byte)0xE1)
			return false;
		
		int memory = capabilityContainer.getPhysicalTagMemorySize(NFC_FORUM_TYPE_1);
		byte[] temp = NdefUtil.attachPadding(GetNdef(), NFC_FORUM_TYPE_1);
		if(temp.length > memory)
			return false;
		return true;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Base fields first, then hr0, hr1, uid1 and uid2, the order the Parcel constructor reads.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte(hr0);
		dest.writeByte(hr1);
		dest.writeByteArray(uid1);
		dest.writeByteArray(uid2);
	}
	
	public static final Parcelable.Creator<Type1Tag> CREATOR
    = new Parcelable.Creator<Type1Tag>() {
		public Type1Tag createFromParcel(Parcel in) {
			return new Type1Tag(in);
		}
		
		public Type1Tag[] newArray(int size) {
			return new Type1Tag[size];
		}
	};
}
