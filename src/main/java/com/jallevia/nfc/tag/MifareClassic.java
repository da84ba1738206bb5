/*
 * Writes an NDEF message to a MIFARE Classic 1K or 4K tag. It pads the bytes, cuts them into
 * sector-sized chunks and passes the resulting Sector array, led by the directory sector or
 * sectors built from the message, to the connection's WriteSectors in a single call. Format and
 * UpdateNdef both go through _updateNdef, which picks the 1K or 4K layout from the type field. The
 * inherited connection must be a MifareTagConnection, and SetType must be called first, because a
 * type matching neither constant makes _updateNdef write nothing. The MAD objects stored through
 * SetMAD1 and SetMad2 are read only by GetMaxSize.
 */
package com.jallevia.nfc.tag;

import android.util.Log;

import com.jallevia.nfc.connection.exception.MifareConnectionException;
import com.jallevia.nfc.connection.mifare.Block;
import com.jallevia.nfc.connection.mifare.MAD1;
import com.jallevia.nfc.connection.mifare.MAD1Exception;
import com.jallevia.nfc.connection.mifare.MifareAuthenticationException;
import com.jallevia.nfc.connection.mifare.MifareKey;
import com.jallevia.nfc.connection.mifare.MifareTagConnection;
import com.jallevia.nfc.connection.mifare.Sector;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.util.ArrayList;
import java.util.HashMap;

public class MifareClassic extends Tag {
	protected static final String TAG = MifareClassic.class.getSimpleName();

	/**
	 * Compared against type in _updateNdef. Any other value, including the field's default of 0,
	 * turns a write into a no-op.
	 */
	public static final int MIFARE_CLASSIC_1k = 0x30;
	public static final int MIFARE_CLASSIC_4k = 0x32;
	
	/**
	 * Set through SetType. It alone decides whether updateNdef1k or updateNdef4k builds the
	 * sectors.
	 */
	private int type;
	/**
	 * Supplied from outside and never filled by the write path. GetMaxSize counts their NFC sector
	 * entries, and a null reference counts as zero sectors.
	 */
	private MAD1 mad1;
	private MAD1 mad2;
	
	/**
	 * Passed unchanged to every WriteSectors call in this class. How the connection chooses among
	 * these keys is decided inside WriteSectors.
	 */
	private MifareKey[] WRITE_KEY = new MifareKey[] {
			MifareTagConnection.DEFAULT_KEY_A,
			MifareTagConnection.DEFAULT_KEY_B,
			MifareTagConnection.PUBLIC_KEY_B_MAD_SECTOR, 
			MifareTagConnection.PUBLIC_KEY_B_NFC_SECTOR, 
			MifareTagConnection.SECRET_KEY_B };
 
	public int GetType() {
		return type;
	}

	public void SetType(int type) {
		this.type = type;
	}

	/**
	 * Reports writable without asking the tag.
	 */
	@Override
	public boolean IsWritable() {
		return true;
	}

	/**
	 * Finds the card first, then writes a one-element byte array through the normal padding and
	 * sector layout. Java zero-fills that array, so the message is a single 0x00 byte. Each
	 * checked failure is wrapped in a new MifareConnectionException that keeps the original as its
	 * cause.
	 */
	@Override
	public void Format() throws ConnectionException {
		
		// A missing connection fails here, before the cast and before any card access.
		if(connection == null){
			throw new ConnectionException("");
		}
		
		MifareTagConnection mifareConnection = (MifareTagConnection) connection;

		try {

			mifareConnection.FindCard();

			byte[] ndef = new byte[1];
			_updateNdef(ndef);

		} catch (MifareConnectionException e) {
			throw new MifareConnectionException(e);
		} catch (MAD1Exception e) {
			throw new MifareConnectionException(e);
		} catch (MifareAuthenticationException e) {
			throw new MifareConnectionException(e);
		} 
	}

	@Override
	protected void UpdateCapabilityContainer() throws ConnectionException {

	}

