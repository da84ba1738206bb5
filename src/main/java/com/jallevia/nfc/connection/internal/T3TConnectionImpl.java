/*
 * Talks to a Type 3 tag through the reader by sending framed byte commands with exchangeAPDU, and
 * recognises replies mainly by their length and status suffix. GetTag drives the main path: it
 * reads the 8-byte IDm, reads block 0 through Check, parses that block as attribute information,
 * then, depending on the level bits, stores that information and reads the NDEF bytes block by
 * block through ReadNdef. Each read or write fetches the IDm again because the command frames
 * embed it. Update goes through writeBlock, which keeps the time of the last successful write
 * across calls.
 */
package com.jallevia.nfc.connection.internal;

import android.util.Log;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T3TConnection;
import com.jallevia.nfc.connection.exception.T3TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.handler.ATR;
import com.jallevia.nfc.reader.handler.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type3Tag;
import com.jallevia.nfc.tag.attribute.AttributeInformation;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;
import java.util.List;

public class T3TConnectionImpl extends Connection implements ITagConnection,
		T3TConnection {
	protected static final String TAG = "NFCTAG T3T";
	private NfcUtils nfcUtils = new NfcUtils();
	
	public T3TConnectionImpl(JalleviaReader jalleviaReader,ATR atr) throws NFCReaderException {
		super(jalleviaReader, atr);
	}

	/**
	 * Reads the IDm and caches it in cardId, so later uses of the field see the latest value; it
	 * may be null when no reply had the expected length.
	 */
	public byte[] GetIdm() throws T3TConnectionException {
		try{
				this.cardId = readIDm();
			}catch(T3TConnectionException ex){
				throw new T3TConnectionException(ex.getMessage());
			}
		return this.cardId;
	}
	
	/**
	 * Returns 18 bytes of the polling reply, or null after three unmatched replies; a failure is
	 * rethrown keeping only its message.
	 */
	public byte[] Polling() throws T3TConnectionException {
		try{
				return polling();
			}catch(T3TConnectionException ex){
				throw new T3TConnectionException(ex.getMessage());
			}
	}

	/**
	 * The level is a bit mask: GET_TAG_LEVEL_INFO adds the attribute data and NDEF size, and
	 * GET_TAG_LEVEL_NDEF_DATA adds the NDEF bytes. Failures are not thrown; whatever was set on
	 * the tag before a ConnectionException is returned.
	 */
	public Tag GetTag(int level) {
		Type3Tag tag = new Type3Tag();
		byte[] idm=null;
		try{
			 idm = GetIdm();
			 tag.SetCardUid(idm);			
			 tag.SetConnection(this);	
			 Log.d(TAG,"UID: "+ Hex.bytesToHexString(idm));
			 byte[] block=null;
			 // Block 0 is parsed in order below as 1+1+1+2+4+1+1+3+2 fields, 16 bytes in all.
			 block = Check(Type3Tag.SERVICE_CODE_READ_ONLY, 0);
			 AttributeInformation aib = new AttributeInformation();
			 ByteArrayInputStream bais = new ByteArrayInputStream(block);
			 Log.d(TAG,"Block 0: "+ Hex.bytesToHexString(block));
			 // An empty block leaves a tag with only the UID and connection set.
			 if (bais.available()>0){
				 byte version = (byte) bais.read();
				 byte nbRead = (byte) bais.read();
				 byte nbWrite = (byte) bais.read();
				 byte[] nMaxB = NfcUtils.getBytesFromStream(2, bais); 
				 byte[] unused = NfcUtils.getBytesFromStream(4, bais);
				 byte writeF = (byte) bais.read();
				 byte rwFlag = (byte) bais.read();
				 byte[] Ln = NfcUtils.getBytesFromStream(3, bais);
				 byte [] checkSum = NfcUtils.getBytesFromStream(2, bais);
				 aib.setVersion(version);
				 aib.setNbRead(nbRead);
				 aib.setNbWrite(nbWrite);
				 aib.setnMaxB(nMaxB);
				 aib.setUnused(unused);
				 aib.setWriteF(writeF);
				 aib.setRwFlag(rwFlag);
				 aib.setLn(Ln);
				 aib.setCheckSum(checkSum);
				 
				 int ndefSize = 0;
				 
				 // The 3-byte Ln length is widened to a 4-byte int by placing a zero byte in front
				 // of it before conversion.
				 byte[]temp = new byte[4];
				 temp[0] = 0x00;
				 temp[1] = aib.getLn()[0];
				 temp[2] = aib.getLn()[1];
				 temp[3] = aib.getLn()[2];
				 ndefSize = NfcUtils.bytesToInt(temp,0);
				 Log.d(TAG,"ndefSize: "+ ndefSize);
				 // Upper bound from the two nMaxB bytes read as a big-endian count of 16-byte
				 // blocks; for example 0x00 0x0D gives 13 * 16 = 208 bytes.
				 int maxNdefSize = (((nMaxB[0] & 0xFF) << 8) | (nMaxB[1] & 0xFF)) * 16;
				 if(Tag.GET_TAG_LEVEL_INFO == (Tag.GET_TAG_LEVEL_INFO & level)){					
					 tag.setAttributeInformation(aib);
					 tag.SetNdefSize(ndefSize);
				 }
				 if(Tag.GET_TAG_LEVEL_NDEF_DATA == (Tag.GET_TAG_LEVEL_NDEF_DATA & level)){
					 byte[] ndef = null;;
					 // A zero or oversized length skips the read, so the tag's NDEF is set to
					 // null.
					 if (ndefSize !=0 && ndefSize <= maxNdefSize){
						 ndef = ReadNdef(ndefSize);
					 }
					 Log.d(TAG,"READ NDEF: "+ Hex.bytesToHexString(ndef));
					 tag.SetNdef(ndef);
				 }
				 return tag;
			 }
		 }catch(ConnectionException e){
		}	
		 return tag;
	}

	/**
	 * Reads ndefSize bytes from blocks 1 onward, because block 0 holds the attributes, rounding
	 * the block count up. For 40 bytes, 40/16 = 2 remainder 8, so blocks 1 to 3 are read: the
	 * first two are copied whole at offsets 0 and 16, and only 8 bytes of block 3 at offset 32. A
	 * size of zero reads nothing and returns an empty array.
	 */
	public byte[] ReadNdef(int ndefSize) throws T3TConnectionException {
		byte[] responseAll = new byte[ndefSize];
		byte[] response = null;
		int block = ndefSize / 16;
		int remain = ndefSize % 16;
		if (remain>0){
			block+=1;
		}
		for(int i=1;i <= block;i++){
			response = Check(Type3Tag.SERVICE_CODE_READ_ONLY, i);
			// Copying just remain bytes from the final block keeps the copy inside responseAll.
			if (i == block){ //block cuoi
				if (remain>0){
					System.arraycopy(response,0,responseAll,(i-1)*16,remain);
				}else{
					System.arraycopy(response, 0, responseAll, (i-1)*16, 16);
				}
			}else{
				System.arraycopy(response, 0, responseAll, (i-1)*16, 16);
			}
		}
		return responseAll;
	}

	/**
	 * Reads one 16-byte block of the given service, retrying up to 5 times.
	 */
	@Override
	public byte[] Check(byte[] serviceCode, int blockNumber)
			throws T3TConnectionException {
		try {
			// The IDm is fetched on each call because the read frame must carry it.
			byte[] idm = readIDm();
			 Log.d(TAG,"idm:" + Hex.bytesToHexString(idm));
			if (idm == null) {
				throw new T3TConnectionException("");
			}
			// Up to five attempts: a null reply throws at once, while any reply that is not 32
			// bytes long is retried.
			for (int i = 0; i < 5; i++) {
				byte[] command = generateReadBlockCommand(idm, serviceCode, blockNumber);
				byte[] response = jalleviaReader.exchangeAPDU(command);
				if (response == null) {
					throw new T3TConnectionException(
							"No response or response unknown, read block failed");
				}
				if (response.length == 32) {
					// From a 32-byte reply, the range 14 to 30 holds the 16 block data bytes.
					return NfcUtils.copyOfRange(response, 14, 18+12);
				}
			}
			throw new T3TConnectionException("Reading BLOCK " + blockNumber
					+ " failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		}
	}

	/**
	 * Writes one block of data to the given block number of the service after fetching the IDm;
	 * any exception, including reader errors, comes back as T3TConnectionException with the
	 * original message.
	 */
	@Override
	public void Update(byte[] serviceCode, int blockList, byte[] data)
			throws T3TConnectionException {
		try{
				byte[] cardId = readIDm();
				writeBlock(cardId, serviceCode, blockList, data);
				return;
		}catch(Exception ex){
			throw new T3TConnectionException(ex.getMessage());
		}
	}

	/**
	 * Sends a frame built by getReadBlockCommand and, on a 32-byte reply ending in status 9000,
	 * returns the 28 bytes from offset 2; otherwise it retries, up to five attempts.
	 */
	private byte[] readBlockBase(int length, byte[] idm, int serviceNum, int serviceCode, int blockNum, int blockList, byte timeout)
			throws T3TConnectionException {
		try {
			for (int i = 0; i < 5; i++) {
				byte[] command = getReadBlockCommand(length, cardId, serviceNum, serviceCode, blockNum, blockList, timeout);
				byte[] response = jalleviaReader.exchangeAPDU(command);
				if (response == null) {
					throw new T3TConnectionException(
							"No response or response unknown, read block failed");
				}
				if (response.length == 32 && Hex.toHexString(response).endsWith("9000") ) {
					return NfcUtils.copyOfRange(response, 2, 2+12+14+2);
				}
			}
			throw new T3TConnectionException("Reading BLOCK " + blockList
					+ " failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		}
	}

	/**
	 * Index of the attempt, 0 to 4, on which the last retry-loop write succeeded.
	 */
	private int lastSuccessFullyWrittenKeyIndex = 0;
	/**
	 * Starts one second in the past so the first write skips the 400 ms fast path.
	 */
	private long lastSuccessFullyWrittenTime = System.currentTimeMillis()-1000;
	private void writeBlock(byte[] cardId, byte[] serviceCode, int blockList, byte[] data)
			throws T3TConnectionException {
		try {
			// Within 400 ms of a successful write, a single attempt is made first; if its reply
			// lacks the 009000 suffix, control falls through to the five-attempt loop, so one
			// write may be sent up to six times.
			if (System.currentTimeMillis() - lastSuccessFullyWrittenTime < 400){
				byte[] command = getWriteBlockCommand(cardId,serviceCode, blockList, data);
				byte[] response = jalleviaReader.exchangeAPDU(command);
	            if (response == null) {
		             throw new T3TConnectionException("No response or response unknown, write block failed");
	            }
	            if (response != null && response.length>0  ) {
	            	if (Hex.toHexString(response).endsWith("009000")){
	            		lastSuccessFullyWrittenTime = System.currentTimeMillis();
	            		return;
	            	}
	            }            	
			}
			
			// Each attempt rebuilds the frame; a null reply throws immediately, and a reply ending
			// in 009000 records the time and the attempt index.
			for (int i = 0; i < 5; i++) {
				byte[] command = getWriteBlockCommand(cardId,serviceCode, blockList, data);
				byte[] response = jalleviaReader.exchangeAPDU(command);
                if (response == null) {
	                throw new T3TConnectionException("No response or response unknown, write block failed");
                }
                if (response != null && response.length>0  ) {
                	if (Hex.toHexString(response).endsWith("009000")){
                		lastSuccessFullyWrittenTime = System.currentTimeMillis();
                		lastSuccessFullyWrittenKeyIndex = i;
                		return;
                	}
                }
			}
			throw new T3TConnectionException("Writing BLOCK " + blockList
					+ " failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		}
	}

	private byte[] readIDm() throws T3TConnectionException {
		try {
			// Three attempts, and only a 21-byte reply counts; after three misses null is returned
			// rather than an exception.
			for (int i = 0; i < 3; i++) {
				byte[] response = jalleviaReader.exchangeAPDU(getUidCommand());
				if (response == null) {
					throw new T3TConnectionException(
							"No response or response unknown, read block failed");
				}
				
				if (response.length == 21) {
					return NfcUtils.copyOfRange(response, 3, 3+8); //bo response len, cmd code va PCI
				}
			}
			return null;
		} catch (T3TConnectionException e) {
			throw new T3TConnectionException("Polling failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new T3TConnectionException("Polling failed! ");
		}
	}
	
	private byte[] polling() throws T3TConnectionException{
		try {
			for (int i = 0; i < 3; i++) {
				byte[] response = jalleviaReader.exchangeAPDU(getUidCommand());
				if (response == null) {
					throw new T3TConnectionException(
							"No response or response unknown, read block failed");
				}
				// A match also needs the 9000 status; dropping the first byte and the 2-byte
				// status leaves 18 of the 21 bytes.
				if (response.length == 21 && Hex.toHexString(response).endsWith("9000")) {
					return NfcUtils.copyOfRange(response, 1, response.length-2);
				}
			}
			return null;
		} catch (T3TConnectionException e) {
			throw new T3TConnectionException("Polling failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new T3TConnectionException("Polling failed! ");
		}
	}

	/**
	 * Fixed 12-byte frame that starts with the same four-byte prefix as the other frames in this
	 * class and also ends in 0x90.
	 */
	private byte[] getUidCommand() {
		byte[] readCom = new byte[] { 
	        (byte)0xFE,  //PCI CODE				0
	        (byte)0x50,  //Command Code			1
	        (byte)0xFE,                    		//2
	        (byte)0xFE,                    		//3
	        (byte)0x07,  //Len of command		4
	        (byte)0x06,                         //5
	        (byte)0x00,                         //6
	        (byte)0x12,                         //7
	        (byte)0xFC,                         //8
	        (byte)0x00,                         //9
	        (byte)0x00,                         //10
	        (byte)0x90,                         //11
		};
		Log.d(TAG,"getUidCommand: " + Hex.toHexString(readCom));
		return readCom;
	}

	/**
	 * Frame length is 14 plus the IDm length, 22 bytes for an 8-byte IDm; the block number is cast
	 * to one byte, so only its low 8 bits are sent.
	 */
	private byte[] generateReadBlockCommand(byte[] idm, byte[] serviceCode,int blockNum) {
		byte[] readBlockCommand = new byte[14+idm.length]; 
		int pos = 0;
		readBlockCommand[pos++] = (byte)0xFE;						//0
		readBlockCommand[pos++] = (byte)0x50;	                  	//1
		readBlockCommand[pos++] = (byte)0xFE;  						//2
		readBlockCommand[pos++] = (byte)0xFE;                   	//3
		readBlockCommand[pos++] = (byte)0x11;    					//4 -- len command
		readBlockCommand[pos++] = (byte)0x10;						//5 
		readBlockCommand[pos++] = (byte)0x06;						//6
		System.arraycopy(idm, 0, readBlockCommand, pos, idm.length);//7
		pos=pos+idm.length;											//7+idm.len
		readBlockCommand[pos++] = (byte)0x01;						//7+8=15: Number of service code chua dc
		readBlockCommand[pos++] = serviceCode[0];					//16
		readBlockCommand[pos++] = serviceCode[1];					//17
		readBlockCommand[pos++] = (byte)0x01;						//18
		readBlockCommand[pos++] = (byte)0x80;						//19
		readBlockCommand[pos++] = (byte)blockNum;					//20
		readBlockCommand[pos++] = (byte)0x90;						//21
		
		return readBlockCommand;
	}
	
	/**
	 * Builds a 22-byte frame: 15 header bytes, with length in byte 4, length-1 in byte 5 and the
	 * card ID in bytes 7 to 14 (truncated to 8 bytes, zero-padded if shorter), then 7 bytes of
	 * service and block fields, each int cast to a single byte.
	 */
	private byte[] getReadBlockCommand(int length, byte[] cardId, int serviceNum, int serviceCode, int blockNum, int blockList, byte timeout){

		byte[] readCom1 = new byte[]{
				(byte)0xFE,  //0  PCI CODE				
		        (byte)0x50,  //1  Command Code												
		        (byte)0xFE,  //2
		        (byte)0xFE,    //3                    											
		        (byte)length,  //4
		        (byte)(length-1),  //5
		        (byte)0x06, //6  Command Code			    
		        0, 0, 0, 0, 0, 0, 0, 0 //7..14  card id
		};
		System.arraycopy(cardId, 0, readCom1, 7, cardId.length>8?8:cardId.length);
			
		byte[] readCom2 = new byte[]{
			   (byte)serviceNum,			    //7+8
		       (byte)serviceCode,				//8+8
		       (byte)0x00,						//9+8
		       (byte)blockNum,					//10+8
		       (byte)0x80,						//11+8
		       (byte)blockList, 				//12+8
			   timeout							//13+8
		};
			   
		byte[] readCom = new byte[readCom1.length + readCom2.length];
		System.arraycopy(readCom1, 0, readCom, 0, readCom1.length);
		System.arraycopy(readCom2, 0, readCom, readCom1.length, readCom2.length);
		
		System.out.println("getReadBlockCommand: "  + Hex.toHexString(readCom));
				
		return readCom;
	}
	/**
	 * Builds a 38-byte frame: 15 header bytes with the card ID, 22 bytes of service, block and
	 * data fields, and a final 0x90. Data beyond 16 bytes is dropped, and shorter data leaves
	 * trailing zeros in the block.
	 */
	private byte[] getWriteBlockCommand(byte[] cardId, byte[] serviceCode, int blockList, byte[] data){
				
		byte[] readCom1 = new byte[]{
				(byte)0xFE,  //PCI CODE				
				(byte)0x50,  //Command Code												
				(byte)0xFE,
				(byte)0xFE,                    											
				(byte)0x21,  //Len of PN532 command 				
				(byte)0x20,  //Len of command				
				(byte)0x08, //Command Code			    
				0, 0, 0, 0, 0, 0, 0, 0 //card id
		};
		System.arraycopy(cardId, 0, readCom1, 7, cardId.length>8?8:cardId.length);
			
		byte[] readCom2 = new byte[]{
			   (byte)0x01,			    		// Sector Count
		       serviceCode[0],			// Service Code	
		       serviceCode[1],			// Service Code		
		       (byte)0x01,						// Block Count
		       (byte)0x80,
			   (byte)blockList, 				// Block list element of sector (Block Number)
			   0, 0, 0, 0, 0, 0, 0, 0,			// Block data
			   0, 0, 0, 0, 0, 0, 0, 0
			   };
		System.arraycopy(data, 0, readCom2, 6, data.length>16?16:data.length);
		   
		byte[] readCom3 = new byte[]{
			   (byte)0x90 						// For checksum		 
		};
				byte[] readCom = new byte[readCom1.length + readCom2.length+1];

		System.arraycopy(readCom1, 0, readCom, 0, readCom1.length);
		System.arraycopy(readCom2, 0, readCom, readCom1.length, readCom2.length);
		System.arraycopy(readCom3, 0, readCom, readCom1.length + readCom2.length, 1);
				
		return readCom;
	}

	/**
	 * The frame size is 10 + idm.length plus two bytes per service code and per block entry, and
	 * byte 4 holds the size minus 5; for one service, one block and an 8-byte IDm that is 22 bytes
	 * with byte 4 set to 17. Only the first two bytes of each list entry are copied.
	 */
	private byte[] generateCheckCommand(int numberOfServices, int numberOfBlocks, List<byte[]> serviceCodeList,
			List<byte[]> blockList, byte[] idm){
		int numberOfService = serviceCodeList.size() *2;
		int numberOfBlocklist = blockList.size() * 2;
		
		byte[] readBlockCommand = new byte[10+numberOfService+numberOfBlocklist+idm.length]; 
				int pos = 0;
				readBlockCommand[pos++] = (byte)0xFE;
				readBlockCommand[pos++] = (byte)0x50;                    //Command Code
				readBlockCommand[pos++] = (byte)0xFE;
				readBlockCommand[pos++] = (byte)0xFE;
				readBlockCommand[pos++] = (byte)(5+idm.length+numberOfService+numberOfBlocklist);    //Len of PN532 command
				readBlockCommand[pos++] = (byte)0x10;
				readBlockCommand[pos++] = (byte)0x06;                    //Command Code ==> TAG 
				System.arraycopy(idm, 0, readBlockCommand, pos, idm.length);
				pos=pos+idm.length;
				readBlockCommand[pos++] = (byte)numberOfService;		//Number of Service
			   
				for (int i=0;i<serviceCodeList.size();i++){
					byte[] serviceCode = serviceCodeList.get(i);
					System.arraycopy(serviceCode, 0, readBlockCommand, pos , 2);
					pos=pos+2;
				}

				readBlockCommand[pos++] = (byte)numberOfBlocklist;		//Number of Block List
				
				for (int i=0;i<blockList.size();i++){
					byte[] block = blockList.get(i);
					System.arraycopy(block, 0, readBlockCommand, pos , 2);
					pos=pos+2;
				}
				
				readBlockCommand[pos++] = (byte)0x90;
				return readBlockCommand;
	}
}
