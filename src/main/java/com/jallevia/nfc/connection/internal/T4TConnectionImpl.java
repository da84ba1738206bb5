/*
 * Reads and provisions an NFC Forum Type 4 tag through a JalleviaReader using two kinds of
 * command. One kind is ISO-style APDUs (select, read binary, update binary) whose answers end in
 * status 9000. The other kind starts with a fixed four-byte prefix and a length byte, and its
 * answers put two extra bytes before the trailing 9000. GetTag is the read path: UID, application
 * select, capability container (CC) parse, then the NDEF length and optionally its content,
 * chunked by the CC's read limit. The ISO read and write helpers act on whichever file the last
 * select chose, so a select must come first. selectFileISO and GET_FILE_SETTINGS are patched in
 * place, so each call leaves its file id behind in the shared array.
 */
package com.jallevia.nfc.connection.internal;

import android.util.Log;

import com.jallevia.crypto.TDESManager;
import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T4TConnection;
import com.jallevia.nfc.connection.exception.T4TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.handler.ATR;
import com.jallevia.nfc.reader.handler.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type4Tag;
import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;
import com.jallevia.nfc.tag.utils.DesfireVersion;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.nfc.tag.utils.Type4Util;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.security.SecureRandom;
import java.util.Arrays;

public class T4TConnectionImpl extends Connection implements ITagConnection, T4TConnection {

    protected static final String TAG = "NFCTAG T1T";