	/**
	 * Writes the message returned by GetNdef. Every failure kind is rethrown as a
	 * MifareConnectionException built from an empty string, so the caller sees one exception type
	 * whatever went wrong.
	 */
	@Override
	protected void UpdateNdef() throws MifareConnectionException {
		
		if(connection == null){
			throw new MifareConnectionException("");
		}
		try {
			_updateNdef(GetNdef());
		} catch (MifareConnectionException e) {
			throw new MifareConnectionException("");
		} catch (MAD1Exception e) {
			throw new MifareConnectionException("");
		} catch (MifareAuthenticationException e) {
			throw new MifareConnectionException("");
		}
	}

	@Override
	protected void UpdateLock() throws ConnectionException {

	}
	
	/**
	 * Builds and writes the 1K layout. It does the same steps as updateNdef1k, except that it pads
	 * its input itself instead of relying on _updateNdef.
	 */
	private void updateNdef(byte[] ndef) throws MifareConnectionException,
			MAD1Exception, MifareAuthenticationException {
		
		if(connection == null){
			throw new MifareConnectionException("");
		}
		
		MifareTagConnection mifareConnection = (MifareTagConnection) connection;

		ndef = NdefUtil.attachPadding(ndef, 0);

		ArrayList<Sector> sectorArray = new ArrayList<Sector>();
		
		// The directory content is derived from the padded message. Its 48 bytes fill blocks 1 to
		// 3 of sector 0, and block 3 is that sector's trailer. Block 0 is not part of the write.
		byte[] mad1 = MAD1.getMAD1SectorContent(ndef, true);
		Log.d(TAG, "getMADSectorContent: " + Hex.bytesToHexString(mad1));

		Block[] blocks = new Block[3];
		blocks[0] = new Block(1, NfcUtils.copyOfRange(mad1, 0, 16));
		blocks[1] = new Block(2, NfcUtils.copyOfRange(mad1, 16, 32));
		blocks[2] = new Block(3, NfcUtils.copyOfRange(mad1, 32, 48));

		Sector sector = new Sector(Sector.NUMBER_00, blocks);
		sectorArray.add(sector);

		// A data sector carries three 16-byte blocks, 48 bytes in all. Its fourth block is the
		// trailer.
		int sectorSize = 0x30;

		// Rounds up. For example, 100 bytes give 100 / 48 = 2 full sectors with 4 bytes left over,
		// so 3 sectors.
		int sectorCount = ndef.length / sectorSize;
		int remain = ndef.length % sectorSize;
		if (remain > 0)
			sectorCount++;

		byte[] send = null;
		// Trailer layout: bytes 0–5 hold key A, bytes 6–8 the access bits, byte 9 the fixed value
		// 0x40 and bytes 10–15 key B. The same array instance goes into the trailer block of every
		// data sector.
		byte[] sectorTrailer = new byte[16];
		System.arraycopy(MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR.getKey(),
				0, sectorTrailer, 0, 6);
		System.arraycopy(MifareTagConnection.ACCESS_BITS_NFC_SECTOR, 0,
				sectorTrailer, 6, 3);
		sectorTrailer[9] = 0x40;
		System.arraycopy(MifareTagConnection.SECRET_KEY_B.getKey(), 0,
				sectorTrailer, 10, 6);
		// key B is secret, so only key A and the access bits are logged
		Log.d(TAG, "sectorTrailer: " + Hex.bytesToHexString(NfcUtils.copyOfRange(sectorTrailer, 0, 10)));

		// Chunk i goes to sector i + 1, because sector 0 holds the directory. Only the last chunk
		// can be short. It is copied into a zeroed 48-byte buffer, so in the 100-byte example
		// sector 3 gets 4 data bytes followed by 44 zeros.
		for (int i = 0; i < sectorCount; i++) {

			if (i == sectorCount - 1) {

				if (remain == 0) {
					send = new byte[sectorSize];
					System.arraycopy(ndef, i * sectorSize, send, 0, sectorSize);
					blocks = new Block[4];
					blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
					blocks[1] = new Block(1, NfcUtils
							.copyOfRange(send, 16, 32));
					blocks[2] = new Block(2, NfcUtils
							.copyOfRange(send, 32, 48));
					blocks[3] = new Block(3, sectorTrailer);
					sector = new Sector(i + 1, blocks);
					sectorArray.add(sector);
				} else {
					send = new byte[sectorSize];
					for (int j = 0; j < send.length; j++) {
						send[j] = 0;
					}
					System.arraycopy(ndef, i * sectorSize, send, 0, remain);
					blocks = new Block[4];
					blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
					blocks[1] = new Block(1, NfcUtils
							.copyOfRange(send, 16, 32));
					blocks[2] = new Block(2, NfcUtils
							.copyOfRange(send, 32, 48));
					blocks[3] = new Block(3, sectorTrailer);
					sector = new Sector(i + 1, blocks);
					sectorArray.add(sector);
				}
			} else {
				send = new byte[sectorSize];
				System.arraycopy(ndef, i * sectorSize, send, 0, sectorSize);
				blocks = new Block[4];
				blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
				blocks[1] = new Block(1, NfcUtils.copyOfRange(send, 16, 32));
				blocks[2] = new Block(2, NfcUtils.copyOfRange(send, 32, 48));
				blocks[3] = new Block(3, sectorTrailer);
				sector = new Sector(i + 1, blocks);
				sectorArray.add(sector);
			}
		}

		// The array keeps insertion order: sector 0 first, then the data sectors in ascending
		// order.
		Sector[] sectors = new Sector[sectorArray.size()];
		int p = 0;
		for (Sector s : sectorArray)
			sectors[p++] = s;
		mifareConnection.WriteSectors(sectors, WRITE_KEY);

	}

