/*
 * Reads and writes Type 2 NFC tags through a JalleviaReader by exchanging raw command arrays, and
 * builds a Type2Tag from the ATR, page 0 to 3 and the TLV area that starts at page 4. GetTag is
 * the main entry point: it sets the tag type from the ATR historical bytes, reads the capability
 * container, then walks the TLVs with readNdefSize and, if the level asks for it, ReadNdef. Every
 * low-level exchange retries up to five times and turns reader failures into
 * T2TConnectionException. Pages above 0xFF need a sector-select exchange first, and the code
 * returns to sector 0 afterwards because later low-page reads rely on it.
 */
package com.jallevia.nfc.connection.internal;

import android.util.Log;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T2TConnection;
import com.jallevia.nfc.connection.exception.T2TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.handler.ATR;
import com.jallevia.nfc.reader.handler.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type2Tag;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;
import java.util.List;

public class T2TConnectionImpl extends Connection implements ITagConnection, T2TConnection{
    protected static final String TAG = "NFCTAG T2T";

    private NfcUtils nfcUtils = new NfcUtils();
    /**
     * Fixed five-byte command array, set in the constructor.
     */
    private byte[] getUID;
    /**
     * Set to the current time after each accepted write. The constructor starts it one second in
     * the past.
     */
    private long lastSuccessFullyWrittenTime;


