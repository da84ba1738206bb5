/*
 * Talks to a tag by sending fixed-format command arrays through exchangeAPDU and judging each
 * reply by its length or status suffix. GetTag drives the rest: it calls RID, reads lock bytes one
 * at a time through ReadByte, and, depending on the level bits, reads capability bytes and walks
 * the on-tag TLVs with readNdefSize, or fetches the whole memory with ReadAll and extracts the
 * NDEF value with analysisNdefTlv. ReadByte refreshes the inherited cardId from the ATR before
 * each read. Reads and RID retry a fixed number of times, but a null reply ends them at once.
 */
package com.jallevia.nfc.connection.internal;

import android.util.Log;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T1TConnection;
import com.jallevia.nfc.connection.exception.T1TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.handler.ATR;
import com.jallevia.nfc.reader.handler.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type1Tag;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;

public class T1TConnectionImpl extends Connection implements ITagConnection, T1TConnection {
    protected static final String TAG = "NFCTAG T1T";
    private NfcUtils nfcUtils = new NfcUtils();

    public T1TConnectionImpl(JalleviaReader jalleviaReader, ATR atr)
            throws NFCReaderException {
        super(jalleviaReader, atr);
    }

    /**
     * Returns a Type1Tag that always carries the UID and both lock bytes; each level bit is tested
     * on its own, so INFO and NDEF_DATA can be requested together or not at all. RID runs before
     * any byte read, and its failure ends the call.
     */
    @Override
    public Tag GetTag(int level) throws NFCReaderException {
        Type1Tag tag = null;
        try {
            tag = new Type1Tag();
            tag.SetConnection(this);
            tag.SetCardUid(GetUid());
            RID();

            // lock bytes are stored in block 0Eh, bytes 0 and 1
            byte lockBlock0 = ReadByte(14, 0);
            byte lockBlock1 = ReadByte(14, 1);

            Log.d(TAG, "Lock Block0: " + Hex.byteToHexString(lockBlock0));
            Log.d(TAG, "Lock Block1: " + Hex.byteToHexString(lockBlock1));

            tag.SetLock0(lockBlock0);
            tag.SetLock1(lockBlock1);


            if ((level & Tag.GET_TAG_LEVEL_INFO) == Tag.GET_TAG_LEVEL_INFO){
                //get tag size, tag type
                byte cc1 = ReadByte(1, 0);
                byte cc2 = ReadByte(1, 1);
                byte cc3 = ReadByte(1, 2);
                byte cc4 = ReadByte(1, 3);
                // The capability bytes are bytes 0-3 of block 1; readNdefSize continues right
                // after them at block 1 byte 4.
                byte  manufactureByte = ReadByte(0, 6);

                tag.SetCapabilityContainer(new CapabilityContainer(cc1, cc2, cc3, cc4));

                //get tag max ndef tag size
                int size = readNdefSize();
                tag.SetNdefSize(size);
                tag.setManufactureByte(manufactureByte);
            }

            if((level & Tag.GET_TAG_LEVEL_NDEF_DATA) == Tag.GET_TAG_LEVEL_NDEF_DATA){
                byte[] res = ReadAll();

                ByteArrayInputStream bais = new ByteArrayInputStream(res);
                byte hr0 = (byte)bais.read();
                byte hr1 = (byte)bais.read();
                byte[] uid1 = NfcUtils.getBytesFromStream(6, bais);
                byte[] uid2 = NfcUtils.getBytesFromStream(2, bais);
                // skip the 4 bytes following the UID
                NfcUtils.getBytesFromStream(4, bais);
                tag.SetHr0(hr0);
                tag.SetHr1(hr1);
                tag.SetUid1(uid1);
                tag.SetUid2(uid2);

                // The header read above is 2 + 6 + 2 + 4 = 14 bytes; for a 122-byte res the TLV
                // parser gets the remaining 108.
                byte[] tlvData = NfcUtils.getBytesFromStream(res.length - 14, bais);
                byte[] ndefData = analysisNdefTlv(tlvData);
                Log.d(TAG, "Ndef: " + Hex.bytesToHexString(ndefData));
                tag.SetNdef(ndefData);
            }

        } catch (ConnectionException e) {
            // Connection-level failures leave GetTag as NFCReaderException keeping only the
            // message.
            throw new NFCReaderException(e.getMessage());
        }

        return tag;
    }

