/*
 * Models an NFC Forum Type 2 tag with its UID parts, chip type and capability container, and
 * writes CC and NDEF data through a T2TConnection. The chip type set through SetType chooses the
 * memory size that Format writes into the CC. UpdateCapabilityContainer and UpdateNdef, reached
 * through the base Update, write the in-memory CC to block 3 and the padded NDEF bytes in 4-byte
 * blocks starting at block 4. IsWritable checks that the padded NDEF fits the CC's memory size
 * before such a write.
 */
package com.jallevia.nfc.tag;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jallevia.nfc.connection.T2TConnection;
import com.jallevia.nfc.connection.exception.T2TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.utils.Hex;

public class Type2Tag extends Tag 
{
	protected static final String TAG = "NFCTAG Type2";
	
	public final static int NXP_TYPE_MIFARE_ULTRALIGHT      = 0x01;
	public final static int NXP_TYPE_MIFARE_ULTRALIGHT_C    = 0x02;
	public final static int INFINEON_TYPE_SLE_66R01P        = 0x34;
    public final static int INFINEON_TYPE_SLE_66R32P        = 0x20;
    public final static int INFINEON_TYPE = 5;
    public final static int KOVIO_2Kb = 0x37;
    
	/**
	 * Matched in Format against the constants above; any other value, including the default 0,
	 * writes no CC and leaves the stored memory size unchanged.
	 */
	private int type;
	private byte[] uid1;
	private byte[] uid2;
	private byte[] uid3;
	/**
	 * Separate from the base cc field: getCc does not return it and writeToParcel does not write
	 * it.
	 */
	private CapabilityContainer capabilityContainer;
	
	public Type2Tag()
	{
		
	}
	
	/**
	 * Reads uid1, uid2, uid3 and type after the base fields, matching writeToParcel.
	 */
	protected Type2Tag(Parcel in) 
	{
		super(in);
		uid1 = in.createByteArray();
		uid2 = in.createByteArray();
		uid3 = in.createByteArray();
		type = in.readInt();
	}
	
	public int GetType()
	{
		return type;
	}
	
	public void SetType(int type)
	{
		this.type = type;
	}
	
	public CapabilityContainer GetCapabilityContainer()
	{
		return this.capabilityContainer;
	}
	