    public T2TConnectionImpl(JalleviaReader jalleviaReader, ATR atr) throws NFCReaderException {
        super(jalleviaReader, atr);

        getUID = new byte[] {(byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
        lastSuccessFullyWrittenTime = System.currentTimeMillis() - 1000;
    }

    @Override
    public Tag GetTag(int level) throws NFCReaderException {
        Type2Tag tag = new Type2Tag();
        byte[] block0 = null;
        byte[] block1 = null;
        byte[] block2 = null;
        byte[] block3 = null;
        byte[] resData = null;
        byte[] uid =null;
        byte[] historicalBytes = null;

        try
        {
            // The tag keeps a reference to this connection, so it can issue further reads and
            // writes after it is returned.
            tag.SetConnection(this);
            ATR atr = GetATR();
            historicalBytes = atr.getHistoricalBytes();

            uid = GetUid();
            tag.SetCardUid(uid);
            Log.d(TAG, "UID: " + Hex.bytesToHexString(uid));

            //HistoricalBytes are proprietary
            if (historicalBytes[1] == (byte) 0x37) {
                tag.SetType(Type2Tag.KOVIO_2Kb);
            }
            else if (historicalBytes[1] == (byte) 0x04) {
                try {
                    //a failing read of block 0x10 decides the type
                    resData = READ(0x10);
                    tag.SetType(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT_C);
                } catch (T2TConnectionException e) {
                    tag.SetType(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT);
                }
            }
            else if (historicalBytes[1] == (byte) 0x05) {

                if (historicalBytes[2] == (byte) 0x20) {
                    tag.SetType(Type2Tag.INFINEON_TYPE_SLE_66R32P);
                } else if (historicalBytes[2] == (byte) 0x34) {
                    tag.SetType(Type2Tag.INFINEON_TYPE_SLE_66R01P);
                } else {
                    tag.SetType(Type2Tag.INFINEON_TYPE);
                }
            } else {
                tag.SetType(0);
            }

            //read capability containter
            resData = READ(0x00);

            //getUid and cc
            CapabilityContainer cc = null;
            int ndefSize = 0;


            ByteArrayInputStream bais = new ByteArrayInputStream(resData);

            block0 = NfcUtils.getBytesFromStream(4, bais);
            block1 = NfcUtils.getBytesFromStream(4, bais);
            block2 = NfcUtils.getBytesFromStream(4, bais);
            block3 = NfcUtils.getBytesFromStream(4, bais);
            Log.d(TAG, "[TYPE 2] CC: " + Hex.bytesToHexString(block3));
            cc = new CapabilityContainer(block3[0], block3[1], block3[2], block3[3]);

            // The size is read on every call, whatever the level, so the TLV area is walked once
            // even when only info is requested.
            ndefSize  = readNdefSize();

            if (Tag.GET_TAG_LEVEL_INFO == (level & Tag.GET_TAG_LEVEL_INFO)) {
                tag.SetCapabilityContainer(cc);
                tag.SetUid1(block0);
                tag.SetUid2(block1);
                tag.SetUid3(block2);
                tag.SetNdefSize(ndefSize);
            }

            // The format check comes first, so an unformatted tag returns without its magic number
            // being checked.
            if (cc.isNoFormatted()) {
                Log.d(TAG,"no Formatted");
                tag.SetNdef(null);
                return tag;
            }

            if (!cc.isValidNdefMagicNumber()) {
                Log.d(TAG,"no Ndef");
                tag.SetNdef(null);
                return tag;
            }

            //read ndef
            if (Tag.GET_TAG_LEVEL_NDEF_DATA == (level & Tag.GET_TAG_LEVEL_NDEF_DATA)) {
                byte[] ndef = null;

                ndef = ReadNdef();
                if (ndef != null) {
                    Log.d(TAG,"[TYPE 2] ndef: " + Hex.bytesToHexString(ndef));
                    tag.SetNdef(ndef);
                } else {
                    tag.SetNdef(null);
                    // Sets the card UID again on the null-NDEF path; the tag already holds the
                    // same value from the start of the method.
                    tag.SetCardUid(uid);
                }
            }

        } catch (ConnectionException e) {
            throw new NFCReaderException(e.getMessage());
        }

        return tag;
    }

    //region WRITE
    @Override
    public void WRITE(byte[] blockData, int blocknum) throws T2TConnectionException{
        try {
            byte[] response;
            boolean selectSector = false;
            boolean writeBlockSuccess = false;
            int pageNumber = blocknum;

            //Select correct sector
            for (int retry = 0; retry < 5; retry++) {
                response = null;
                if ((blocknum <= 0xFF)) {
                    response = jalleviaReader.exchangeAPDU(generateSectorSelect(0));    // address 0x000 - 0x0FF
                } else if ((blocknum > 0xFF) && (blocknum <= 0x1FE)) { // address 0x100 - 0x1FE
                    pageNumber = blocknum - 256;    // always write same pages from page 0x00 up to 0xFF
                    response = jalleviaReader.exchangeAPDU(generateSectorSelect(1));
                }

                if ( response == null) {
                    throw new T2TConnectionException("No response or response unknown, select sector failed");
                }

                // The select counts as done only when the hex form of the reply ends with the
                // expected suffix.
                if ((response.length > 0) && Hex.toHexString(response).endsWith("009000")) {
                    selectSector = true;
                    break;
                }
                else {
                    selectSector = false;
                }
            }

            //Write block
            if (selectSector) {
                // The write is sent with the page number after remapping, so it fits the single
                // byte in the command.
                for (int retry = 0; retry < 5; retry++) {
                    response = jalleviaReader.exchangeAPDU(generateWriteBlockCommand(blockData, pageNumber));

                    if (response == null) {
                        throw new T2TConnectionException("No response or response unknown, write block failed");
                    }

                    // Write replies are checked against a longer suffix than select replies. Only
                    // a matching reply updates the last-write time.
                    if ((response.length > 0) && Hex.toHexString(response).endsWith("000A9000")) {
                        lastSuccessFullyWrittenTime = System.currentTimeMillis();
                        writeBlockSuccess = true;
                        break;
                    } else {
                        writeBlockSuccess = false;
                    }
                }
            }
            else{
                throw new T2TConnectionException("Writing BLOCK " + pageNumber + " failed! ");
            }


            if (writeBlockSuccess == false) {
                throw new T2TConnectionException("Writing BLOCK " + pageNumber + " failed! ");
            }
            // Reads of low pages that follow expect sector 0.
            if (pageNumber != blocknum) {
                selectSector(0);
            }

        }
        catch (NFCReaderException e) {
            throw new T2TConnectionException(e.getMessage());
        }
        catch (ConnectionException e) {
            throw new T2TConnectionException(e.getMessage());
        }
    }
    //endregion

    //region READ
    @Override
    public byte[] READ(int blockNumber) throws T2TConnectionException{
        byte[] resData = null;

        try {
            cardId = extractUidFromAtr();
            if (cardId == null) {
                throw new T2TConnectionException("No card present");
            }

            Log.i(TAG, "Card Id: " + Hex.toHexString(cardId));

            resData = readBlockT2T(blockNumber);
        } catch (NFCReaderException e) {
            throw new T2TConnectionException(e.getMessage());
        }

        return resData;
    }

    /**
     * Walks the TLV area from page 4 and returns the value of the first NDEF TLV. It returns null
     * when a Terminator TLV is reached or the data runs out first. Lock Control, Memory Control
     * and Proprietary TLVs are read in full and skipped. A tag byte not listed in the switch
     * matches no case, so the next byte is read as a tag.
     */
    public byte[] ReadNdef() throws T2TConnectionException{
        // startBlock always holds the first page of the 16-byte group the current stream came
        // from. Continuation reads begin at the next group.
        int startBlock = 4;
        byte[] resData = readBlockT2T(startBlock);
        byte[] res = null;
        Tlv tlv = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(resData);

        int tlvTag = -1;
        int size = 0;
        int remainSize = 0;
        while (bais.available() > 0) {
            // At the end of the data read() returns -1. Used as a length, getTlvFromStream clamps
            // it to 0.
            tlvTag = bais.read();
            Log.i(TAG, "[TLV] tag: " + (tlvTag & 0xff));
            switch (tlvTag) {
                case 0x00: { //Null TLV (padding bytes)

                }
                break;
                case 0x01: {
                    //Lock Control TLV
                    size = bais.read();
                    Log.i(TAG, "[TLV] size: " + (size & 0xff));

                    // Reads what the current 16-byte stream still holds of this TLV's value.
                    // Example: size 20 with 11 bytes left in the stream gives readSize 11 and
                    // remainSize 9.
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    Log.i(TAG, "[TLV] remainSize: " + (remainSize & 0xff));
                    if (remainSize > 0) {
                        startBlock += 4;
                        // Following the example, 9 remaining bytes read one group of 16 from the
                        // next page group. The first 9 bytes finish the value, and the other 7
                        // stay in the stream for the next TLV.
                        res = readT2TBlock(startBlock, remainSize);
                        // A single continuation group adds 16/4 - 4 = 0, so startBlock stays at
                        // the group just read. Each further group moves it on by 4 pages.
                        startBlock += res.length / 4 - 4;
                        // The new stream holds the rest of this TLV's value and the rest of its last
                        // page group, where the next TLV starts; startBlock is now that group.
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }

                }
                break;
                case 0x02: {
                    //Memory Control TLV
                    size = bais.read();
                    Log.i(TAG, "[TLV] size: " + (size & 0xff));

                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    Log.i(TAG, "[TLV] remainSize: " + (remainSize & 0xff));

                    if (remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        startBlock += res.length / 4 - 4;
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                }
                break;
                case 0x03: {
                    // NDEF TLV
                    size = bais.read();
                    // A first length byte of 0xFF means the length is in the next two bytes. They
                    // fill the low half of a four-byte array, which is then converted to an int.
                    if (size == 0xFF) {
                        //Need more bytes to read size
                        byte[] sizeFourByte = new byte[4];
                        byte[] sizeTwoByte = NfcUtils.getBytesFromStream(2, bais);
                        Log.i(TAG, "[TLV] size: " + Hex.bytesToHexString(sizeTwoByte) + "(h)");

                        sizeFourByte[0] = 0x00;
                        sizeFourByte[1] = 0x00;
                        sizeFourByte[2] = sizeTwoByte[0];
                        sizeFourByte[3] = sizeTwoByte[1];
                        size = NfcUtils.bytesToInt(sizeFourByte, 0);
                    }
                    Log.i(TAG, "[TLV] size: " + (size & 0xffffffff));

                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    Log.i(TAG, "[TLV] remainSize: " + (remainSize & 0xff));

                    if (remainSize > 0) {
                        // startBlock is not advanced after this read because the method returns
                        // right after the value is complete.
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }

                    Log.i(TAG, "[TLV] Data: " + Hex.bytesToHexString(tlv.getData()));
                    // The returned array has the full declared size. Its bytes are filled from the
                    // first stream and, if needed, the continuation read.
                    return tlv.getData();
                }

                case 0xFD: {
                    //Proprietary TLV
                    size = bais.read();
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();

                    if (remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        startBlock += res.length / 4 - 4;
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                }
                break;

                case 0xFE: {
                    //Terminator TLV
                    size = bais.read();
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();

                    if (remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Walks the TLVs exactly like ReadNdef, but returns the NDEF TLV's declared length and does
     * not read its value. It returns 0 when a Terminator comes first or the data runs out.
     */
    private int readNdefSize() throws T2TConnectionException{
        int startBlock = 4;
        byte[] resData = readBlockT2T(startBlock);
        byte[] res = null;
        Tlv tlv = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(resData);

        int tlvTag = -1;
        int size = 0;
        int remainSize = 0;
        while (bais.available() > 0) {
            tlvTag = bais.read();
            Log.i(TAG, "[TLV] tag: " + (tlvTag & 0xff));
            switch (tlvTag) {
                case 0x00: { //Null TLV (padding bytes)

                }
                break;
                case 0x01: {
                    //Lock Control TLV
                    size = bais.read();
                    Log.i(TAG, "[TLV] size: " + (size & 0xff));

                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    Log.i(TAG, "[TLV] remainSize: " + (remainSize & 0xff));
                    if (remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        startBlock += res.length / 4 - 4;
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }

                }
                break;
                case 0x02: {
                    //Memory Control TLV
                    size = bais.read();
                    Log.i(TAG, "[TLV] size: " + (size & 0xff));

                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    Log.i(TAG, "[TLV] remainSize: " + (remainSize & 0xff));

                    if (remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        startBlock += res.length / 4 - 4;
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                }
                break;
                case 0x03: {
                    // NDEF TLV
                    size = bais.read();
                    if (size == 0xFF) {
                        //Need more bytes to read size
                        byte[] sizeFourByte = new byte[4];
                        byte[] sizeTwoByte = NfcUtils.getBytesFromStream(2, bais);
                        Log.i(TAG, "[TLV] size: " + Hex.bytesToHexString(sizeTwoByte) + "(h)");

                        sizeFourByte[0] = 0x00;
                        sizeFourByte[1] = 0x00;
                        sizeFourByte[2] = sizeTwoByte[0];
                        sizeFourByte[3] = sizeTwoByte[1];
                        size = NfcUtils.bytesToInt(sizeFourByte, 0);
                    }
                    Log.i(TAG, "[TLV] size: " + (size & 0xffffffff));
                    // The length is returned as decoded. A one-byte length of 0xFF is not returned
                    // here, because it switches to the two-byte form.
                    return size;
                }

                case 0xFD: {
                    //Proprietary TLV
                    size = bais.read();
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();

                    if (remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        startBlock += res.length / 4 - 4;
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                }
                break;

                case 0xFE: {
                    //Terminator TLV
                    size = bais.read();
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();

                    if (remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                }
                return 0;
            }
        }
        return 0;
    }
    //endregion

    //region BLOCK READ WRITE
    private byte[] readBlockBase(int blockNumber) throws T2TConnectionException{
        byte[] response = null;
        try {
            for (int retry = 0; retry < 5; retry++) {
                byte keyTypeByte = 0;
                byte keyLocations = (byte) 0xFF;

                response = jalleviaReader.exchangeAPDU(getReadBlockCommand(keyTypeByte, keyLocations, blockNumber));

                if (response == null) {
                    throw new T2TConnectionException("No response or response unknown, read block failed");
                }

                if ((response.length == 19) && Hex.toHexString(response).endsWith("9000")) {
                    response = NfcUtils.copyOfRange(response, 1, 5);
                    return response;
                }
            }
        }
        catch (NFCReaderException e) {
            throw new T2TConnectionException(e.getMessage());
        }

        throw new T2TConnectionException("Reading BLOCK " + blockNumber + " failed! ");
    }

    /**
     * Writes with the 16-byte command form. With a one-element list it sends element 0 to page
     * blocknum. With a longer list it sends the element at index blocknum to page blocknum + 4,
     * and the exception message reports that same page number.
     */
    private void writeBlockBase(List<byte[]> block, int blocknum) throws T2TConnectionException{
        byte[] response = null;
        try {
            for (int retry = 0; retry < 5; retry++) {
                byte keyTypeByte = 0;

                response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(keyTypeByte, (byte) 0xFF, block.size() == 1 ? blocknum : blocknum + 4, block.size() == 1 ? block.get(0) : block.get(blocknum)));

                if (response == null) {
                    throw new T2TConnectionException("No response or response unknown, write block failed");
                }

                // A matching reply returns at once. Five replies that do not match fall through to
                // the exception below.
                if ((response.length > 0) && Hex.toHexString(response).endsWith("009000")) {
                    lastSuccessFullyWrittenTime = System.currentTimeMillis();
                    return;
                }
            }
        } catch (NFCReaderException e) {
            throw new T2TConnectionException(e.getMessage());
        }

        throw new T2TConnectionException("Writing BLOCK " + (block.size() == 1 ? blocknum : blocknum + 4) + " failed! ");
    }


    /**
     * Takes the card ID from the end of the ATR: the range from length - 8 to length - 1, so the
     * last byte is left out. For a 20-byte ATR that is bytes 12 to 18. An ATR of five bytes or
     * fewer, or any failure while copying, clears cardId and throws NFCReaderException.
     */
    private byte[] extractUidFromAtr() throws NFCReaderException {
        byte[] ret;

        try {
            ret = atr.getBytes();
            System.out.println("ret: " + Hex.toHexString(ret));
            if (ret.length <= 5) {
                cardId = null;
                throw new NFCReaderException("response failed.");
            }

            ret = NfcUtils.copyOfRange(ret, (ret.length - 8), (ret.length - 1));

            cardId = ret;
            return ret;
        } catch (Exception e) {
            // The catch also gets the "response failed." exception thrown above, so the caller
            // sees it with the "Unable to retrieve cardId." prefix.
            cardId = null;
            throw new NFCReaderException("Unable to retrieve cardId. " + e.getMessage());
        }

    }

    /**
     * Builds the six-byte read command. The block number is cast to a byte, so only its low eight
     * bits are sent. For example 0x105 becomes 0x05, which is why high pages need sector 1
     * selected first.
     */
    private byte[] getReadBlockCommand(byte keyTypeByte, byte keyLocations, int blockNum) {
        byte[] readCom = {(byte) 0xFD, (byte) 0x35, keyTypeByte, keyLocations, (byte) 01, (byte) blockNum};
        System.out.println("getReadBlockCommand: " + Hex.toHexString(readCom));
        return readCom;
    }

    /**
     * Builds the 22-byte write command with the 16-byte data field. Up to 16 bytes of fourBlock
     * are copied. Shorter input leaves the rest zero, and bytes past 16 are dropped.
     */
    private byte[] getWriteBlockCommand(byte keyTypeByte, byte keyLocations, byte[] fourBlock, int blockNum) {
        byte[] writeCom = new byte[6 + 16];
        writeCom[0] = (byte) 0xFD;
        writeCom[1] = (byte) 0x37;
        writeCom[2] = keyTypeByte;
        writeCom[3] = keyLocations;
        writeCom[4] = (byte) 17;
        writeCom[5] = (byte) blockNum;

        // append FOUR blocks to command
        System.arraycopy(fourBlock, 0, writeCom, 6, fourBlock.length > 16 ? 16 : fourBlock.length);

        return writeCom;
    }

    /**
     * Builds the eight-byte select command. Only the low byte of sectorNumber goes into the last
     * position, and callers pass 0 or 1.
     */
    private byte[] generateSectorSelect(int sectorNumber) {
        // select command: 0xFE 0x9E 0xFE 0xFE 0x03 0x20 0x02 <SectorNumber>
        byte[] writeCom = new byte[8];

        //command
        writeCom[0] = (byte) 0xFE;
        writeCom[1] = (byte) 0x9E;
        writeCom[2] = (byte) 0xFE;
        writeCom[3] = (byte) 0xFE;

        //data len
        writeCom[4] = (byte)0x03;

        //ISO 14443 command
        writeCom[5] = (byte)0x20;

        writeCom[6] = (byte)0x02;
        writeCom[7] = (byte) sectorNumber; // 0 or 1

        return writeCom;
    }

    /**
     * Builds the 12-byte single-page write. Only the low byte of blockNum is sent, and up to four
     * bytes of blockData are copied. A shorter array leaves the rest of the page zero.
     */
    private byte[] generateWriteBlockCommand(byte[] blockData, int blockNum) {
        // write block: 0xFE 0x9E 0xFE 0xFE 0x07 0x20 0x01 <Block Address> D0-D3

        byte[] writeCom = new byte[12];

        //command
        writeCom[0] = (byte) 0xFE;
        writeCom[1] = (byte) 0x9E;
        writeCom[2] = (byte) 0xFE;
        writeCom[3] = (byte) 0xFE;

        //data len
        writeCom[4] = (byte)0x07;

        //ISO 14443 command
        writeCom[5] = (byte)0x20;

        writeCom[6] = (byte)0x01;
        writeCom[7] = (byte) blockNum;

        // append blocks to command
        System.arraycopy(blockData, 0, writeCom, 8, blockData.length > 4? 4 : blockData.length);

        return writeCom;
    }

    /**
     * Same layout as the other 22-byte write builder, with the block number and data arguments in
     * the opposite order.
     */
    private byte[] getWriteBlockCommand(byte keyTypeByte, byte keyLocations, int blockNum, byte[] data) {
        byte[] writeCom = new byte[6 + 16];
        writeCom[0] = (byte) 0xFD;
        writeCom[1] = (byte) 0x37;
        writeCom[2] = keyTypeByte;
        writeCom[3] = keyLocations;
        writeCom[4] = (byte) 17;
        writeCom[5] = (byte) blockNum;

        // append FOUR blocks to command
        System.arraycopy(data, 0, writeCom, 6, data.length > 16 ? 16 : data.length);

        return writeCom;
    }
    //endregion

    public static class Tlv {
        private byte[] data;
        private int size;
        private int readSize;

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getReadSize() {
            return readSize;
        }

        public void setReadSize(int readSize) {
            this.readSize = readSize;
        }

        public int getRemainSize() {
            return this.size - this.readSize;
        }
    }
    //read tlv
    private Tlv getTlvFromStream(int length, ByteArrayInputStream bais) {
        Tlv tlv = new Tlv();

        int tlvLength = Math.max(length, 0);
        byte[] bytes = new byte[tlvLength];
        int size = bais.read(bytes, 0, bytes.length);
        if (size < 0) {
            size = 0;
        }

        tlv.setData(bytes);
        tlv.setSize(tlvLength);
        tlv.setReadSize(size);

        return tlv;
    }

    /**
     * Continues a partly read TLV. It copies up to length bytes from the stream into data,
     * starting at readSize, and never writes past the end of data. In the earlier example, offset
     * 11 and length 9 give count 9, which fills bytes 11 to 19 of the 20-byte value.
     */
    private Tlv getTlvFromStream(Tlv tlv, int length, ByteArrayInputStream bais) {

        byte[] data = tlv.getData();
        int offset = Math.max(tlv.getReadSize(), 0);
        int count = Math.max(0, Math.min(length, data.length - offset));

        byte[] bytes = new byte[count];
        // If the stream has fewer than count bytes, the missing part is copied as zeros from the
        // new array.
        bais.read(bytes, 0, bytes.length);

        System.arraycopy(bytes, 0, data, offset, count);

        tlv.setData(data);
        // readSize moves by count, so a later call would carry on from the new offset.
        tlv.setReadSize(offset + count);

        return tlv;
    }

    /**
     * Reads the 16 bytes of four consecutive pages starting at blockNumber. It accepts any 19-byte
     * reply, drops the first byte and the last two, and returns the 16 in between. Other reply
     * lengths are tried again, up to five tries, and then it throws. Reader errors and
     * IllegalStateException are rethrown as T2TConnectionException.
     */
    private byte[] readBlockT2T(int blockNumber) throws T2TConnectionException{
        byte[] response = null;
        try {
            for (int retry = 0; retry < 5; retry++) {
                byte keyTypeByte = 0;
                byte keyLocations = (byte) 0xFF;

                response = jalleviaReader.exchangeAPDU( getReadBlockCommand(keyTypeByte, keyLocations, blockNumber));


                if (response == null) {
                    throw new T2TConnectionException("No response or response unknown, read block failed");
                }

                if ( (response.length == 19)) {
                    response = NfcUtils.copyOfRange(response, 1, response.length-2);
                    return response;
                }
            }
        } catch (NFCReaderException e) {
            throw new T2TConnectionException(e.getMessage());
        } catch (IllegalStateException e) {
            throw new T2TConnectionException(e.getMessage());
        }

        throw new T2TConnectionException("Reading BLOCK " + blockNumber + " failed! ");
    }

    //read more than one block
    private byte[] readT2TBlock(int startBlock, int bytes) throws T2TConnectionException {

        // Reads whole four-page groups from startBlock until at least the given number of bytes is
        // covered.
        Log.i(TAG, "start block: " + startBlock + ", ndef Size: " + bytes + " bytes");
        byte[] responseAll = new byte[(bytes + 15) / 16 * 16];
        byte[] response = null;

            // Each readBlockT2T call yields 16 bytes (four pages), so the count rounds up and whole
            // groups are returned. For example, 30 bytes gives count 2 and 32 bytes. A size of 0
            // makes no reads and returns an empty array.
            int count = bytes / 16;
            int remain = bytes % 16;
            if (remain > 0) {
                count += 1;
            }

            for (int i = 0; i < count; i ++) {
                int blockNo = startBlock + (i*4);
                // Each group in the high range selects sector 1 before its read, and the read
                // command then carries only the low byte of the page number.
                if ((blockNo > 0xFF) && (blockNo <= 0x1FE)) {
                    selectSector(blockNo);
                }

                response = readBlockT2T(blockNo);

                System.arraycopy(response, 0, responseAll, i * 16, 16);
            }
            // Reads of low pages that follow expect sector 0.
            if (startBlock + (count - 1) * 4 > 0xFF) {
                selectSector(0);
            }

        return responseAll;
    }

    /**
     * Selects the sector that holds blockNumber: sector 0 up to 0xFF, sector 1 from 0x100 to
     * 0x1FE. A null reply throws at once, and five replies without the success suffix throw as
     * well. A reader error is rethrown with a fixed message and its own text is dropped.
     */
    private void selectSector(int blockNumber) throws T2TConnectionException{
        byte[] response = null;
        try {
            for (int retry = 0; retry < 5; retry++) {
                response = null;
                if ((blockNumber <= 0xFF)) {
                    response = jalleviaReader.exchangeAPDU(generateSectorSelect(0));    // address 0x000 - 0x0FF
                } else if ((blockNumber > 0xFF) && (blockNumber <= 0x1FE)) { // address 0x100 - 0x1FE
                    response = jalleviaReader.exchangeAPDU(generateSectorSelect(1));
                } else {
                    // Pages above 0x1FE are returned here without sending a select.
                    return; //do nothing
                }

                if ( response == null) {
                    throw new T2TConnectionException("No response or response unknown, select sector failed");
                }

                if ((response.length > 0) && Hex.toHexString(response).endsWith("009000")) {
                    return;
                }
            }
            throw new T2TConnectionException("Select sector failed");
        } catch (NFCReaderException e) {
            throw new T2TConnectionException("No response or response unknown, select sector failed");

        }
    }
}