    /**
     * Prefixed command template. Byte 6 holds the file number and is overwritten by GetFileSetting
     * on every call. Every prefixed template here has byte 4 equal to the count of bytes that
     * follow it; here that is 2.
     */
    private byte[] GET_FILE_SETTINGS = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE, 0x02,
            (byte) 0xf5,
            (byte) 0x02
    };
    private byte[] formatPicc = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE, 0x01,
            (byte) 0xFC
    };
    /**
     * First step of authenticate. Its answer must be exactly 12 bytes: two leading bytes, eight
     * encrypted bytes and a two-byte trailer.
     */
    private byte[] authenticate1 = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE, 0x02,
            (byte) 0x0A,
            0x00
    };
    /**
     * Only the six-byte header is used. Byte 4 is 0x11 = 17, which counts the command byte plus
     * the 16 encrypted bytes that authenticate appends.
     */
    private byte[] authenticate2 = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE, 0x11,
            (byte) 0xAF,
    };
    /**
     * Prefixed select used by SelectApplicationByDesfire, GetFileSetting, formatCC and formatNdef.
     * Its expected answers are compared as 8-digit hex strings such as 00009000 or 00A09000.
     */
    private byte[] selectApplication = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE, 0x04,
            (byte) 0x5A,
            (byte) 0x01, 0, 0
    };

    private byte[] readCCFile = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE, 0x08,
            (byte) 0xBD,
            (byte) 0x01, 0, 0, 0, 0x0f, 0, 0
    };
    private byte[] AF = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE, 0x01,
            (byte) 0xAF,
    };

    /**
     * ISO select by name. The seven name bytes are the same seven bytes that end
     * createApplication, so it finds the application that template creates.
     */
    private byte[] selectApplicationISO = new byte[]{
            0,
            (byte) 0xA4,
            04,
            00,
            0x07,
            (byte) 0xD2,
            0x76,
            0,
            0, (byte) 0x85,
            0x01,
            0x01,
            00
    };
    /**
     * ISO select of the CC file. The two id bytes appear in reverse order as the ISO file id in
     * createCCFile.
     */
    private byte[] selectCCFileISO = new byte[]{
            0,
            (byte) 0xA4,
            00,
            12,
            02,
            (byte) 0xE1,
            03
    };
    /**
     * Bytes 5 and 6 are the file id. SelectFile, readNdefSize, ReadNdefFile and WriteNdefFile
     * overwrite them before each send, so the array always holds the last id used.
     */
    private byte[] selectFileISO = new byte[]{
            0,
            (byte) 0xA4,
            00,
            12,
            02,
            00,
            00
    };
    private byte[] updateFileISO = new byte[]{
            0,
            (byte) 0xd6,
            00,
            12,
            02,
            00,
            00
    };

    /**
     * Byte 4 (0x0F = 15) counts the 15 bytes after it, from the command byte through the last name
     * byte.
     */
    private byte[] createApplication = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE,
            0x0F,// Length of data
            (byte) 0xCA, 0x01, 0x00, 0x00,// AppId
            0x0F,// AppSetting1
            0x21,// AppSetting2
            (byte) 0xE1,
            0x10,// ISO file id
            (byte) 0xD2,
            0x76,
            0,
            0, (byte) 0x85,
            0x01,
            0x01
    };
    /**
     * The CC file is created as file number 1. formatCC sends this after making sure the
     * application is selected.
     */
    private byte[] createCCFile = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE,
            0x0A,// Length of data
            (byte) 0xCD,
            0x01,// FileId
            0x03,
            (byte) 0xE1,// ISO file id
            0x00,
            (byte) 0xEE, (byte) 0xEE,
            0x0F,
            0x00,
            0x00,
    };
    private byte[] deleteNDEFFile = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE, 0x02,
            (byte) 0xDF,
            (byte) 0x02
    };

    /**
     * Same layout as createCCFile but for file number 2. Its ISO id bytes reversed (E1 04) are the
     * id that formatCC writes into the CC.
     */
    private byte[] createNDEFFile = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE,
            0x0A,// Length of data
            (byte) 0xCD,
            0x02,// FileId
            0x04,
            (byte) 0xE1,// ISO file id
            0x00,
            (byte) 0xEE, (byte) 0xEE,
            0x00,
            0x08,
            0x00,
    };

    /**
     * Template for file 2. WriteFileByDesfire copies only its first 13 bytes and appends its own
     * data, while formatNdef sends all 15 bytes unchanged.
     */
    private byte[] writeNDEFFile = new byte[]{
            (byte) 0xFE,
            (byte) 0x61,
            (byte) 0xFE,
            (byte) 0xFE,
            0x0A,// Length of data
            (byte) 0x3D,
            0x02,// FileId
            0,
            0,
            0,// Offset
            2,
            0,
            0,// Data Length
            0, 0,// data
    };

    public T4TConnectionImpl(JalleviaReader jalleviaReader, ATR atr) throws NFCReaderException {
        super(jalleviaReader, atr);
    }

    /**
     * Builds a Type4Tag step by step and returns whatever was filled in when a step fails: UID
     * only if the application or CC cannot be read, and no NDEF size or content if later reads
     * fail. The level argument is a bit mask, and only the GET_TAG_LEVEL_NDEF_DATA bit triggers
     * reading the NDEF content.
     */
    @Override
    public Tag GetTag(int level) {
        Type4Tag tag = new Type4Tag();
        byte[] response = null;
        try {
            response = GetUid();
            tag.SetCardUid(response);
            tag.SetConnection(this);

            CapabilityContainerType4 cc = new CapabilityContainerType4();
            response = null;
            // SelectApplication also lets a 6a82 answer through. Without the application, the CC
            // select inside ReadCCFile then fails and the early return below is taken.
            try {
                SelectApplication();
                response = ReadCCFile();
            } catch (T4TConnectionException e) {
                return tag;
            }

            // The parsed CC supplies the NDEF file id and the maximum read length used by the two
            // calls below.
            Type4Util.analysisCC(cc, response);
            tag.SetCapabilityContainerType4(cc);
            int len = 0;
            // readNdefSize selects the NDEF file itself, and ReadNdefFile selects it again, so
            // their order does not matter.
            len = readNdefSize(cc.getNdefFID());
            tag.SetNdefSize(len);

            if (Tag.GET_TAG_LEVEL_NDEF_DATA == (level & Tag.GET_TAG_LEVEL_NDEF_DATA)) {
                byte[] data = null;
                data = ReadNdefFile(cc.getNdefFID(), cc.getnMaxRead());
                Log.d(TAG, "DATA : " + Hex.bytesToHexString(data));
                tag.SetNdef(data);
            }
        } catch (ConnectionException e) {
            return tag;
        }
        return tag;
    }

    /**
     * Sends the fixed createApplication template and accepts only the exact answer 00009000. Any
     * other answer becomes a T4TConnectionException carrying the raw bytes, and a reader failure
     * becomes one with the message DeviceException. CreateCCFile and CreateNDEFFile follow the
     * same pattern with their own templates.
     */
    @Override
    public void CreateApplication() throws T4TConnectionException {
        Log.d(TAG, "CreateApplication");
        byte[] response = null;
        String sResponse = "";
        try {
            response = jalleviaReader.exchangeAPDU(createApplication);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("00009000") == false)
                throw new T4TConnectionException(response);
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Unlike formatCC, this does not select the application first, so the caller must have
     * selected it.
     */
    @Override
    public void CreateCCFile() throws T4TConnectionException {
        Log.d(TAG, "CreateCCFile");
        byte[] response = null;
        String sResponse = "";
        try {
            response = jalleviaReader.exchangeAPDU(createCCFile);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("00009000") == false)
                throw new T4TConnectionException(response);
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    @Override
    public void CreateNDEFFile() throws T4TConnectionException {
        Log.d(TAG, "CreateNDEFFile");
        byte[] response = null;
        String sResponse = "";
        try {
            response = jalleviaReader.exchangeAPDU(createNDEFFile);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("00009000") == false)
                throw new T4TConnectionException(response);
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Selects the application by name with the ISO command. Both 9000 and 6a82 are returned to the
     * caller instead of thrown, so callers must check the returned status when they need the
     * application to exist.
     */
    @Override
    public byte[] SelectApplication() throws T4TConnectionException {
        Log.d(TAG, "Select Application");
        byte[] response = null;
        String sResponse = "";
        try {
            response = jalleviaReader.exchangeAPDU(selectApplicationISO);
            sResponse = Hex.toHexString(response);
            if (!sResponse.equals("9000") && !Hex.toHexString(response).toLowerCase().equals("6a82"))
                throw new T4TConnectionException(response);
            else
                return response;
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Prefixed counterpart of SelectApplication. It accepts only 00009000, with no second allowed
     * status.
     */
    @Override
    public byte[] SelectApplicationByDesfire() throws T4TConnectionException {
        Log.d(TAG, "SelectApplicationByDesfire");
        byte[] response = null;
        String sResponse = "";
        try {
            response = jalleviaReader.exchangeAPDU(selectApplication);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("00009000") == false)
                throw new T4TConnectionException(response);
            else
                return response;
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Writes ndef into file 2 with one prefixed command, and accepts either 00009000 or 00006a82.
     */
    @Override
    public void WriteFileByDesfire(byte[] ndef) throws T4TConnectionException {
        Log.d(TAG, "WriteFileByDesfire");
        byte[] response = null;
        String sResponse = "";
        try {
            // 13 is the header, command byte, file number, three offset bytes and three length
            // bytes taken from writeNDEFFile. The offset stays zero, so the data always lands at
            // the start of the file.
            byte[] command = new byte[13 + ndef.length];
            System.arraycopy(writeNDEFFile, 0, command, 0, 13);
            // Byte 4 counts everything after it: the 8 fixed bytes from index 5 to 12 plus the
            // data. For a 20-byte ndef the command is 33 bytes, byte 4 is 28, byte 10 is 20 and
            // byte 11 is 0.
            command[4] = (byte) (8 + ndef.length);
            // The data length is stored low byte first at index 10, then the next byte at index
            // 11. Byte 12 keeps the template's 0.
            command[10] = (byte) ndef.length;
            command[11] = (byte) (ndef.length >> 8);
            System.arraycopy(ndef, 0, command, 13, ndef.length);
            response = jalleviaReader.exchangeAPDU(command);
            sResponse = Hex.toHexString(response);
            if (!sResponse.equals("00009000") && !Hex.toHexString(response).toLowerCase().equals("00006a82"))
                throw new T4TConnectionException(response);
            else
                return;
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Selects an elementary file by its two-byte id. Only exactly 9000 is accepted, and the
     * selected file then receives later ReadBinary and UpdateBinary calls.
     */
    @Override
    public byte[] SelectFile(byte[] fid) throws T4TConnectionException {
        Log.d(TAG, "Select File");
        byte[] response = null;
        String sResponse = "";
        try {
            selectFileISO[5] = fid[0];
            selectFileISO[6] = fid[1];
            response = jalleviaReader.exchangeAPDU(selectFileISO);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("9000") == false)
                throw new T4TConnectionException(response);
            else {
                return response;
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Returns the whole CC file with its own two length bytes kept in front, or an empty array
     * when that length is zero. It leaves the CC file selected.
     */
    public byte[] ReadCCFile() throws T4TConnectionException {
        byte[] response = null;
        byte[] res = null;
        String sResponse = "";
        try {
            response = jalleviaReader.exchangeAPDU(selectCCFileISO);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("9000") == false)
                throw new T4TConnectionException(response);
            // The first two bytes of the CC file give its total length, including those two bytes.
            response = ReadBinary(0, 0, 2);
            byte[] len = new byte[4];
            len[0] = 0;
            len[1] = 0;
            // The two length bytes go into the low half of a four-byte buffer so
            // NfcUtils.bytesToInt can turn them into an int.
            len[2] = response[0];
            len[3] = response[1];
            int ccLen = NfcUtils.bytesToInt(len, 0);
            if (ccLen == 0)
                return new byte[0];
            // Reads the remaining ccLen - 2 bytes in a single chunk starting at offset 2. For
            // ccLen 15 that is readFile(13, 13): one ReadBinary of 13 bytes, giving a 15-byte
            // result once the length is put back in front.
            response = readFile(ccLen - 2, ccLen - 2);
            Log.d(TAG, Hex.bytesToHexString(response));
            res = new byte[2 + response.length];
            res[0] = len[2];
            res[1] = len[3];
            System.arraycopy(response, 0, res, 2, response.length);

        } catch (NFCReaderException e) {
            // On a reader failure the exception carries the last response seen, which can still be
            // the select answer or null.
            throw new T4TConnectionException(response);
        }
        return res;
    }

    /**
     * Selects the file with the given id and returns its first two bytes as an int, which is the
     * NDEF length. The file stays selected afterwards.
     */
    public int readNdefSize(byte[] fid) throws T4TConnectionException {
        byte[] response = null;
        String sResponse = "";
        int len = 0;
        try {
            selectFileISO[5] = fid[0];
            selectFileISO[6] = fid[1];
            response = jalleviaReader.exchangeAPDU(selectFileISO);
            sResponse = Hex.toHexString(response);

            if (sResponse.equals("9000") == false)
                throw new T4TConnectionException(response);
            response = ReadBinary(0, 0, 2);
            byte[] nNdefLen = new byte[4];
            nNdefLen[0] = 0;
            nNdefLen[1] = 0;
            nNdefLen[2] = response[0];
            nNdefLen[3] = response[1];
            len = NfcUtils.bytesToInt(nNdefLen, 0);
            return len;
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Returns only the NDEF content, without the length field. It reads the length at offset 0,
     * then fetches that many bytes in chunks of at most nMaxRead starting at offset 2.
     */
    public byte[] ReadNdefFile(byte[] fid, byte[] nMaxRead) throws T4TConnectionException {
        byte[] response = null;
        byte[] offsetBytes = null;
        byte[] responseAll = null;
        int offset = 0;
        String sResponse = "";
        try {
            selectFileISO[5] = fid[0];
            selectFileISO[6] = fid[1];
            response = jalleviaReader.exchangeAPDU(selectFileISO);
            sResponse = Hex.toHexString(response);

            if (sResponse.equals("9000") == false)
                throw new T4TConnectionException(response);
            else {
                response = ReadBinary(0, 0, 2);
                byte[] nNdefLen = new byte[4];
                nNdefLen[0] = 0;
                nNdefLen[1] = 0;
                nNdefLen[2] = response[0];
                nNdefLen[3] = response[1];
                int len = NfcUtils.bytesToInt(nNdefLen, 0);

                // nMaxRead is the two-byte maximum read length from the CC. A zero value makes the
                // division below throw an ArithmeticException, which is not caught here.
                byte[] nReadLen = new byte[4];
                nReadLen[0] = 0;
                nReadLen[1] = 0;
                nReadLen[2] = nMaxRead[0];
                nReadLen[3] = nMaxRead[1];

                int nMax = NfcUtils.bytesToInt(nReadLen, 0);

                // This rounds up to whole chunks. With len 300 and nMax 128: times is 2, remain is
                // 44, so times becomes 3. The reads are at offsets 2, 130 and 258 with lengths
                // 128, 128 and 44, and they are copied to 0, 128 and 256. With len 0 the loop does
                // not run and an empty array is returned.
                int times = len / nMax;
                int remain = len % nMax;
                if (remain > 0)
                    times = times + 1;
                // NDEF data starts after the 2-byte length field
                offset += 2;
                offsetBytes = NfcUtils.intTo4Bytes(offset);
                // The result is sized to the declared length, so each chunk is copied at i * nMax
                // regardless of the file offset, which is 2 higher.
                responseAll = new byte[len];
                for (int i = 0; i < times; i++) {
                    if (i == times - 1) {
                        if (remain > 0) {
                            response = ReadBinary(offsetBytes[2], offsetBytes[3], (byte) remain);
                            System.arraycopy(response, 0, responseAll, (i * nMax), remain);
                        } else {
                            response = ReadBinary(offsetBytes[2], offsetBytes[3], (byte) nMax);
                            System.arraycopy(response, 0, responseAll, (i * nMax), nMax);
                        }
                    } else {
                        response = ReadBinary(offsetBytes[2], offsetBytes[3], (byte) nMax);
                        System.arraycopy(response, 0, responseAll, (i * nMax), nMax);
                    }
                    // The next offset is rebuilt from the previous offset bytes plus nMax. Only
                    // bytes 2 and 3 are sent, so offsets must stay below 65536.
                    offset = NfcUtils.bytesToInt(offsetBytes, 0);
                    offset += nMax;
                    Log.d(TAG, "READ NDEF: " + Hex.bytesToHexString(response));
                    offsetBytes = NfcUtils.intTo4Bytes(offset);
                }
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }

        return responseAll;
    }

    /**
     * Selects the file, then writes ndef with UpdateBinary in chunks of at most maxWrite bytes.
     * The first chunk goes to offset 0, the same place readNdefSize reads the two-byte length
     * from, so ndef is written as the file's raw content from its first byte.
     */
    @Override
    public void WriteNdefFile(byte[] ndef, byte[] fid, byte[] maxWrite)
            throws T4TConnectionException {
        byte[] response = null;
        String sResponse = "";
        byte[] offsetBytes = null;
        try {
            Log.d(TAG, "NDEF: " + Hex.bytesToHexString(ndef));
            selectFileISO[5] = fid[0];
            selectFileISO[6] = fid[1];
            Log.d(TAG, "Select File");
            response = jalleviaReader.exchangeAPDU(selectFileISO);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("9000") == false)
                throw new T4TConnectionException(response);

            int nNdefLen = ndef.length;

            byte[] nWriteLen = new byte[4];
            nWriteLen[0] = 0;
            nWriteLen[1] = 0;
            nWriteLen[2] = maxWrite[0];
            nWriteLen[3] = maxWrite[1];
            // maxWrite is the two-byte maximum write length from the CC. A zero value makes the
            // division below throw an ArithmeticException.
            int nMaxWrite = NfcUtils.bytesToInt(nWriteLen, 0);

            // With 100 bytes and a limit of 52: times is 1 and res is 48, so times becomes 2. The
            // writes are 52 bytes at offset 0, then 48 bytes at offset 52. When res is 0 the last
            // chunk is a full nMaxWrite.
            int times = nNdefLen / nMaxWrite;
            int res = nNdefLen % nMaxWrite;
            if (res > 0)
                times = times + 1;

            byte[] sendBytes = null;
            for (int i = 0; i < times; i++) {
                int of = i * nMaxWrite;
                offsetBytes = NfcUtils.intTo4Bytes(of);
                if (i == times - 1) {
                    if (res == 0) {
                        sendBytes = new byte[nMaxWrite];
                        System.arraycopy(ndef, i * nMaxWrite, sendBytes, 0, nMaxWrite);

                    } else {
                        sendBytes = new byte[res];
                        System.arraycopy(ndef, i * nMaxWrite, sendBytes, 0, res);
                    }
                } else {
                    sendBytes = new byte[nMaxWrite];
                    System.arraycopy(ndef, i * nMaxWrite, sendBytes, 0, nMaxWrite);
                }
                // Only the low two offset bytes are sent, so the file offset has to stay below
                // 65536.
                UpdateBinary(offsetBytes[2], offsetBytes[3], sendBytes.length, sendBytes);
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("NFCReaderException");
        }
    }

    /**
     * Collects three answer frames into a DesfireVersion: one from the first command, then two
     * more from repeating the second command. The answers are stored without any status check.
     */
    public DesfireVersion GetVersion() throws T4TConnectionException {
        try {
            DesfireVersion desfireVersion = new DesfireVersion();
            byte[] version = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x01, 0x60};
            byte[] d1 = jalleviaReader.exchangeAPDU(version);
            // The same second command is sent twice, and its two answers become the second and
            // third frames.
            version = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x01, (byte) 0xaf};
            byte[] d2 = jalleviaReader.exchangeAPDU(version);
            byte[] d3 = jalleviaReader.exchangeAPDU(version);

            desfireVersion.setFirstFrame(d1);
            desfireVersion.setSecondFrame(d2);
            desfireVersion.setThirdFrame(d3);
            return desfireVersion;
        } catch (NFCReaderException e) {
            throw new T4TConnectionException(e.getMessage());
        }
    }

    /**
     * Selects the application, reads and parses the CC, then writes a padded three-byte payload to
     * the NDEF file using the CC's file id and write limit. Any T4TConnectionException from these
     * steps is replaced by one with the message DeviceException, so the original response bytes
     * are not passed on.
     */
    public void FormatNdef() throws T4TConnectionException {
        try {
            SelectApplication();
            byte[] res = ReadCCFile();

            CapabilityContainerType4 cc = new CapabilityContainerType4();
            Type4Util.analysisCC(cc, res);
            byte[] d = new byte[]{(byte) 0xd0, 0x00, 0x00};
            WriteNdefFile(NdefUtil.attachPadding(d, Tag.NFC_FORUM_TYPE_4), cc.getNdefFID(), cc.getnMaxWrite());
        } catch (T4TConnectionException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Reads a file in chunks of at most nMaxRead bytes, starting at offset 2.
     *
     * @param fileLen
     * @param nMaxRead
     * @return
     * @throws T4TConnectionException
     */
    private byte[] readFile(int fileLen, int nMaxRead) throws T4TConnectionException {
        // This rounds up to whole chunks. ReadCCFile always passes the same value for both
        // arguments, so times is 1 and remain is 0 whenever that value is positive.
        int times = fileLen / nMaxRead;
        int remain = fileLen % nMaxRead;
        if (remain > 0)
            times = times + 1;
        // Reading starts at offset 2 because the first two bytes, the length, were already read by
        // the caller.
        int offset = 2;
        byte[] offsetBytes = NfcUtils.intTo4Bytes(offset);
        byte[] responseAll = new byte[fileLen];
        byte[] response = null;
        for (int i = 0; i < times; i++) {
            if (i == times - 1) {
                if (remain > 0) {
                    response = ReadBinary(offsetBytes[2], offsetBytes[3], (byte) remain);
                    System.arraycopy(response, 0, responseAll, (i * nMaxRead), remain);
                } else {
                    response = ReadBinary(offsetBytes[2], offsetBytes[3], (byte) nMaxRead);
                    System.arraycopy(response, 0, responseAll, (i * nMaxRead), nMaxRead);
                }
            } else {
                response = ReadBinary(offsetBytes[2], offsetBytes[3], (byte) nMaxRead);
                System.arraycopy(response, 0, responseAll, (i * nMaxRead), nMaxRead);
            }
            offsetBytes = NfcUtils.intTo4Bytes(offset + nMaxRead);
        }
        return responseAll;
    }

    /**
     * Selects the application with the prefixed command, then asks for the settings of the given
     * file number. It returns the answer without its two leading and two trailing bytes.
     */
    public byte[] GetFileSetting(int fileNum) throws T4TConnectionException {
        try {
            byte[] response = jalleviaReader.exchangeAPDU(selectApplication);
            if (!Hex.toHexString(response).equals("00009000")) {
                throw new T4TConnectionException(response);
            }
            // This overwrites the shared template, so the last requested file number stays in
            // GET_FILE_SETTINGS.
            GET_FILE_SETTINGS[6] = (byte) fileNum;
            response = jalleviaReader.exchangeAPDU(GET_FILE_SETTINGS);
            String res = Hex.toHexString(response);
            // The check looks only at the ends: any answer starting with 0000 and ending with 9000
            // passes, whatever lies between.
            if (!res.startsWith("0000") || !res.endsWith("9000"))
                throw new T4TConnectionException(response);
            response = NfcUtils.copyOfRange(response, 2, response.length - 2);
            return response;
        } catch (Exception e) {
            throw new T4TConnectionException(e.toString());
        }
    }

    /**
     * Mutual challenge with the card using TDESManager. The card's encrypted random value is
     * decrypted and rotated, a fresh local random value is joined to it, and the encrypted pair is
     * sent back. The card's answer must then decrypt to the local value rotated left by one byte,
     * or the call throws.
     */
    public void authenticate() throws T4TConnectionException {
        Log.d(TAG, "authenticate");
        byte[] response = null;
        try {
            response = jalleviaReader.exchangeAPDU(authenticate1);
            // Twelve bytes give 24 hex characters. Any other answer size is rejected before the
            // inner eight bytes are taken.
            if (Hex.toHexString(response).length() != 24) {
                throw new T4TConnectionException(response);
            }
            // Dropping the two leading bytes and the two-byte trailer leaves the eight encrypted
            // bytes of RnB.
            byte[] enkRnB = NfcUtils.copyOfRange(response, 2, response.length - 2);
            byte[] RnB = TDESManager.decrypt(enkRnB);
            // RnB rotated left by one byte
            byte[] RnB_ = new byte[8];
            for (int i = 0; i < 8; i++) {
                if (i == 7)
                    RnB_[i] = RnB[0];
                else
                    RnB_[i] = RnB[i + 1];
            }
            // RnA comes from SecureRandom on every call, so each run sends a different challenge.
            byte[] RnA = new byte[8];
            new SecureRandom().nextBytes(RnA);
            byte[] RnAnRnB_ = new byte[16];
            System.arraycopy(RnA, 0, RnAnRnB_, 0, 8);
            System.arraycopy(RnB_, 0, RnAnRnB_, 8, 8);
            // The 16-byte RnA + rotated RnB block is encrypted, then appended after the six-byte
            // authenticate2 header to give a 22-byte command.
            byte[] encRnAnRnB_ = TDESManager.encrypt(RnAnRnB_);
            byte[] auth2 = new byte[22];
            System.arraycopy(authenticate2, 0, auth2, 0, 6);
            System.arraycopy(encRnAnRnB_, 0, auth2, 6, 16);
            response = jalleviaReader.exchangeAPDU(auth2);
            // the card proves the key: it answers RnA rotated left by one byte, encrypted
            byte[] RnA_ = new byte[8];
            System.arraycopy(RnA, 1, RnA_, 0, 7);
            RnA_[7] = RnA[0];
            // Both conditions must hold: the leading bytes read 0000, and the decrypted inner
            // bytes equal RnA rotated.
            if (!Hex.toHexString(response).startsWith("0000")
                    || !Arrays.equals(TDESManager.decrypt(NfcUtils.copyOfRange(response, 2, response.length - 2)), RnA_))
                throw new T4TConnectionException(response);

        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }catch (Exception e){
            e.printStackTrace();
            if (e instanceof T4TConnectionException)
                throw (T4TConnectionException) e;
            throw new T4TConnectionException(e.toString());
        }
    }

    /**
     * Sends the formatPicc template and accepts only 00009000.
     */
    public void formatPicc() throws T4TConnectionException {
        Log.d(TAG, "formatPicc");
        byte[] response = null;
        String sResponse = "";
        try {
            response = jalleviaReader.exchangeAPDU(formatPicc);
            sResponse = Hex.toHexString(response);
            if (!sResponse.equals("00009000")) {
                throw new T4TConnectionException(response);
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Makes sure the application exists, creating and reselecting it when the select answers
     * 00A09000. It then sends createCCFile and writes a 15-byte CC into file 1. The answer to
     * createCCFile is not checked, so a CC file that already exists does not stop the write.
     */
    public void formatCC(int cc) throws T4TConnectionException {
        byte[] response = null;
        String sResponse = "";
        byte[] writeCCFile = null;
        try {
            response = jalleviaReader.exchangeAPDU(selectApplication);
            sResponse = Hex.toHexString(response);
            // Only this specific answer triggers creation. Any other select answer, including
            // 00009000, goes straight on to the CC file step.
            if (sResponse.equals("00A09000")) {
                response = jalleviaReader.exchangeAPDU(createApplication);
                sResponse = Hex.toHexString(response);
                System.out.println(sResponse);
                if (sResponse.equals("00009000")) {
                    response = jalleviaReader.exchangeAPDU(selectApplication);
                    sResponse = Hex.toHexString(response);
                    if (!sResponse.equals("00009000"))
                        throw new T4TConnectionException(response);
                } else
                    throw new T4TConnectionException(response);

            }
            response = jalleviaReader.exchangeAPDU(createCCFile);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("00DE9000")) {
            }
            int sizeA = 0;
            int sizeB = 0;
            // Only cc == 5 changes anything, setting the two size bytes to 7 and 0. Any other
            // value leaves both at 0.
            switch (cc) {
                case 5:
                    sizeA = 7;
                    sizeB = 0;
                    break;
            }
            // Byte 4 is 0x17 = 23, which counts the 23 bytes after it in this 28-byte command. The
            // value 15 appears both as the length and as the first CC byte, matching the 15 CC
            // bytes that follow.
            writeCCFile = new byte[]{
                    (byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x17
                    , 0x3D, 0x01, 0, 0, 0
                    , 15,
                    0, 0, 0, 15,
                    0x20, 0, 59,
                    0, 0x34, 0x04, 0x06, (byte) 0xE1, 0x04, (byte) sizeA, (byte) sizeB,
                    0, 0
            };
            response = jalleviaReader.exchangeAPDU(writeCCFile);
            sResponse = Hex.toHexString(response);
            if (!sResponse.equals("00009000"))
                throw new T4TConnectionException(response);
        } catch (NFCReaderException e) {
            throw new T4TConnectionException(e.toString());
        }
    }

    /**
     * Selects the application, sends createNDEFFile, then sends the writeNDEFFile template
     * unchanged. Each step throws only on one specific answer (00A09000, 000E9000, 00F09000), so
     * any other answer lets the sequence continue. The ndef argument is not read.
     */
    public void formatNdef(int ndef) throws T4TConnectionException {
        byte[] response = null;
        String sResponse = "";
        try {
            response = jalleviaReader.exchangeAPDU(selectApplication);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("00A09000")) {
                throw new T4TConnectionException(response);
            }
            response = jalleviaReader.exchangeAPDU(createNDEFFile);
            sResponse = Hex.toHexString(response);
            // The 00DE9000 branch below is empty, so that answer is treated the same as success.
            if (sResponse.equals("000E9000")) {
                throw new T4TConnectionException(response);
            }
            if (sResponse.equals("00DE9000")) {

            }
            response = jalleviaReader.exchangeAPDU(writeNDEFFile);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("00F09000")) {
                throw new T4TConnectionException(response);
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException(e.toString());
        }
    }

    /**
     * Sends an ISO read of len bytes at the two offset bytes, trying up to five times until an
     * answer ends in 9000. It returns the data without the two status bytes.
     */
    @Override
    public byte[] ReadBinary(int offsetByte1, int offsetByte2, int len) throws T4TConnectionException {
        byte[] response = null;
        try {
            // Only a bad status is retried. An NFCReaderException on any attempt ends the loop at
            // once and is rethrown.
            for (int i = 0; i < 5; i++) {
                response = jalleviaReader.exchangeAPDU(new byte[]{0, (byte) 0xb0, (byte) offsetByte1, (byte) offsetByte2, (byte) len});
                if (Hex.bytesToHexString(response).endsWith("9000")) {
                    break;
                }
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException(e.toString());
        }
        // After five failed attempts, the last answer decides, and the exception has an empty
        // message.
        if (response == null || !Hex.bytesToHexString(response).endsWith("9000"))
            throw new T4TConnectionException("");
        else
            return NfcUtils.copyOfRange(response, 0, response.length - 2);
    }

    /**
     * ISO write of data at the given offset, retried up to five times like ReadBinary. It acts on
     * the file selected last.
     */
    @Override
    public void UpdateBinary(int offsetByte1, int offsetByte2, int len, byte[] data) throws T4TConnectionException {
        byte[] response = null;
        byte[] sendData = new byte[5 + data.length];
        sendData[0] = 0;
        sendData[1] = (byte) 0xd6;
        sendData[2] = (byte) offsetByte1;
        sendData[3] = (byte) offsetByte2;
        // The length byte comes from len, not from data.length. Callers here pass data.length, and
        // only the low eight bits are kept.
        sendData[4] = (byte) len;
        System.arraycopy(data, 0, sendData, 5, data.length);
        try {
            for (int i = 0; i < 5; i++) {
                response = jalleviaReader.exchangeAPDU(sendData);
                if (Hex.bytesToHexString(response).endsWith("9000")) {
                    break;
                }
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException(e.toString());
        }
        if (response == null || !Hex.bytesToHexString(response).endsWith("9000"))
            throw new T4TConnectionException("");
        else
            return;
    }

    /**
     * Selects the CC file by its ISO id and writes cc at offset 0 in one UpdateBinary. Unlike
     * WriteNdefFile there is no chunking, so cc must fit in a single write.
     */
    public void WriteCCFile(byte[] cc)
            throws T4TConnectionException {
        byte[] response = null;
        String sResponse = "";
        try {
            Log.d(TAG, "CC: " + Hex.bytesToHexString(cc));
            response = jalleviaReader.exchangeAPDU(selectCCFileISO);
            sResponse = Hex.toHexString(response);
            if (sResponse.equals("9000") == false)
                throw new T4TConnectionException(response);

            // Offset 0 means cc must begin with the CC's own two length bytes, which ReadCCFile
            // later reads back.
            UpdateBinary(0, 0, cc.length, cc);
            return;
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("NFCReaderException");
        }
    }


}
