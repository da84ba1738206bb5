package com.jallevia.nfc.connection.mifare.internal;

import android.util.Log;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.exception.MifareConnectionException;
import com.jallevia.nfc.connection.mifare.Block;
import com.jallevia.nfc.connection.mifare.MAD1;
import com.jallevia.nfc.connection.mifare.MifareAuthenticationException;
import com.jallevia.nfc.connection.mifare.MifareKey;
import com.jallevia.nfc.connection.mifare.MifareTagConnection;
import com.jallevia.nfc.connection.mifare.Sector;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.handler.ATR;
import com.jallevia.nfc.reader.handler.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.MifareClassic;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * MifareTagConnectionImpl authenticates, reads and writes a Mifare Classic tag
 * using a Jallevia reader
 **/
public class MifareTagConnectionImpl extends Connection implements ITagConnection, MifareTagConnection {

  protected static final String TAG = MifareTagConnectionImpl.class.getSimpleName();

  /**
   * START_SECTOR number of first sector
   */
  private static final byte START_SECTOR = 0x00;
  /**
   * END_SECTOR number of last sector
   */
  private static final byte END_SECTOR = 0x0F;

  /**
   * command bytes for getting the UID of the NFC tag
   */
  private byte[] getUID = { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };
  /**
   * lastSuccessFullyWrittenKeyIndex
   */
  private int lastSuccessFullyWrittenKeyIndex = 0;
  /**
   * lastSuccessFullyWrittenTime
   */
  private long lastSuccessFullyWrittenTime = System.currentTimeMillis() - 1000;

  /**
   * Constructing a new MifareTagConnectionImpl object
   * 
   * @param jalleviaReader
   *          Jallevia-NFC Reader interface
   * @param atr
   *          the ATR of the tag
   * @throws NFCReaderException
   *           NFC reading error has occurred
   */

  public MifareTagConnectionImpl(JalleviaReader jalleviaReader, ATR atr) throws NFCReaderException {
    super(jalleviaReader, atr);
  }

  /**
   * Reads the tag type, UID, MAD and NDEF data of the tag
   * 
   * @param level
   *          flags selecting how much of the tag to read
   * @return the read tag
   */
  @Override
  public Tag GetTag(int level) {
    MifareClassic tag = new MifareClassic();
    byte[] resData = null;
    byte[] uid = null;
    byte[] historicalBytes = null;
    // Any ConnectionException, IllegalArgumentException or MifareAuthenticationException is caught
    // here, and the tag is returned with whatever fields were set before the failure.
    try {
      tag.SetConnection(this);

      ATR atr = GetATR();

      historicalBytes = atr.getHistoricalBytes();
      uid = this.GetUid();
      Log.d(TAG, "Historical Bytes: " + Hex.toHexString(historicalBytes));
      // The UID is taken from the historical bytes without their first and last byte. For example,
      // 6 historical bytes give a 4-byte UID from indexes 1 to 4. This replaces the value GetUid
      // returned.
      uid = NfcUtils.copyOfRange(historicalBytes, 1, historicalBytes.length - 1);
      tag.SetCardUid(uid);
      Log.d(TAG, "UID: " + Hex.bytesToHexString(uid));

      // The last historical byte selects the layout. 48 reads the tag as 1k and 50 reads it as 4k.
      // Any other value leaves only the UID and connection set on the tag.
      byte mifareType = historicalBytes[historicalBytes.length - 1];
      switch (mifareType) {
      case MifareClassic.MIFARE_CLASSIC_1k:
        tag.SetType(MifareClassic.MIFARE_CLASSIC_1k);
        readTag1k(tag, level);
        break;
      case MifareClassic.MIFARE_CLASSIC_4k:
        tag.SetType(MifareClassic.MIFARE_CLASSIC_4k);
        readTag4k(tag, level);
        break;
      default:
        break;
      }
    } catch (ConnectionException ce) {
    } catch (IllegalArgumentException ie) {
    } catch (MifareAuthenticationException ae) {
    }
    return tag;
  }