	/**
	 * Shared entry for Format and UpdateNdef. The sector counts in both layout methods are
	 * computed from the length returned by attachPadding, not from the caller's length.
	 */
	private void _updateNdef(byte[] ndef) throws MifareConnectionException, MAD1Exception, MifareAuthenticationException
	{
		if(connection == null){
			throw new MifareConnectionException("");
		}
		
		ndef = NdefUtil.attachPadding(ndef, 0);
		
		// Only the two known type values lead to a write. Any other value returns without error
		// and without writing.
		if(type == MIFARE_CLASSIC_1k)
		{
			updateNdef1k(ndef);
		}
		else if(type == MIFARE_CLASSIC_4k)
		{
			updateNdef4k(ndef);
		}
	}
	
	/**
	 * Builds and writes the 4K layout. Sector 0 takes the first directory, sector 16 the second,
	 * and data fills the other sectors. The first 30 data sectors hold 48 bytes each, and later
	 * ones hold 240 bytes each.
	 */
	private void updateNdef4k(byte[] ndef) throws MifareConnectionException, MAD1Exception, MifareAuthenticationException
	{
		if(connection == null){
			throw new MifareConnectionException("");
		}
		
		MifareTagConnection mifareConnection = (MifareTagConnection) connection;
		
		ArrayList<Sector> sectorArray = new ArrayList<Sector>();
		
		// As in the 1K path, the 48 bytes of MAD1 content fill blocks 1 to 3 of sector 0.
		byte[] mad1 = MAD1.getMAD1SectorContentFor4k(ndef, true);
		Log.d(TAG, "MAD1: " + Hex.bytesToHexString(mad1));
		Block[] blocks = new Block[3];
		blocks[0] = new Block(1, NfcUtils.copyOfRange(mad1, 0, 16));
		blocks[1] = new Block(2, NfcUtils.copyOfRange(mad1, 16, 32));
		blocks[2] = new Block(3, NfcUtils.copyOfRange(mad1, 32, 48));

		Sector sector = new Sector(Sector.NUMBER_00, blocks);
		sectorArray.add(sector);
		
		// MAD2 content is 64 bytes long and supplies all four blocks of sector 16, including its
		// trailer, so the shared data trailer is not used there.
		byte[] mad2 = MAD1.getMAD2SectorContentFor4k(ndef, true);
		Log.d(TAG, "MAD2: " + Hex.bytesToHexString(mad2));
		blocks = new Block[4];
		blocks[0] = new Block(0, NfcUtils.copyOfRange(mad2, 0, 16));
		blocks[1] = new Block(1, NfcUtils.copyOfRange(mad2, 16, 32));
		blocks[2] = new Block(2, NfcUtils.copyOfRange(mad2, 32, 48));
		blocks[3] = new Block(3, NfcUtils.copyOfRange(mad2, 48, 64));

		sector = new Sector(Sector.NUMBER_16, blocks);
		sectorArray.add(sector);
				
		int sectorCount = 0;
		int remain = 0;
		
		// 0x5a0 is 1440, the capacity of the 30 small sectors. Past that, each sector carries 15
		// data blocks (0xf0 = 240 bytes). For example, 1500 bytes give 30 sectors + 60 / 240 = 0
		// large ones with 60 bytes left over, so 31 sectors. 1000 bytes give 20 sectors with 40
		// left over, so 21.
		if(ndef.length > 0x5a0)
		{
			sectorCount = 30; // 1440/48
			sectorCount += (ndef.length - 0x5a0) / 0xf0;
			remain = (ndef.length - 0x5a0) % 0xf0;
		}
		else
		{
			sectorCount = ndef.length / 0x30;
			remain = ndef.length % 0x30;
		}
		
		if (remain > 0)
			sectorCount++;	
		
		byte[] send = null;
		byte[] sectorTrailer = new byte[16];
		System.arraycopy(MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR.getKey(),
				0, sectorTrailer, 0, 6);
		System.arraycopy(MifareTagConnection.ACCESS_BITS_NFC_SECTOR, 0,
				sectorTrailer, 6, 3);
		sectorTrailer[9] = 0x40;
		System.arraycopy(MifareTagConnection.SECRET_KEY_B.getKey(), 0,
				sectorTrailer, 10, 6);
		// key B is secret, so only key A and the access bits are logged
		Log.d(TAG, "sectorTrailer: " + Hex.bytesToHexString(NfcUtils.copyOfRange(sectorTrailer, 0, 10)));

		for (int i = 0; i < sectorCount; i++) {
			
			// Chunks 0 to 14 map to sectors 1 to 15. From chunk 15 on, the sector is i + 2, so
			// chunk 15 lands on sector 17 and chunk 30, the first 240-byte chunk, lands on sector
			// 32.
			int sectorNum = 0;

			// sector 16 holds MAD2 and is skipped
			if(i<15)
			{
				sectorNum = i+1;
			}
			else
			{
				sectorNum = i+2;
			}
			
			if (i == sectorCount - 1) {

				if (remain == 0) {
					// Chunks below 30 use the small four-block layout at offset i * 48. Later
					// chunks start at 0x5a0 + (i − 30) * 240, so chunk 31 starts at byte 1680.
					if(i<30)
					{
						send = new byte[48];
						System.arraycopy(ndef, i * 48, send, 0, 48);
						blocks = new Block[4];
						blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
						blocks[1] = new Block(1, NfcUtils.copyOfRange(send, 16, 32));
						blocks[2] = new Block(2, NfcUtils.copyOfRange(send, 32, 48));
						blocks[3] = new Block(3, sectorTrailer);
						sector = new Sector(sectorNum, blocks);
						sectorArray.add(sector);
					}else{
						// Blocks 0 to 14 take the 240 data bytes in order, and block 15 gets the
						// shared trailer.
						send = new byte[240];
						System.arraycopy(ndef, 0x5a0+(i-30)*240, send, 0, 240);
						blocks = new Block[16];
						blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
						blocks[1] = new Block(1, NfcUtils.copyOfRange(send, 16, 32));
						blocks[2] = new Block(2, NfcUtils.copyOfRange(send, 32, 48));
						blocks[3] = new Block(3, NfcUtils.copyOfRange(send, 48, 64));
						blocks[4] = new Block(4, NfcUtils.copyOfRange(send, 64, 80));
						blocks[5] = new Block(5, NfcUtils.copyOfRange(send, 80, 96));
						blocks[6] = new Block(6, NfcUtils.copyOfRange(send, 96, 112));
						blocks[7] = new Block(7, NfcUtils.copyOfRange(send, 112, 128));
						blocks[8] = new Block(8, NfcUtils.copyOfRange(send, 128, 144));
						blocks[9] = new Block(9, NfcUtils.copyOfRange(send, 144, 160));
						blocks[10] = new Block(10, NfcUtils.copyOfRange(send, 160, 176));
						blocks[11] = new Block(11, NfcUtils.copyOfRange(send, 176, 192));
						blocks[12] = new Block(12, NfcUtils.copyOfRange(send, 192, 208));
						blocks[13] = new Block(13, NfcUtils.copyOfRange(send, 208, 224));
						blocks[14] = new Block(14, NfcUtils.copyOfRange(send, 224, 240));
						blocks[15] = new Block(15, sectorTrailer);
						sector = new Sector(sectorNum, blocks);
						sectorArray.add(sector);
					}
				} else {
					if(i<30)
					{
						send = new byte[48];
						for (int j = 0; j < send.length; j++) {
							send[j] = 0;
						}
						// Only remain bytes are copied. The rest of the 48-byte buffer stays zero.
						System.arraycopy(ndef, i * 48, send, 0, remain);
						blocks = new Block[4];
						blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
						blocks[1] = new Block(1, NfcUtils.copyOfRange(send, 16, 32));
						blocks[2] = new Block(2, NfcUtils.copyOfRange(send, 32, 48));
						blocks[3] = new Block(3, sectorTrailer);
						sector = new Sector(sectorNum, blocks);
						sectorArray.add(sector);
					}
					else
					{

						send = new byte[240];
						for (int j = 0; j < send.length; j++) {
							send[j] = 0;
						}
						// In the 1500-byte example this copies bytes 1440–1499 into the start of
						// sector 32's buffer and leaves 180 zero bytes after them.
						System.arraycopy(ndef, 0x5a0+(i-30)*240, send, 0, remain);
						blocks = new Block[16];
						blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
						blocks[1] = new Block(1, NfcUtils.copyOfRange(send, 16, 32));
						blocks[2] = new Block(2, NfcUtils.copyOfRange(send, 32, 48));
						blocks[3] = new Block(3, NfcUtils.copyOfRange(send, 48, 64));
						blocks[4] = new Block(4, NfcUtils.copyOfRange(send, 64, 80));
						blocks[5] = new Block(5, NfcUtils.copyOfRange(send, 80, 96));
						blocks[6] = new Block(6, NfcUtils.copyOfRange(send, 96, 112));
						blocks[7] = new Block(7, NfcUtils.copyOfRange(send, 112, 128));
						blocks[8] = new Block(8, NfcUtils.copyOfRange(send, 128, 144));
						blocks[9] = new Block(9, NfcUtils.copyOfRange(send, 144, 160));
						blocks[10] = new Block(10, NfcUtils.copyOfRange(send, 160, 176));
						blocks[11] = new Block(11, NfcUtils.copyOfRange(send, 176, 192));
						blocks[12] = new Block(12, NfcUtils.copyOfRange(send, 192, 208));
						blocks[13] = new Block(13, NfcUtils.copyOfRange(send, 208, 224));
						blocks[14] = new Block(14, NfcUtils.copyOfRange(send, 224, 240));
						blocks[15] = new Block(15, sectorTrailer);
						sector = new Sector(sectorNum, blocks);
						sectorArray.add(sector);
				
					}
				}
			} else {
				if(i<30)
				{
					send = new byte[48];
					System.arraycopy(ndef, i * 48, send, 0, 48);
					blocks = new Block[4];
					blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
					blocks[1] = new Block(1, NfcUtils.copyOfRange(send, 16, 32));
					blocks[2] = new Block(2, NfcUtils.copyOfRange(send, 32, 48));
					blocks[3] = new Block(3, sectorTrailer);
					sector = new Sector(sectorNum, blocks);
					sectorArray.add(sector);
				}
				else
				{
					send = new byte[240];
					System.arraycopy(ndef, 0x5a0+(i-30)*240, send, 0, 240);
					blocks = new Block[16];
					blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
					blocks[1] = new Block(1, NfcUtils.copyOfRange(send, 16, 32));
					blocks[2] = new Block(2, NfcUtils.copyOfRange(send, 32, 48));
					blocks[3] = new Block(3, NfcUtils.copyOfRange(send, 48, 64));
					blocks[4] = new Block(4, NfcUtils.copyOfRange(send, 64, 80));
					blocks[5] = new Block(5, NfcUtils.copyOfRange(send, 80, 96));
					blocks[6] = new Block(6, NfcUtils.copyOfRange(send, 96, 112));
					blocks[7] = new Block(7, NfcUtils.copyOfRange(send, 112, 128));
					blocks[8] = new Block(8, NfcUtils.copyOfRange(send, 128, 144));
					blocks[9] = new Block(9, NfcUtils.copyOfRange(send, 144, 160));
					blocks[10] = new Block(10, NfcUtils.copyOfRange(send, 160, 176));
					blocks[11] = new Block(11, NfcUtils.copyOfRange(send, 176, 192));
					blocks[12] = new Block(12, NfcUtils.copyOfRange(send, 192, 208));
					blocks[13] = new Block(13, NfcUtils.copyOfRange(send, 208, 224));
					blocks[14] = new Block(14, NfcUtils.copyOfRange(send, 224, 240));
					blocks[15] = new Block(15, sectorTrailer);
					sector = new Sector(sectorNum, blocks);
					sectorArray.add(sector);
					
				}
			}
		}

		// The write order is sector 0, sector 16, then the data sectors by chunk index, so sector
		// 16 comes before sectors 1–15.
		Sector[] sectors = new Sector[sectorArray.size()];
		int p = 0;
		for (Sector s : sectorArray)
			sectors[p++] = s;
		mifareConnection.WriteSectors(sectors, WRITE_KEY);
	}
	