	public void SetCapabilityContainer(CapabilityContainer cc)
	{
		this.capabilityContainer = cc;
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
	
	public byte[] GetUid3()
	{
		return this.uid3;
	}
	
	public void SetUid3(byte[] uid3)
	{
		this.uid3 = uid3;
	}
	
	/**
	 * True only when ndef and the CC exist, the magic number is 0xE1, and the padded ndef fits the
	 * CC's memory size.
	 */
	@Override
	public boolean IsWritable() 
	{
		if(GetNdef() == null)
			return false;
		if(GetCapabilityContainer() == null)
			return false;
		if(capabilityContainer.getNdefMagicNumber() != (byte)0xE1)
			return false;
		
		// Padding as NFC_FORUM_TYPE_2 matches updateNdef, so this size check covers the bytes
		// actually written.
		int memory = capabilityContainer.getPhysicalTagMemorySize(NFC_FORUM_TYPE_2);
		byte[] temp = NdefUtil.attachPadding(GetNdef(), NFC_FORUM_TYPE_2);
		if(temp.length > memory)
			return false;
		return true;
	}

	/**
	 * Runs FindCard, then writes a CC whose memory size depends on type. For every type except
	 * KOVIO_2Kb it then writes an empty NDEF TLV (0x03, length 0) and the terminator TLV 0xFE into
	 * block 4. An unmatched type writes no CC but still writes the TLV, and keeps the old
	 * in-memory memory size.
	 */
	@Override
	public void Format() 
		throws ConnectionException
	{
		if(this.connection == null)
			throw new ConnectionException("");
		T2TConnection t2tConnection = (T2TConnection)this.connection;
		// A tag restored from a parcel has no CC yet; Format sets one up for what it writes.
		if(this.capabilityContainer == null)
			this.capabilityContainer = new CapabilityContainer((byte)0, (byte)0, (byte)0, (byte)0);
		try
		{
			t2tConnection.FindCard();
			switch(this.type)
			{
			case NXP_TYPE_MIFARE_ULTRALIGHT:
				updateCc((byte)0xE1, (byte)0x10, (byte)0x06, (byte)0x00);
			break;
			case NXP_TYPE_MIFARE_ULTRALIGHT_C:
				updateCc((byte)0xE1, (byte)0x10, (byte)0x12, (byte)0x00);
				this.capabilityContainer.setPhysicalTagMemorySize((byte)0x12);
			break;
			case INFINEON_TYPE_SLE_66R01P:
				updateCc((byte)0xE1, (byte)0x10, (byte)0x10, (byte)0x00);
			break;
			case INFINEON_TYPE_SLE_66R32P:
				updateCc((byte)0xE1, (byte)0x10, (byte)0xFE, (byte)0x00);
			break;
			case KOVIO_2Kb:
				updateCc((byte)0xE1, (byte)0x10, (byte)0x1C, (byte)0x00);
			break;
			default:
			break;
			}
			
			if(type != KOVIO_2Kb)
			{
				byte wtlv[] = {0x03, 0x00, (byte)0xFE, 0x00};
				t2tConnection.WRITE(wtlv, 4);
			}
			
			// The in-memory CC mirrors what was just written.
			this.capabilityContainer.setNdefMagicNumber((byte)0xE1);
			this.capabilityContainer.setVersionNumber((byte) 0x10);
			this.capabilityContainer.setReadAndWriteAccess((byte) 0x00);
			switch(this.type)
			{
			case NXP_TYPE_MIFARE_ULTRALIGHT:
				this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x06);
			break;
			case NXP_TYPE_MIFARE_ULTRALIGHT_C:
				this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x12);
			break;
			case INFINEON_TYPE_SLE_66R01P:
				this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x10);
			break;
			case INFINEON_TYPE_SLE_66R32P:
				this.capabilityContainer.setPhysicalTagMemorySize((byte) 0xFE);
			break;
			case KOVIO_2Kb:
				this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x1C);
			break;
			default:
			break;
			}
		}
		catch(T2TConnectionException err)
		{
			throw new T2TConnectionException("");
		}
	}
	
	/**
	 * Throws without a connection and a CC; unlike Type1Tag it sends no extra command first, and
	 * it only rewrites block 3 from the in-memory CC.
	 */
	protected void UpdateCapabilityContainer() 
		throws ConnectionException
	{
		if(this.connection == null)
			throw new ConnectionException("");
		if(this.capabilityContainer == null)
			throw new ConnectionException("");
		try
		{
			updateCc(this.capabilityContainer.getNdefMagicNumber(), this.capabilityContainer.getVersionNumber(),
					 this.capabilityContainer.getPhysicalTagMemorySize(), this.capabilityContainer.getReadAndWriteAccess());
		}
		catch(T2TConnectionException err)
		{
			throw new T2TConnectionException("");
		}
		
	}
	
	/**
	 * Writes the GetNdef bytes with no size check here; IsWritable is where that check lives.
	 */
	protected void UpdateNdef()
		throws T2TConnectionException
	{
		if(this.connection == null)
			throw new T2TConnectionException("");
		
		try
		{
			updateNdef(GetNdef());
		}
		catch(T2TConnectionException err)
		{
			throw new T2TConnectionException("");
		}
	}
	
	/**
	 * The CC is the first four bytes of the data that READ(3) returns; those bytes are replaced in
	 * place and the array is written back to block 3.
	 */
	private void updateCc(byte ndefMagicNumber, byte versionNo, byte tms, byte rwa)
			throws T2TConnectionException
	{
		if (this.connection == null)
			throw new T2TConnectionException("");
		
		T2TConnection t2tConnection = (T2TConnection) this.connection;
		try
		{
			byte data[] = t2tConnection.READ(3);
			data[0] = ndefMagicNumber;
			data[1] = versionNo;
			data[2] = tms;
			data[3] = rwa;
			t2tConnection.WRITE(data, 3);
		}
		catch(T2TConnectionException err)
		{
			throw new T2TConnectionException("");
		}
	}
	
	private void updateNdef(byte[] ndef)
			throws T2TConnectionException
	{
		if (this.connection == null)
			throw new T2TConnectionException("");
		
		T2TConnection t2tConnection = (T2TConnection) this.connection;
		try
		{
			ndef = NdefUtil.attachPadding(ndef, NFC_FORUM_TYPE_2);
			Log.d(TAG, "NDEF: " + Hex.bytesToHexString(ndef));
			byte[] data;
			int block = 4;
			int blockSize = 4;		
			// Splits the padded bytes into 4-byte blocks starting at block 4. A 10-byte array
			// gives loop 3 with lastSize 2, so blocks 4 and 5 get 4 bytes each and block 6 gets
			// the last 2; an 8-byte array fills exactly blocks 4 and 5.
			int loop = ndef.length/blockSize;
			int lastSize = ndef.length%blockSize;
			if(lastSize > 0)
				++loop;
			for(int i = 0; i < loop; ++i)
			{
				// Only the final chunk can be shorter than blockSize; when the length divides
				// evenly, it is a full block like the rest.
				if(i == loop -1)
				{
					if(lastSize == 0)
					{
						data = new byte[blockSize];
						System.arraycopy(ndef, i*blockSize, data, 0, blockSize);
						t2tConnection.WRITE(data, block++);
					}
					else
					{
						data = new byte[lastSize];
						System.arraycopy(ndef, i*blockSize, data, 0, lastSize);
						t2tConnection.WRITE(data, block++);
					}
				}
				else
				{
					data = new byte[blockSize];
					System.arraycopy(ndef, i*blockSize, data, 0, blockSize);
					t2tConnection.WRITE(data, block++);
				}
			}
		}
		catch(T2TConnectionException err)
		{
			throw new T2TConnectionException("");
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Base fields first, then uid1, uid2, uid3 and type, the order the Parcel constructor reads.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByteArray(uid1);
		dest.writeByteArray(uid2);
		dest.writeByteArray(uid3);
		dest.writeInt(type);
	}
	
	public static final Parcelable.Creator<Type2Tag> CREATOR
	= new Parcelable.Creator<Type2Tag>() {
	public Type2Tag createFromParcel(Parcel in) {
	    return new Type2Tag(in);
	}
	
	public Type2Tag[] newArray(int size) {
	    return new Type2Tag[size];
	}
	};
}
