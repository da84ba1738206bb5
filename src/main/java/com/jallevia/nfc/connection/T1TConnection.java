/*
 * Declares, on top of ITagConnection, whole-memory reads and single-byte reads and writes by block
 * address and byte offset; every failure surfaces as T1TConnectionException.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T1TConnectionException;

public interface T1TConnection extends ITagConnection {
	public void RID() throws T1TConnectionException;
	public byte[] ReadAll() throws T1TConnectionException;
	public byte ReadByte(int blockAddr, int byteOffset) throws T1TConnectionException;
	public void WriteEraseByte(int blockAddr, int byteOffset, byte data) throws T1TConnectionException;
}
