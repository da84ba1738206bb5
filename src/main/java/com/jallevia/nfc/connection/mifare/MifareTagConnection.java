package com.jallevia.nfc.connection.mifare;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.exception.MifareConnectionException;
import com.jallevia.utils.Hex;

import java.util.Vector;

public interface MifareTagConnection extends ITagConnection {

	/** transport keys of a blank card */
	MifareKey DEFAULT_KEY_A = new MifareKey(MifareKey.KEY_TYPE_A, Hex.hexStringToBytes("FFFFFFFFFFFF"));
	MifareKey DEFAULT_KEY_B = new MifareKey(MifareKey.KEY_TYPE_B, Hex.hexStringToBytes("FFFFFFFFFFFF"));
	/** MAD public key A, and the NFC Forum public key A of the NDEF sectors */
	MifareKey PUBLIC_KEY_A_MAD_SECTOR = new MifareKey(MifareKey.KEY_TYPE_A, Hex.hexStringToBytes("A0A1A2A3A4A5"));
	MifareKey PUBLIC_KEY_A_NFC_SECTOR = new MifareKey(MifareKey.KEY_TYPE_A, Hex.hexStringToBytes("D3F7D3F7D3F7"));
	/** key B of the MAD sectors and of the NDEF sectors as this library formats them */
	MifareKey PUBLIC_KEY_B_MAD_SECTOR = new MifareKey(MifareKey.KEY_TYPE_B, Hex.hexStringToBytes("B0B1B2B3B4B5"));
	MifareKey PUBLIC_KEY_B_NFC_SECTOR = new MifareKey(MifareKey.KEY_TYPE_B, Hex.hexStringToBytes("D3F7D3F7D3F7"));
	MifareKey SECRET_KEY_B = new MifareKey(MifareKey.KEY_TYPE_B, Hex.hexStringToBytes("4A414C4C4556"));
	/** access bits of a MAD sector trailer: key A reads, key B reads and writes */
	byte[] ACCESS_BITS_MAD_SECTOR = Hex.hexStringToBytes("787788");
	/** access bits of an NFC sector trailer: keys A and B read and write the data blocks */
	byte[] ACCESS_BITS_NFC_SECTOR = Hex.hexStringToBytes("7F0788");

	Sector ReadSector(int sectorNumber, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException;

	void WriteSector(Sector sector, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException;

	Block ReadBlock(int sectorNumber, int blockNumber, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException;

	void WriteBlock(int sectorNumber, Block block, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException;

	Vector<Sector> ReadSectors(int startSectorIndex, int endSectorIndex, MifareKey[] authKeysToTry) throws MifareConnectionException;

	void WriteSectors(Sector[] sectors, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException;
}