	/**
	 * Builds and writes the 1K layout from input that _updateNdef has already padded. Sector 0
	 * holds the directory, and each 48-byte chunk goes to the next sector, starting at sector 1.
	 */
	private void updateNdef1k(byte[] ndef) throws MifareConnectionException,
			MAD1Exception, MifareAuthenticationException {
		
		if(connection == null){
			throw new MifareConnectionException("");
		}
		
		MifareTagConnection mifareConnection = (MifareTagConnection) connection;

		ArrayList<Sector> sectorArray = new ArrayList<Sector>();
		
		byte[] mad1 = MAD1.getMAD1SectorContent(ndef, true);
		Log.d(TAG, "getMADSectorContent: " + Hex.bytesToHexString(mad1));

		Block[] blocks = new Block[3];
		blocks[0] = new Block(1, NfcUtils.copyOfRange(mad1, 0, 16));
		blocks[1] = new Block(2, NfcUtils.copyOfRange(mad1, 16, 32));
		blocks[2] = new Block(3, NfcUtils.copyOfRange(mad1, 32, 48));

		Sector sector = new Sector(Sector.NUMBER_00, blocks);
		sectorArray.add(sector);

		int sectorSize = 0x30;

		// Rounds up the same way as in updateNdef. For example, 96 bytes give exactly 2 sectors
		// with remain 0, so the last chunk takes the full-copy branch.
		int sectorCount = ndef.length / sectorSize;
		int remain = ndef.length % sectorSize;
		if (remain > 0)
			sectorCount++;

		byte[] send = null;
		byte[] sectorTrailer = new byte[16];
		System.arraycopy(MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR.getKey(),
				0, sectorTrailer, 0, 6);
		System.arraycopy(MifareTagConnection.ACCESS_BITS_NFC_SECTOR, 0,
				sectorTrailer, 6, 3);
		sectorTrailer[9] = 0x40;
		System.arraycopy(MifareTagConnection.SECRET_KEY_B.getKey(), 0,
				sectorTrailer, 10, 6);
		// key B is secret, so only key A and the access bits are logged
		Log.d(TAG, "sectorTrailer: " + Hex.bytesToHexString(NfcUtils.copyOfRange(sectorTrailer, 0, 10)));

		for (int i = 0; i < sectorCount; i++) {

			if (i == sectorCount - 1) {

				if (remain == 0) {
					send = new byte[sectorSize];
					System.arraycopy(ndef, i * sectorSize, send, 0, sectorSize);
					blocks = new Block[4];
					blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
					blocks[1] = new Block(1, NfcUtils
							.copyOfRange(send, 16, 32));
					blocks[2] = new Block(2, NfcUtils
							.copyOfRange(send, 32, 48));
					blocks[3] = new Block(3, sectorTrailer);
					sector = new Sector(i + 1, blocks);
					sectorArray.add(sector);
				} else {
					// The last partial chunk is copied into a zeroed buffer, so the unused bytes
					// of its three blocks are written as zeros.
					send = new byte[sectorSize];
					for (int j = 0; j < send.length; j++) {
						send[j] = 0;
					}
					System.arraycopy(ndef, i * sectorSize, send, 0, remain);
					blocks = new Block[4];
					blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
					blocks[1] = new Block(1, NfcUtils
							.copyOfRange(send, 16, 32));
					blocks[2] = new Block(2, NfcUtils
							.copyOfRange(send, 32, 48));
					blocks[3] = new Block(3, sectorTrailer);
					sector = new Sector(i + 1, blocks);
					sectorArray.add(sector);
				}
			} else {
				send = new byte[sectorSize];
				System.arraycopy(ndef, i * sectorSize, send, 0, sectorSize);
				blocks = new Block[4];
				blocks[0] = new Block(0, NfcUtils.copyOfRange(send, 0, 16));
				blocks[1] = new Block(1, NfcUtils.copyOfRange(send, 16, 32));
				blocks[2] = new Block(2, NfcUtils.copyOfRange(send, 32, 48));
				blocks[3] = new Block(3, sectorTrailer);
				// Sectors are numbered by chunk index plus one, so sector 0 is never reused for
				// data.
				sector = new Sector(i + 1, blocks);
				sectorArray.add(sector);
			}
		}

		Sector[] sectors = new Sector[sectorArray.size()];
		int p = 0;
		for (Sector s : sectorArray)
			sectors[p++] = s;
		mifareConnection.WriteSectors(sectors, WRITE_KEY);
	}	

