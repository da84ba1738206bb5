package com.jallevia.nfc.connection.mifare;

import java.util.HashMap;

/**
 * MIFARE Application Directory. An instance holds what was read from a tag: the CRC, the info
 * byte and the sectors whose AID is the NFC Forum's (03 E1 as stored). The static methods build
 * the MAD sectors for an NDEF TLV of a given length.
 */
public class MAD1 {

	private static final int SECTOR_DATA_SIZE = 48;
	private static final int LARGE_SECTOR_DATA_SIZE = 240;
	/** 1K sectors 1-15, and on a 4K sectors 1-15 and 17-31 */
	private static final int SMALL_SECTORS = 30;
	private static final int MAX_SECTORS_1K = 15;
	private static final int MAX_SECTORS_4K = 38;
	private static final byte[] NFC_AID = { 0x03, (byte) 0xE1 };
	/** general purpose byte: MAD in use, multi-application card, MAD version 1 or 2 */
	private static final byte GPB_MAD1 = (byte) 0xC1;
	private static final byte GPB_MAD2 = (byte) 0xC2;

	private byte crc;
	private byte infoByte;
	private HashMap<Integer, byte[]> nfcSector = new HashMap<Integer, byte[]>();

	public byte getCrc() {
		return crc;
	}

	public void setCrc(byte crc) {
		this.crc = crc;
	}

	public byte getInfoByte() {
		return infoByte;
	}

	public void setInfoByte(byte infoByte) {
		this.infoByte = infoByte;
	}

	public void addNfcSector(int sectorNumber) {
		nfcSector.put(sectorNumber, NFC_AID);
	}

	/**
	 * Sector number to AID.
	 */
	public HashMap<Integer, byte[]> getNfcSector() {
		return nfcSector;
	}

	/**
	 * Sector 0 blocks 1 to 3 of a 1K card holding ndef in sectors 1 onward: 48 bytes with the
	 * trailer, 32 without.
	 */
	public static byte[] getMAD1SectorContent(byte[] ndef, boolean withTrailer) throws MAD1Exception {
		int sectors = sectorsFor(ndef.length, SECTOR_DATA_SIZE);
		if (sectors > MAX_SECTORS_1K) {
			throw new MAD1Exception("NDEF of " + ndef.length + " bytes needs " + sectors + " sectors");
		}
		return madSector(sectors, 32, GPB_MAD1, withTrailer);
	}

	/**
	 * Sector 0 blocks 1 to 3 of a 4K card: marks the sectors from 1 to 15 that ndef takes.
	 */
	public static byte[] getMAD1SectorContentFor4k(byte[] ndef, boolean withTrailer) throws MAD1Exception {
		return madSector(Math.min(sectorsFor4k(ndef.length), MAX_SECTORS_1K), 32, GPB_MAD2, withTrailer);
	}

	/**
	 * Sector 16 of a 4K card, 64 bytes with the trailer: marks the sectors from 17 on that ndef
	 * takes.
	 */
	public static byte[] getMAD2SectorContentFor4k(byte[] ndef, boolean withTrailer) throws MAD1Exception {
		return madSector(sectorsFor4k(ndef.length) - MAX_SECTORS_1K, 48, GPB_MAD2, withTrailer);
	}

	private static int sectorsFor(int length, int sectorSize) {
		return (length + sectorSize - 1) / sectorSize;
	}

	/**
	 * Data sectors the 4K layout uses: 48 bytes in each of the first 30, 240 in each after.
	 */
	private static int sectorsFor4k(int length) throws MAD1Exception {
		int sectors = length <= SMALL_SECTORS * SECTOR_DATA_SIZE ? sectorsFor(length, SECTOR_DATA_SIZE)
				: SMALL_SECTORS + sectorsFor(length - SMALL_SECTORS * SECTOR_DATA_SIZE, LARGE_SECTOR_DATA_SIZE);
		if (sectors > MAX_SECTORS_4K) {
			throw new MAD1Exception("NDEF of " + length + " bytes needs " + sectors + " sectors");
		}
		return sectors;
	}

	/**
	 * CRC, info byte 00 and one AID a sector, the first count of them NFC, over directorySize
	 * bytes; then the trailer with the MAD key A, access bits, the GPB and key B.
	 */
	private static byte[] madSector(int count, int directorySize, byte gpb, boolean withTrailer) {
		byte[] data = new byte[directorySize + (withTrailer ? 16 : 0)];
		for (int i = 0; i < count; i++) {
			System.arraycopy(NFC_AID, 0, data, 2 + 2 * i, 2);
		}
		data[0] = crc8(data, 1, directorySize);
		if (withTrailer) {
			System.arraycopy(MifareTagConnection.PUBLIC_KEY_A_MAD_SECTOR.getKey(), 0, data, directorySize, 6);
			System.arraycopy(MifareTagConnection.ACCESS_BITS_MAD_SECTOR, 0, data, directorySize + 6, 3);
			data[directorySize + 9] = gpb;
			System.arraycopy(MifareTagConnection.PUBLIC_KEY_B_MAD_SECTOR.getKey(), 0, data, directorySize + 10, 6);
		}
		return data;
	}

	/**
	 * The MAD's CRC-8: polynomial x^8 + x^4 + x^3 + x^2 + 1, preset C7, over data[from..to).
	 */
	private static byte crc8(byte[] data, int from, int to) {
		int crc = 0xC7;
		for (int i = from; i < to; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x1D) & 0xFF : (crc << 1) & 0xFF;
			}
		}
		return (byte) crc;
	}
}