    /**
     * The buffer stays totalSize long even when fewer bytes remain; readSize holds the count
     * actually copied, or -1 when the stream is already empty and totalSize is above zero.
     */
    private T2TConnectionImpl.Tlv getTlvFromStream(int totalSize, ByteArrayInputStream bais){
        T2TConnectionImpl.Tlv tlv = new T2TConnectionImpl.Tlv();
        byte[] buffer = new byte[totalSize];
        int readSize = bais.read(buffer, 0, buffer.length);
        tlv.setData(buffer);
        tlv.setSize(totalSize);
        tlv.setReadSize(readSize);
        return tlv;
    }

    /**
     * Walks the TLVs on the tag from block 1 byte 4 one byte per ReadByte call and returns the
     * length of the first 0x03 TLV. offset counts bytes from block 1 byte 0, so each read targets
     * block 1 + offset/8 at byte offset%8: offset 5 is block 1 byte 5, offset 8 is block 2 byte 0.
     * Each byte is wrapped in a one-byte stream so read() yields 0..255; a type with no case
     * leaves that stream empty, the loop stops and -1 is returned.
     */
    private int readNdefSize() throws T1TConnectionException {
        byte res = ReadByte(1, 4);
        int offset = 5;
        ByteArrayInputStream bais = new ByteArrayInputStream(new byte[]{res});
        int type = -1;
        int size = 0;
        while (true){
            if(bais.available() <= 0){
                break;
            }

            type = bais.read();
            switch (type){
                // These four types are handled alike: read the length byte, step offset past that
                // many value bytes, then load the next type byte. Example: 0x01 at byte 4 with
                // length 3 at byte 5 skips block 1 bytes 6 and 7 and block 2 byte 0, so the next
                // type comes from block 2 byte 1, offset 9.
                case 0x01://Lock Control TLV
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    size = bais.read();
                    Log.i(TAG, "[TLV] size: " + (size&0xff));

                    for (int i=0; i<size; i++){
                        res =ReadByte(1 + offset/8, offset++%8);
                    }
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    break;
                case 0x02://Memory Control TLV
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    size = bais.read();
                    Log.i(TAG, "[TLV] size: " + (size&0xff));

                    for (int i=0; i<size; i++){
                        res =ReadByte(1 + offset/8, offset++%8);
                    }
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    break;
                case 0xfd://Proprietary TLV
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    size = bais.read();
                    Log.i(TAG, "[TLV] size: " + (size&0xff));

                    for (int i=0; i<size; i++){
                        res =ReadByte(1 + offset/8, offset++%8);
                    }
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    break;
                case 0xfe://Terminator TLV
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    size = bais.read();
                    Log.i(TAG, "[TLV] size: " + (size&0xff));

                    for(int i=0; i<size; i++){
                        res =ReadByte(1 + offset/8, offset++%8);
                    }
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    break;
                case 0x03: //NDEF Message TLV, the length of Ndef data
                    res = ReadByte(1 + offset/8, offset++%8);
                    bais = new ByteArrayInputStream(new byte[]{res});
                    size = bais.read();
                    // A length byte of 255 selects the long form; otherwise the one-byte length, 0
                    // to 254, is returned directly.
                    if (size == 255){
                        // three-byte length format: 0xFF followed by a 2-byte length
                        byte[] intBuffer = new byte[4];
                        byte[] shortBuffer = new byte[2];
                        for(int i=0; i<2; i++){
                            shortBuffer[i] =ReadByte(1 + offset/8, offset++%8);
                        }
                        Log.i(TAG, "[TLV] size: " + Hex.bytesToHexString(shortBuffer) + "(h)");

                        // The two length bytes fill the low half of a four-byte buffer with zeros
                        // above, and NfcUtils.bytesToInt turns it into the returned size.
                        intBuffer[0] = 0;
                        intBuffer[1] = 0;
                        intBuffer[2] = shortBuffer[0];
                        intBuffer[3] = shortBuffer[1];
                        size = NfcUtils.bytesToInt(intBuffer, 0);
                        return size;
                    }else{
                        return size;
                    }
            }
        }

        return -1;
    }

    /**
     * TLV data analysis
     * @param data
     */
    private byte[] analysisNdefTlv(byte[] data){
        // Parses TLVs already in memory and returns the value of the first 0x03 TLV, taking its
        // length from a single byte; Lock and Memory Control TLVs are skipped by their length. A
        // byte matching no case is stepped over alone, and null is returned when the data ends
        // without an NDEF TLV.
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        int type = -1;
        int size = 0;
        while (true){
            if(bais.available() <= 0){
                break;
            }
            type = bais.read();

            switch (type){
                case 0x01://Lock Control TLV
                    size = bais.read();
                    NfcUtils.getBytesFromStream(size, bais);
                    break;
                case 0x02://Memory Control TLV
                    size = bais.read();
                    NfcUtils.getBytesFromStream(size, bais);
                    break;
                case 0x03: //NDEF Message TLV, the length of Ndef data
                    size = bais.read();
                    return NfcUtils.getBytesFromStream(size, bais);
            }
        }
        return null;
    }