  /**
   * Reads the MAD from sector 0 and sector 16 with PUBLIC_KEY_A_MAD_SECTOR, collects the sectors
   * marked 0x03 0xE1, and then reads the NDEF size and, when requested, the NDEF data.
   */
  private void readTag4k(MifareClassic tag, int level) throws ConnectionException, MifareAuthenticationException {
    MAD1 mad1 = new MAD1();
    MAD1 mad2 = new MAD1();
    Sector sector0 = this.ReadSector(Sector.NUMBER_00, new MifareKey[] { PUBLIC_KEY_A_MAD_SECTOR });
    Sector sector16 = this.ReadSector(Sector.NUMBER_16, new MifareKey[] { PUBLIC_KEY_A_MAD_SECTOR });
    Block block = sector0.getBlock(1);
    byte[] temp = block.getBlockData();
    mad1.setCrc(temp[0]);
    mad1.setInfoByte(temp[1]);
    // Each MAD entry is 2 bytes, so entry number i/2 is the sector number. Block 1 starts at
    // sector 0. For example, the pair at i=6 marks sector 3. The loop needs an even block length
    // so that i+1 stays in range.
    for (int i = 0; i < temp.length; i += 2) {
      if ((temp[i] == 0x03) && (temp[i + 1] == (byte) 0xE1)) {
        mad1.addNfcSector(i / 2);
      }
    }
    // Block 2 continues the list at sector 8. For example, the pair at i=4 marks sector 10.
    block = sector0.getBlock(2);
    temp = block.getBlockData();
    for (int i = 0; i < temp.length; i += 2) {
      if ((temp[i] == 0x03) && (temp[i + 1] == (byte) 0xE1)) {
        mad1.addNfcSector(i / 2 + 8);
      }
    }

    // Sector 16 blocks 0, 1 and 2 continue the numbering at offsets 16, 24 and 32.
    block = sector16.getBlock(0);
    temp = block.getBlockData();
    mad2.setCrc(temp[0]);
    mad2.setInfoByte(temp[1]);
    for (int i = 0; i < temp.length; i += 2) {
      if ((temp[i] == 0x03) && (temp[i + 1] == (byte) 0xE1)) {
        mad1.addNfcSector(i / 2 + 16);
      }
    }

    block = sector16.getBlock(1);
    temp = block.getBlockData();
    for (int i = 0; i < temp.length; i += 2) {
      if ((temp[i] == 0x03) && (temp[i + 1] == (byte) 0xE1)) {
        mad1.addNfcSector(i / 2 + 24);
      }
    }

    block = sector16.getBlock(2);
    temp = block.getBlockData();
    for (int i = 0; i < temp.length; i += 2) {
      if ((temp[i] == 0x03) && (temp[i + 1] == (byte) 0xE1)) {
        mad1.addNfcSector(i / 2 + 32);
      }
    }

    tag.SetMAD1(mad1);
    tag.SetMad2(mad2);
    tag.SetNdefSize(this.readNdefSize(mad1));
    // The NDEF size is always read. The NDEF bytes are read only when the GET_TAG_LEVEL_NDEF_DATA
    // bit is set in level.
    if ((level & Tag.GET_TAG_LEVEL_NDEF_DATA) == Tag.GET_TAG_LEVEL_NDEF_DATA) {
      tag.SetNdef(this.readNdef(mad1, mad2));
    }
  }

  /**
   * Reads the 1k MAD from sector 0 blocks 1 and 2 with PUBLIC_KEY_A_MAD_SECTOR, so only sectors 0
   * to 15 can be found.
   */
  private void readTag1k(MifareClassic tag, int level) throws ConnectionException, MifareAuthenticationException {
    MAD1 mad1 = new MAD1();
    Sector sector0 = this.ReadSector(Sector.NUMBER_00, new MifareKey[] { PUBLIC_KEY_A_MAD_SECTOR });
    Block block = sector0.getBlock(1);
    byte[] temp = block.getBlockData();
    mad1.setCrc(temp[0]);
    mad1.setInfoByte(temp[1]);
    for (int i = 0; i < temp.length; i += 2) {
      if ((temp[i] == 0x03) && (temp[i + 1] == (byte) 0xE1)) {
        mad1.addNfcSector(i / 2);
      }
    }
    block = sector0.getBlock(2);
    temp = block.getBlockData();
    for (int i = 0; i < temp.length; i += 2) {
      if ((temp[i] == 0x03) && (temp[i + 1] == (byte) 0xE1)) {
        mad1.addNfcSector(i / 2 + 8);
      }
    }
    tag.SetMAD1(mad1);
    tag.SetNdefSize(this.readNdefSize(mad1));
    if ((level & Tag.GET_TAG_LEVEL_NDEF_DATA) == Tag.GET_TAG_LEVEL_NDEF_DATA) {
      tag.SetNdef(this.readNdef(mad1));
    }
  }

