/*
 * Holds the bytes and metadata of one NFC tag and drives writes to it through an ITagConnection.
 * Callers fill in the UID, NDEF bytes and capability container through constructors or setters,
 * attach a connection, then call Update with a bit mask. Update forwards to the
 * UpdateCapabilityContainer and UpdateNdef hooks, which are empty here and overridden by tag-type
 * subclasses such as Type1Tag and Type2Tag. GetRecords and getNdefRecords decode the stored ndef
 * bytes with the decoder obtained from Ndef. Parceling carries the UID, the base CC and the NDEF
 * TLV bytes.
 */
package com.jallevia.nfc.tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T3TConnection;
import com.jallevia.nfc.connection.T4TConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.ndef.Ndef;
import com.jallevia.nfc.ndef.NdefMessage;
import com.jallevia.nfc.ndef.NdefMessageDecoder;
import com.jallevia.nfc.ndef.NdefRecord;
import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;

import java.util.ArrayList;

public class Tag implements Parcelable
{
	public static final byte NFC_FORUM_TYPE_1 = (byte)0xF1;
	public static final byte NFC_FORUM_TYPE_2 = (byte)0xF0;
	public static final byte NFC_FORUM_TYPE_3 = (byte)0xFC;
	public static final byte NFC_FORUM_TYPE_4 = (byte)0x0A;
	
	public static final byte MIFARE_CLASSIC_1K = (byte)0x00;
	
	/**
	 * Bit flags for the argument of Update, and they can be OR-ed: 0x03 runs the CC update and
	 * then the NDEF update.
	 */
	public static byte UPDATE_TAG_LEVEL_CC = (byte)0x01;
	public static byte UPDATE_TAG_LEVEL_NDEF = (byte)0x02;
	
	public static byte GET_TAG_LEVEL_INFO = (byte)0x04;
	public static byte GET_TAG_LEVEL_NDEF_DATA = (byte)0x20;
	
	private byte[]cardUid ;
	private CapabilityContainer cc;
	/**
	 * Kept apart from ndef: each constructor fills only one of the two, only ndefTlv goes into a
	 * parcel, and only ndef is decoded by GetRecords.
	 */
	private byte[]ndefTlv;
	/**
	 * Changed only through SetNdefSize; nothing here derives it from ndef, so it stays 0 until it
	 * is set.
	 */
	private int ndefSize;
	private byte[] ndef;
	
	protected ITagConnection connection;
	
	public Tag(byte[] ndef)
	{
		this.ndef = ndef;
	}
	
	public Tag(CapabilityContainer cc, byte[] ndefTlv)
	{
		this.cc = cc;
		this.ndefTlv = ndefTlv;
	}
	
	/**
	 * Reads cardUid, cc and ndefTlv in the order writeToParcel writes them; ndef, ndefSize and
	 * connection keep their defaults.
	 */
	protected Tag(Parcel in)
	{
		cardUid = in.createByteArray();
		cc = in.readParcelable(Type1Tag.class.getClassLoader());
		ndefTlv = in.createByteArray();
	}
	
	public Tag()
	{
	}
	
	public void SetNdefSize(int size)
	{
		ndefSize = size;
	}
	
	public int GetNdefSize()
	{
		return ndefSize;
	}
	
	/**
	 * On failure the result is a list holding one UnknownRecord, whether ndef is null or decoding
	 * throws any exception or OutOfMemoryError. Only a full decode replaces the initial list with
	 * the decoder's records.
	 */
	public ArrayList<Record> GetRecords()
	{
		NdefMessageDecoder ndefMessageDecoder = Ndef.getNdefMessageDecoder();
		ArrayList<Record> records = new ArrayList<Record>();
		try
		{ 
		if(ndef != null)
		{
			NdefMessage ndefMessage = ndefMessageDecoder.decode(ndef);
			records = (ArrayList<Record>) ndefMessageDecoder.decodeToRecords(ndefMessage);
		}
		else
		{
			records.add(new UnknownRecord());
		}
		}
		catch(OutOfMemoryError e)
		{
			records.add(new UnknownRecord());
		}
		catch(RuntimeException e)
		{
			records.add(new UnknownRecord());
		}
		catch(Exception e)
		{
			records.add(new UnknownRecord());
		}
		return records;
	}
	
    /**
     * Unlike GetRecords, nothing is caught here, so decoding errors reach the caller.
     */
    public NdefRecord[] getNdefRecords() {
    	NdefMessageDecoder ndecoder = Ndef.getNdefMessageDecoder();
        NdefMessage msg = ndecoder.decode(ndef);
        
        return msg.getNdefRecords();
    }
    
	public ITagConnection GetConnection()
	{
		return connection;
	}
	
	public void SetConnection(ITagConnection connection)
	{
		this.connection = connection;
	}
	
	public byte[] GetCardUid()
	{
		return this.cardUid;
	}
	
	public void SetCardUid(byte[] cardUid)
	{
		this.cardUid = cardUid;
	}
	
	public byte[] GetNdef()
	{
		return this.ndef;
	}
	public void SetNdef(byte[] ndef)
	{
		this.ndef = ndef;
	}
	public void Format()throws ConnectionException
	{
		
	}
	
	/**
	 * A connection must be set first: a null connection is neither T3T nor T4T, so FindCard is
	 * called on it. Every other connection type runs FindCard before any write, while T3T and T4T
	 * connections skip it. Any ConnectionException is rethrown as a new one with an empty message.
	 */
	public void Update(byte type)
		throws ConnectionException
	{
		try
		{
			if(!(connection instanceof T4TConnection) && !(connection instanceof T3TConnection))
				connection.FindCard();
			if((type & UPDATE_TAG_LEVEL_CC) == UPDATE_TAG_LEVEL_CC)
				UpdateCapabilityContainer();
			if((type & UPDATE_TAG_LEVEL_NDEF) == UPDATE_TAG_LEVEL_NDEF)
				UpdateNdef();
		}
		catch(ConnectionException err)
		{
			throw new ConnectionException("");
		}
	}
	
	protected void UpdateCapabilityContainer()
		throws ConnectionException
	{
		
	}
	
	protected void UpdateNdef()
		throws ConnectionException
	{
		
	}
	
	protected void UpdateLock()
		throws ConnectionException
	{
		
	}
	
	/**
	 * The base answer is always false; subclasses decide from their own CC and NDEF size.
	 */
	public boolean IsWritable()
	{
		return false;
	}

	public CapabilityContainer getCc() {
		return cc;
	}

	public void setCc(CapabilityContainer cc) {
		this.cc = cc;
	}

	public byte[] getNdefTlv() {
		return ndefTlv;
	}

	public void setNdefTlv(byte[] ndefTlv) {
		this.ndefTlv = ndefTlv;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Subclasses call this first and then append their own fields, so this order must match the
	 * Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(cardUid);
		dest.writeParcelable(cc, 0);
		dest.writeByteArray(ndefTlv);
	}
	
	public static final Parcelable.Creator<Tag> CREATOR
    		= new Parcelable.Creator<Tag>() {
			public Tag createFromParcel(Parcel in) {
				return new Tag(in);
			}
			
			public Tag[] newArray(int size) {
				return new Tag[size];
			}
	};

}