	/**
	 * Derives the usable byte count from the number of NFC sector entries in both directories and
	 * subtracts 4 from the raw capacity. For example, 15 sectors give 15 * 48 − 4 = 716. 39
	 * sectors give 1440 + 9 * 240 − 4 = 3596.
	 */
	public int GetMaxSize(){
		
		int sectorSize=0;
		int sectorSize2=0;
		
		if(mad1!=null){
			HashMap<Integer,byte[]> nfcSector = mad1.getNfcSector();
			sectorSize = nfcSector.size();
		}
		if(mad2!=null){
			HashMap<Integer,byte[]> nfcSector = mad2.getNfcSector();
			sectorSize2 = nfcSector.size();
		}
		int totalSectorSize = sectorSize + sectorSize2;
		
		// Above 30 sectors, this uses the same split as updateNdef4k: 48 bytes for each of the
		// first 30 sectors and 240 bytes for each later one.
		if(totalSectorSize > 30){
			return (1440+(totalSectorSize-30)*240)-4;
		}else{
			return (totalSectorSize*48)-4;
		}
	}
	
	/**
	 * Stores the reference as given. Writes never read it; only GetMaxSize does.
	 */
	public void SetMAD1(MAD1 mad1)
	{
		this.mad1 = mad1;
	}
	
	public MAD1 GetMAD1()
	{
		return this.mad1;
	}
	
	public MAD1 GetMAD2()
	{
		return this.mad2;
	}

	/**
	 * Stores the second directory. A null value makes GetMaxSize count only the first directory's
	 * sectors.
	 */
	public void SetMad2(MAD1 mad2) {
		this.mad2 = mad2;
		
	}
	
}
