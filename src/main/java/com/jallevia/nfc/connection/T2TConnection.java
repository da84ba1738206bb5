/*
 * Block-numbered reads and writes on top of ITagConnection, failing with T2TConnectionException;
 * WRITE takes the data before the block number.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T2TConnectionException;

public interface T2TConnection extends ITagConnection {
	public void WRITE(byte[] blockData, int blocknum) throws T2TConnectionException;
	public byte[] READ(int blockNumber) throws T2TConnectionException;
}