  /**
   * Reads the NFC sectors in HashMap key order, which is not necessarily ascending. After each
   * sector it tries to parse the size from the bytes gathered so far and returns as soon as the
   * result is not -1.
   */
  private int readNdefSize(MAD1 mad1) throws MifareConnectionException, MifareAuthenticationException {

    HashMap<Integer, byte[]> nfcSector = mad1.getNfcSector();
    Set<Integer> keySet = nfcSector.keySet();
    Iterator<Integer> iter = keySet.iterator();
    int sectorNumber = nfcSector.size();
    // Each sector contributes 48 bytes, which is its three data blocks of 16 bytes. The trailer
    // block is not copied.
    byte[] ndefData = new byte[sectorNumber * 48];
    int point = 0;
    while (iter.hasNext()) {
      int sectorNum = iter.next();
      byte[] identifier = nfcSector.get(sectorNum);
      if ((identifier[0] == 0x03) && (identifier[1] == (byte) 0xE1)) {
        Sector sector = this.ReadSector(sectorNum, new MifareKey[] { PUBLIC_KEY_A_NFC_SECTOR });
        byte[] temp = sector.getBlock(0).getBlockData();
        System.arraycopy(temp, 0, ndefData, point, temp.length);
        point += temp.length;
        temp = sector.getBlock(1).getBlockData();
        System.arraycopy(temp, 0, ndefData, point, temp.length);
        point += temp.length;
        temp = sector.getBlock(2).getBlockData();
        System.arraycopy(temp, 0, ndefData, point, temp.length);
        point += temp.length;
        int size = NdefUtil.analysisNdefSize(ndefData);
        if (size != -1) {
          return size;
        }
      }
    }
    Log.d(TAG, Hex.bytesToHexString(ndefData));
    // This is reached only if no partial buffer gave a size. The whole buffer is parsed once more,
    // and -1 can be returned.
    return NdefUtil.analysisNdefSize(ndefData);
  }

  /**
   * Combines the NFC sectors listed in both MADs, reads them with PUBLIC_KEY_A_NFC_SECTOR, and
   * then parses the NDEF TLV from their data blocks in sector order.
   */
  private byte[] readNdef(MAD1 mad1, MAD1 mad2) throws MifareConnectionException, MifareAuthenticationException {
    HashMap<Integer, byte[]> nfcSector = mad1.getNfcSector();
    Set<Integer> keySet = nfcSector.keySet();
    Iterator<Integer> iter = keySet.iterator();
    HashMap<Integer, byte[]> nfcSector2 = mad2.getNfcSector();
    Set<Integer> keySet2 = nfcSector2.keySet();
    Iterator<Integer> iter2 = keySet2.iterator();
    int sectorSize = nfcSector.size();
    int sectorSize2 = nfcSector2.size();
    ArrayList<Integer> sectorNumberArray = new ArrayList<Integer>();
    while (iter.hasNext()) {
      int sectorNum = iter.next();
      byte[] identifier = nfcSector.get(sectorNum);
      if ((identifier[0] == 0x03) && (identifier[1] == (byte) 0xE1)) {
        sectorNumberArray.add(sectorNum);
      }
    }
    while (iter2.hasNext()) {
      int sectorNum = iter2.next();
      byte[] identifier = nfcSector2.get(sectorNum);
      if ((identifier[0] == 0x03) && (identifier[1] == (byte) 0xE1)) {
        sectorNumberArray.add(sectorNum);
      }
    }
    Object[] sectorNumbers = sectorNumberArray.toArray();
    Arrays.sort(sectorNumbers);
    Vector<Sector> sectors = this._ReadSectors(sectorNumberArray, new MifareKey[] { PUBLIC_KEY_A_NFC_SECTOR });
    int totalSectorSize = sectorSize + sectorSize2;
    int length = 0;
    // Sectors up to the 30th hold 3 data blocks of 16 bytes, and later sectors hold 15. For
    // example, 35 sectors give 30*48 + 5*240 = 2640 bytes.
    if (totalSectorSize > 30) {
      length = 30 * 3 * 16;
      length += (totalSectorSize - 30) * 15 * 16;
    } else {
      length = totalSectorSize * 48;
    }
    int dataLength = 0;
    for (int i = 0; i < sectors.size(); i++) {
      Block[] blocks = sectors.get(i).getBlocks();
      // The last block of each sector is the trailer and is left out of the data.
      for (int j = 0; j < blocks.length - 1; j++) {
        dataLength += blocks[j].getBlockData().length;
      }
    }
    // The buffer is the larger of the layout estimate and the bytes actually read, so the copy
    // loop below cannot overrun it.
    byte[] ndefData = new byte[Math.max(length, dataLength)];
    int point = 0;

    // The sectors are sorted by sector number so that the data is joined in tag order, whatever
    // order the list had.
    Collections.sort(sectors, new Comparator<Sector>() {
      @Override
      public int compare(Sector lhs, Sector rhs) {
        return Integer.compare(lhs.getSectorNumber(), rhs.getSectorNumber());
      }
    });
    for (int i = 0; i < sectors.size(); i++) {
      Sector sector = sectors.get(i);
      Block[] blocks = sector.getBlocks();
      for (int j = 0; j < blocks.length - 1; j++) {
        byte[] temp = blocks[j].getBlockData();
        System.arraycopy(temp, 0, ndefData, point, temp.length);
        point += temp.length;
      }
    }
    Log.d(TAG, Hex.bytesToHexString(ndefData));
    return NdefUtil.analysisNdefTlv(ndefData);
  }