    /**
     * Sends the RID command up to three times and returns on the first reply exactly 9 bytes long;
     * other lengths are retried, a null reply throws at once, and three misses throw. Reader and
     * connection exceptions become T1TConnectionException with the same message.
     */
    @Override
    public void RID() throws T1TConnectionException {

        try {
            for (int i = 0; i < 3; i++) {

                byte[] response = jalleviaReader.exchangeAPDU(getRIDCommand());

                if (response == null) {
                    throw new T1TConnectionException(
                            "No response or response unknown, read block failed");
                } else {
                    if (response.length == 9) {
                        return;
                    }

                }
            }
            throw new T1TConnectionException("RID failed! ");
        } catch (NFCReaderException e) {
            throw new T1TConnectionException(e.getMessage());
        } catch (ConnectionException e) {
            throw new T1TConnectionException(e.getMessage());
        }
    }

    /**
     * Tries up to three times and accepts the first reply longer than 9 bytes. copyOfRange(1,
     * length - 2) drops the first byte and the last two, so a 125-byte reply yields the 122 bytes
     * GetTag parses.
     */
    @Override
    public byte[] ReadAll() throws T1TConnectionException {
        try {
            for (int i = 0; i < 3; i++) {

                byte[] response = jalleviaReader.exchangeAPDU(getReadAllCommand());

                if (response == null) {
                    throw new T1TConnectionException(
                            "No response or response unknown, read block failed");
                } else {
                    if (response.length > 9) {
                        Log.d(TAG, "ReadAll: " + Hex.bytesToHexString(response));
                        response = NfcUtils.copyOfRange(response, 1, response.length - 2);
                        return response;
                    }

                }
            }
            throw new T1TConnectionException("Read All failed! ");
        } catch (NFCReaderException e) {
            throw new T1TConnectionException(e.getMessage());
        } catch (ConnectionException e) {
            throw new T1TConnectionException(e.getMessage());
        }
    }

    /**
     * The UID is re-extracted from the ATR into the inherited cardId before every read;
     * extractUidFromAtr throws rather than returning null, so a missing UID surfaces with its own
     * message. The read and its retries happen in readBlockBase.
     */
    @Override
    public byte ReadByte(int blockAddr, int byteOffset)
            throws T1TConnectionException {

        try {
            Log.d(TAG, "blockAddr: " + blockAddr + ", offset: " + byteOffset);

            cardId = extractUidFromAtr();

            if (cardId == null) {
                throw new T1TConnectionException("No Type 1 Tag present");
            }

            Log.i(TAG, "Card Id: " + Hex.toHexString(cardId));

            return readBlockBase(blockAddr, byteOffset);

        } catch (NFCReaderException e1) {
            throw new T1TConnectionException(e1.getMessage());
        } catch (IllegalStateException e2) {
            throw new T1TConnectionException(e2.getMessage());
        } catch (ConnectionException e) {
            throw new T1TConnectionException(e.getMessage());
        }
    }

    /**
     * Any exception from the write, unchecked ones included, is rethrown as T1TConnectionException
     * with only its message kept.
     */
    @Override
    public void WriteEraseByte(int blockAddr, int byteOffset, byte data) throws T1TConnectionException {
        try {
            writeBlockBase(blockAddr, byteOffset, data);
        }
        catch (Exception e) {
            throw new T1TConnectionException(e.getMessage());
        }

    }

    /**
     * Up to five attempts; a 5-byte reply is success and its byte at index 2 is the value, other
     * non-null lengths are retried.
     */
    private byte readBlockBase(int blockAddr, int byteOffset) throws T1TConnectionException {
        try {
            for (int i = 0; i < 5; i++) {
                byte[] response = jalleviaReader.exchangeAPDU(getReadBlockCommand(blockAddr, byteOffset));

                if (response == null) {
                    throw new T1TConnectionException("No response or response unknown, read block failed");
                }
                else {
                    if (response.length == 5) {
                        response = NfcUtils.copyOfRange(response, 2, 3);
                        return response[0];
                    }
                }
            }
            throw new T1TConnectionException("Reading BLOCK " + blockAddr + "_" + byteOffset + " failed! ");
        } catch (NFCReaderException e) {
            throw new T1TConnectionException(e.getMessage());
        } catch (IllegalStateException e) {
            throw new T1TConnectionException(e.getMessage());
        }
    }