  /**
   * Parses the NDEF TLV from the 1k sectors listed in the MAD. Throws when the MAD lists none.
   */
  private byte[] readNdef(MAD1 mad1) throws MifareConnectionException, MifareAuthenticationException {
    HashMap<Integer, byte[]> nfcSector = mad1.getNfcSector();
    Set<Integer> keySet = nfcSector.keySet();
    Iterator<Integer> iter = keySet.iterator();
    int sectorSize = nfcSector.size();
    int point = 0;
    ArrayList<Integer> sectorNumberArray = new ArrayList<Integer>();
    while (iter.hasNext()) {
      int sectorNum = iter.next();
      byte[] identifier = nfcSector.get(sectorNum);
      if ((identifier[0] == 0x03) && (identifier[1] == (byte) 0xE1)) {
        sectorNumberArray.add(sectorNum);
      }
    }
    Object[] sectorNumbers = sectorNumberArray.toArray();
    Arrays.sort(sectorNumbers);
    if (sectorNumbers.length == 0) {
      throw new MifareConnectionException("No NDEF sector listed in MAD");
    }
    // Every sector from the lowest to the highest listed number is read, including unlisted ones
    // in between. For example, listing 1 and 3 reads 1, 2 and 3 and sizes the buffer at 3*48 = 144
    // bytes.
    Vector<Sector> sectors = this.ReadSectors((Integer) sectorNumbers[0], (Integer) sectorNumbers[sectorNumbers.length - 1],
        new MifareKey[] { PUBLIC_KEY_A_NFC_SECTOR });
    byte[] ndefData = new byte[Math.max(sectorSize, sectors.size()) * 48];
    for (int i = 0; i < sectors.size(); i++) {
      Sector sector = sectors.get(i);
      byte[] temp = sector.getBlock(0).getBlockData();
      System.arraycopy(temp, 0, ndefData, point, temp.length);
      point += temp.length;
      temp = sector.getBlock(1).getBlockData();
      System.arraycopy(temp, 0, ndefData, point, temp.length);
      point += temp.length;
      temp = sector.getBlock(2).getBlockData();
      System.arraycopy(temp, 0, ndefData, point, temp.length);
      point += temp.length;
    }
    Log.d(TAG, Hex.bytesToHexString(ndefData));
    return NdefUtil.analysisNdefTlv(ndefData);
  }