    /**
     * Starts 1000 ms in the past, so the first write is outside the 400 ms window and goes
     * straight to the retry loop.
     */
    private long lastSuccessFullyWrittenTime = System.currentTimeMillis() - 1000;

    private void writeBlockBase(int blockAddr, int byteOffset, byte data) throws T1TConnectionException {
        try {

            // Within 400 ms of the last successful write, one extra attempt succeeds only if the
            // reply's hex ends in 009000; otherwise the five-attempt loop still runs, so up to six
            // commands can be sent for one byte.
            if ((System.currentTimeMillis() - lastSuccessFullyWrittenTime) < 400) {
                byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(blockAddr, byteOffset, data));

                if (response == null) {
                    throw new T1TConnectionException("No response or response unknown, write block failed");
                }
                else if (response.length > 0 && Hex.toHexString(response).endsWith("009000") ) {
                    lastSuccessFullyWrittenTime = System.currentTimeMillis();
                    return;
                }
            }

            // Each attempt accepts a reply whose hex ends in 9000 and records the time, opening
            // the 400 ms window for the next write; a null reply throws without further attempts.
            for (int i = 0; i < 5; i++) {

                byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(blockAddr, byteOffset, data));

                if (response == null) {
                    throw new T1TConnectionException("No response or response unknown, write block failed");
                } else {
                    if (response.length > 0 && Hex.toHexString(response).endsWith("9000") ) {
                        lastSuccessFullyWrittenTime = System.currentTimeMillis();
                        return;//should be return code "9000" only
                    }
                }
            }
            throw new T1TConnectionException("Reading BLOCK " + blockAddr + "_" + byteOffset + " failed! ");
        } catch (NFCReaderException e) {
            throw new T1TConnectionException(e.getMessage());
        }
    }

    /**
     * Uses the ATR range from index length - 5 to length - 1 as the card id; a 20-byte ATR gives
     * the range 15 to 19. An ATR of 5 bytes or fewer, or any exception while reading it, clears
     * cardId, and the resulting exception is caught below and rethrown with the cardId prefix.
     */
    private byte[] extractUidFromAtr() throws NFCReaderException {
        try {
            byte[] ret = atr.getBytes();
            Log.d(TAG, "ret: " + Hex.toHexString(ret));

            if (ret.length > 5) {
                cardId = NfcUtils.copyOfRange(ret, ret.length - 5,
                        ret.length - 1);
                return cardId;
            } else {
                cardId = null;
                throw new NFCReaderException("response failed.");
            }
        } catch (Exception e) {
            cardId = null;
            throw new NFCReaderException(
                    "Unable to retrieve cardId. " + e.getMessage());
        }
    }

    /**
     * All builders share the same four-byte prefix; the fifth byte matches the number of bytes
     * after it (2 here, 4 for a byte read, 5 for a write), and the byte after 0x10 differs per
     * command: 00 RID, 01 read all, 02 read byte, 03 write.
     */
    private byte[] getRIDCommand() {
        byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x9E, (byte) 0xFE,
                (byte) 0xFE, (byte) 0x02, (byte) 0x10, (byte) 0x00 };

        Log.d(TAG, "getReadBlockCommand: " + Hex.toHexString(readCom));

        return readCom;
    }

    private byte[] getReadAllCommand() {
        byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x9E, (byte) 0xFE,
                (byte) 0xFE, (byte) 0x02, (byte) 0x10, (byte) 0x01 };

        Log.d(TAG, "getReadBlockCommand: " + Hex.toHexString(readCom));

        return readCom;
    }
    /**
     * blockAddr and byteOffset are cast to byte, so only their low 8 bits are sent; block 14 byte
     * 1 becomes 0E 01.
     */
    private byte[] getReadBlockCommand(int blockAddr, int byteOffset) {
        byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x9E, (byte) 0xFE,
                (byte) 0xFE, (byte) 0x04, (byte) 0x10, (byte) 0x02,
                (byte) blockAddr, (byte) byteOffset };

        Log.d(TAG, "getReadBlockCommand: " + Hex.toHexString(readCom));

        return readCom;
    }

    /**
     * Same layout as the read-byte command with the data byte appended, and unlike the other
     * builders it is not logged.
     */
    private byte[] getWriteBlockCommand(int blockAddr, int byteOffset, byte data) {
        byte[] writeCom = new byte[] { (byte) 0xFE, (byte) 0x9E, (byte) 0xFE,
                (byte) 0xFE, (byte) 0x05, (byte) 0x10, (byte) 0x03,
                (byte) blockAddr, (byte) byteOffset, data};

        return writeCom;
    }
}