  /**
   * read a sector using authentication keys
   * 
   * @param sectorNumber
   *          the sector number to read
   * @param authKeysToTry
   *          the authetication keys to be tried
   * @return the object of the read sector
   * @throws MifareConnectionException
   *           Mifare-connection error has occurred
   * @throws MifareAuthenticationException
   *           Mifare-Authentication error has occurred
   */
  @Override
  public Sector ReadSector(int sectorNumber, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {
    // A range of one sector, so the vector holds exactly one element.
    return this.ReadSectors(sectorNumber, sectorNumber, authKeysToTry).elementAt(0);
  }

  /**
   * Writes the whole sector.
   * 
   * @param sector
   *          the object of the sector to write.
   * @param authKeysToTry
   *          the authetication keys to be tried
   * @throws MifareConnectionException
   *           Mifare-connection error has occurred
   * @throws MifareAuthenticationException
   *           Mifare-Authentication error has occurred
   */
  @Override
  public void WriteSector(Sector sector, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {

    this.WriteSectors(new Sector[] { sector }, authKeysToTry);
  }

  /**
   * read a block using authentication keys
   * 
   * @param sectorNumber
   *          the sector to read
   * @param blockNumber
   *          the block to read
   * @param authKeysToTry
   *          the authentication keys to try
   * @return the object of the read block
   * @throws MifareConnectionException
   *           Mifare-connection error has occurred
   * @throws MifareAuthenticationException
   *           Mifare-Authentication error has occurred
   */
  @Override
  public Block ReadBlock(int sectorNumber, int blockNumber, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {
    try {
      cardId = this.GetUid();

      if (cardId == null)
        throw new MifareConnectionException("No Mifare card present");

      Log.i(TAG, "Card Id: " + Hex.bytesToHexString(cardId));

      // Keys are loaded into the reader before each read. Key i goes into slot i, which
      // readBlockBase passes as the key location.
      loadKeys(authKeysToTry);

      return this.readBlockBase(sectorNumber, blockNumber, authKeysToTry);

    } catch (ConnectionException e) {
      throw new MifareConnectionException(e.getMessage());

    }
  }

  /**
   * writes a block.
   * 
   * @param sectorNumber
   *          the number of sector where the block to write
   * @param block
   *          the object of the block to write
   * @param authKeysToTry
   *          the authetication keys to be tried
   * @throws MifareConnectionException
   *           Mifare connection error has occurred
   * @throws MifareAuthenticationException
   *           MIfare authentication error has occurred
   */
  @Override
  public void WriteBlock(int sectorNumber, Block block, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {
    try {

      cardId = GetUid();

      loadKeys(authKeysToTry);

      writeBlockBase(sectorNumber, block, authKeysToTry);

    } catch (Exception ae) {

      throw new MifareConnectionException(ae.getMessage());
    }
  }

  /**
   * Reads whole sectors in list order. Sectors above 0x1F are read as 16 blocks and the others as
   * 4. Any failure is wrapped in a MifareConnectionException that includes the sector number.
   */
  public Vector<Sector> _ReadSectors(ArrayList<Integer> sectorNums, MifareKey[] authKeysToTry) throws MifareConnectionException {
    Vector<Sector> sectors = new Vector<Sector>();
    int currSectorIndex;
    try {

      cardId = this.GetUid();

      if (cardId == null)
        throw new MifareConnectionException("No Mifare card present");

      Log.i(TAG, "Card Id: " + Hex.bytesToHexString(cardId));

      loadKeys(authKeysToTry);
    } catch (ConnectionException e) {

      throw new MifareConnectionException(e.getMessage());

    }
    currSectorIndex = 0;
    try {

      for (Integer sectorNum : sectorNums) {
        currSectorIndex = sectorNum;
        if (currSectorIndex > 0x1f) {

          Block[] blocks = new Block[16];

          for (int i = 0; i < blocks.length; i++) {
            blocks[i] = readBlockBase((byte) currSectorIndex, (byte) i, authKeysToTry);
          }

          sectors.add(new Sector(currSectorIndex, blocks));
        } else {
          Block[] blocks = new Block[4];

          for (int i = 0; i < blocks.length; i++) {
            blocks[i] = readBlockBase((byte) currSectorIndex, (byte) i, authKeysToTry);
          }

          sectors.add(new Sector(currSectorIndex, blocks));
        }
      }

    } catch (Exception e) {
      throw new MifareConnectionException(e.getMessage() + " currSectorIndex: " + currSectorIndex);
    }
    return sectors;
  }

  /**
   * Reads sectors from startSectorIndex to endSectorIndex using authentication
   * keys
   * 
   * @param startSectorIndex
   *          start reading sectors from
   * @param endSectorIndex
   *          read sectors till
   * @param authKeysToTry
   *          the authentication keys to try
   * @return object of the vector of read sectors
   * @throws MifareConnectionException
   *           connection error has occurred
   */
  @Override
  public Vector<Sector> ReadSectors(int startSectorIndex, int endSectorIndex, MifareKey[] authKeysToTry) throws MifareConnectionException {
    // Reads every sector from startSectorIndex to endSectorIndex inclusive. A start greater than
    // the end returns an empty vector.
    Vector<Sector> sectors = new Vector<Sector>();
    int currSectorIndex;
    try {

      cardId = this.GetUid();

      if (cardId == null)
        throw new MifareConnectionException("No Mifare card present");

      Log.i(TAG, "Card Id: " + Hex.bytesToHexString(cardId));

      loadKeys(authKeysToTry);
    } catch (ConnectionException e) {

      throw new MifareConnectionException(e.getMessage());

    }
    currSectorIndex = startSectorIndex;
    try {

      for (; currSectorIndex <= endSectorIndex; currSectorIndex++) {
        if (currSectorIndex > 0x1f) {
          Block[] blocks = new Block[16];
          for (int i = 0; i < blocks.length; i++) {
            blocks[i] = readBlockBase((byte) currSectorIndex, (byte) i, authKeysToTry);
          }
          sectors.add(new Sector(currSectorIndex, blocks));
        } else {
          Block[] blocks = new Block[4];

          for (int i = 0; i < blocks.length; i++) {
            blocks[i] = readBlockBase((byte) currSectorIndex, (byte) i, authKeysToTry);
          }

          sectors.add(new Sector(currSectorIndex, blocks));
        }
      }

    } catch (Exception e) {
      throw new MifareConnectionException(e.getMessage() + " currSectorIndex: " + currSectorIndex);
    }
    return sectors;
  }

  /**
   * Write an array of sectors
   * 
   * @param sectors
   *          the sectors to write
   * @param authKeysToTry
   *          the authentication keys to be tried
   * @throws MifareConnectionException
   *           connection error has occurred
   * @throws MifareAuthenticationException
   *           authentication error has occurred
   */
  @Override
  public void WriteSectors(Sector[] sectors, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {
    // Keys are loaded once for all sectors. Any exception, including authentication failures, is
    // rethrown as a MifareConnectionException.
    try {
      cardId = GetUid();

      loadKeys(authKeysToTry);
      for (Sector sector : sectors) {

        int sectorNum = sector.getSectorNumber();
        int endBlockNum = 0x00;

        // Sectors above 0x1F have 16 blocks (0 to 15). The others have 4 (0 to 3).
        if (sectorNum > 0x1f)
          endBlockNum = 0x0F;
        else
          endBlockNum = 0x03;

        for (int blockCount = 0x00; blockCount <= endBlockNum; blockCount++) {

          // Block 0 of sector 0 (the manufacturer block) is never written
          if (sectorNum == 0x00 && blockCount == 0x00)
            continue;

          Block block = sector.getBlock(blockCount);

          // Null blocks are skipped, so a sector with only some blocks set writes only those
          // blocks.
          if (block != null) {

            Log.i(TAG, "Trying to write sector: " + sectorNum + " block: " + blockCount + " hexData: " + Hex.bytesToHexString(block.getBlockData()));

            writeBlockBase((byte) sectorNum, sector.getBlock(blockCount), authKeysToTry);
          }
        }

      }
    } catch (Exception e1) {
      throw new MifareConnectionException("Exception: " + e1.getMessage());
    }
  }

  /**
   * Reads a block using loaded keys. This method can be used after loadKeys is
   * executed. The reading is tried with every loaded key until one works, else
   * the reading is considered failed.
   * 
   * @param sectorNumber
   *          The sector number, block resides in this sector
   * @param blockNumber
   *          the block to read
   * @param loadedKeys
   *          authentication keys
   * @return read value of the block
   * @throws MifareConnectionException
   * @throws MifareAuthenticationException
   */
  private Block readBlockBase(int sectorNumber, int blockNumber, MifareKey[] loadedKeys) throws MifareConnectionException, MifareAuthenticationException {
    byte[] response;
    try {
      int bNum = 0x00;

      for (int i = 0; i < loadedKeys.length; i++) {
        // Key type 96 maps to 0x00 and any other type maps to 0x04. The same mapping is used when
        // loading, so the type byte matches the one sent for slot i.
        byte keyTypeByte = (byte) ((loadedKeys[i].getKeyType() == MifareKey.KEY_TYPE_A) ? 0x00 : 0x04);
        // Sectors 0 to 31 have 4 blocks, so the address is sector*4+block. Later sectors have 16
        // blocks starting at 0x80. For example, sector 5 block 2 gives 22, and sector 33 block 3
        // gives 0x80+0x10+3 = 0x93.
        if (sectorNumber > 0x1f) {
          bNum = 0x80;
          bNum += ((sectorNumber - 0x20) * 0x10) + blockNumber;
        } else {
          bNum = (sectorNumber * 0x04) + blockNumber;
        }
        // Keys are tried in slot order. Any response that is not a success falls through to the
        // next slot, and only a null response ends the loop early.
        response = jalleviaReader.exchangeAPDU(getReadBlockCommand(keyTypeByte, (byte) i, bNum));
        if (null == response) {
          throw new MifareConnectionException("No response or response unknown, read block failed");
        }
        /* Success: one leading byte, 16 bytes of block data, status word 90 00 */
        if ((response.length == 19) && (Hex.bytesToHexString(response).endsWith("9000"))) {

          // Drops the leading byte and the trailing status word, leaving the 16 data bytes.
          response = NfcUtils.copyOfRange(response, 1, 17);
          return new Block(blockNumber, response);
        }

      }
    } catch (NFCReaderException e) {

      throw new MifareConnectionException(e.getMessage());
    }

    // Reached when every loaded key was tried without a successful response.
    throw new MifareConnectionException("Reading BLOCK " + blockNumber + " failed! ");
  }

  /**
   * Writing a block using loaded keys. This method can be used after loadKeys
   * is executed. The key that worked last is tried first if it was used within
   * the last 400 ms, then every loaded key is tried until one works, else the
   * writing is considered failed.
   * 
   * @param sectorNumber
   *          the sector where the block resides
   * @param block
   *          the block where you want to write
   * @param loadedKeys
   *          authentication keys
   * @throws MifareConnectionException
   * @throws MifareAuthenticationException
   */
  private void writeBlockBase(int sectorNumber, Block block, MifareKey[] loadedKeys) throws MifareConnectionException, MifareAuthenticationException {
    byte[] response;
    try {

      int bNum = 0x00;
      if (sectorNumber > 0x1f) {
        bNum = 0x80;
        bNum += ((sectorNumber - 0x20) * 0x10) + block.getBlockNumber();
      } else {
        bNum = (sectorNumber * 0x04) + block.getBlockNumber();
      }

      // The last working key slot is tried first if a write succeeded within the last 400 ms and
      // that slot still exists in loadedKeys. If it fails, the loop below tries every slot,
      // including this one, again.
      if ((System.currentTimeMillis() - lastSuccessFullyWrittenTime < 400) && loadedKeys.length > lastSuccessFullyWrittenKeyIndex) {

        byte keyTypeByte = (byte) ((loadedKeys[lastSuccessFullyWrittenKeyIndex].getKeyType() == MifareKey.KEY_TYPE_A) ? 0x00 : 0x04);

        response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(keyTypeByte, (byte) lastSuccessFullyWrittenKeyIndex, bNum, block.getBlockData()));
        if (null == response) {
          throw new MifareConnectionException("No response or response unknown, write block failed");
        }
        // A write succeeds when the response ends in 00 90 00. The read path checks for 90 00 and
        // a length of 19 instead.
        if (response.length > 0 && Hex.bytesToHexString(response).endsWith("009000")) {

          lastSuccessFullyWrittenTime = System.currentTimeMillis();
          return;
        }
      }
      for (int i = 0; i < loadedKeys.length; i++) {
        byte keyTypeByte = (byte) ((loadedKeys[i].getKeyType() == MifareKey.KEY_TYPE_A) ? 0x00 : 0x04);
        response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(keyTypeByte, (byte) i, bNum, block.getBlockData()));
        if (null == response) {
          throw new MifareConnectionException("No response or response unknown, write block failed");
        }
        if (response.length > 0 && Hex.bytesToHexString(response).endsWith("009000")) {

          lastSuccessFullyWrittenTime = System.currentTimeMillis();
          lastSuccessFullyWrittenKeyIndex = i;
          return;

        }

      }
    } catch (NFCReaderException e) {

      throw new MifareConnectionException(e.getMessage());
    }
    throw new MifareConnectionException("Writing BLOCK " + block.getBlockNumber() + " failed! ");
  }

  /**
   * It loads the authentication keys into the NFC reader, each at the next key
   * location
   * 
   * @param authKeysToTry
   *          the authentication keys to be tried
   * @return if success, returns true, or else false
   * @throws MifareConnectionException
   *           connection error has occurred
   */
  private boolean loadKeys(MifareKey[] authKeysToTry) throws MifareConnectionException {

    byte[] response;
    if (authKeysToTry == null || authKeysToTry.length == 0)
      throw new MifareConnectionException("Invalid input authKeysToTry");

    try {
      int keyLocation = 0;
      for (MifareKey mifareKey : authKeysToTry) {

        byte keyTypeByte = (byte) ((mifareKey.getKeyType() == MifareKey.KEY_TYPE_A) ? 0x00 : 0x04);

        // The post-increment puts the first key in slot 0, matching the index i that readBlockBase
        // and writeBlockBase send.
        response = jalleviaReader.exchangeAPDU(getLoadKeyCommand(keyTypeByte, mifareKey.getKey(), (byte) keyLocation++));

        if (null == response) {
          throw new MifareConnectionException("Key Load failed, No response or response unknown");
        }

        // Only a response of exactly 00 90 00 counts as success. On the first failure loading
        // stops and false is returned, while earlier keys stay loaded. The callers in this class
        // do not check the return value.
        if (!(Hex.bytesToHexString(response).equals("009000"))) {
          Log.e(TAG, "Key Load failed mifareKey: " + mifareKey);
          return false;
        }
      }
    } catch (NFCReaderException e) {
      throw new MifareConnectionException(e.getMessage());
    }
    Log.i(TAG, "Auth keys are loaded");
    return true;
  }

  /**
   * the command formatted based on parameters
   * 
   * @param keyTypeByte
   *          keyA or keyB
   * @param keyToBeLoaded
   *          the object of the key to load
   * @param keyLocation
   *          the current key location, increases as we load more keys
   * @return the command byte array ready to be fed to reader send if/else loop
   */
  private byte[] getLoadKeyCommand(byte keyTypeByte, byte[] keyToBeLoaded, byte keyLocation) {
    // The command is 11 bytes: FD 2F, the type byte, the slot, 06, and then 6 key bytes that
    // overwrite the FF filler. The key must have at least 6 bytes, and only the first 6 are used.
    byte[] loadKey = new byte[] { (byte) 0xFD, (byte) 0x2F, keyTypeByte, keyLocation, (byte) 0x06, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF };
    System.arraycopy(keyToBeLoaded, 0, loadKey, 5, 0x06);
    return loadKey;
  }

  /**
   * the command formatted based on parameters
   * 
   * @param keyTypeByte
   *          keyA or keyB
   * @param keyLocations
   *          the present key location, increases as we load more keys
   * @param blockNum
   *          the block number to read
   * @return plain command byte array ready to be fed to reader send if/else
   *         loop
   */
  private byte[] getReadBlockCommand(byte keyTypeByte, byte keyLocations, int blockNum) {
    // The block number is cast to a byte. Addresses from 0x80 upward become negative byte values
    // but keep the same bit pattern.
    byte[] readCom = new byte[] { (byte) 0xFD, (byte) 0x35, keyTypeByte, keyLocations, (byte) 0x01, (byte) blockNum };
    System.out.println("getReadBlockCommand: " + Hex.bytesToHexString(readCom));
    return readCom;
  }

  /**
   * the command formatted based on parameters
   * 
   * @param keyTypeByte
   *          keyA or keyB
   * @param keyLocations
   *          number of key locations loaded till now
   * @param blockNum
   *          the block number to be written
   * @param data
   *          the data to be written
   * @return plain command byte array ready to be fed to reader send if/else
   *         loop
   */
  private byte[] getWriteBlockCommand(byte keyTypeByte, byte keyLocations, int blockNum, byte[] data) {
    // The command is 22 bytes: a 6-byte header and 16 bytes of data. Data longer than 16 bytes is
    // cut off. Shorter data leaves the remaining bytes zero, because a new Java array starts
    // zeroed.
    byte[] writeCom = new byte[22];
    writeCom[0] = (byte) 0xFD;
    writeCom[1] = (byte) 0x37;
    writeCom[2] = keyTypeByte;
    writeCom[3] = keyLocations;
    writeCom[4] = (byte) 0x11;
    writeCom[5] = (byte) blockNum;
    System.arraycopy(data, 0, writeCom, 6, (data.length > 16) ? 16 : data.length);
    return writeCom;
  }

}
