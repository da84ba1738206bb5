/*
 * Declares, on top of ITagConnection, the operations this tag connection offers: selecting
 * applications and files, creating an application with its CC and NDEF files, reading and updating
 * binary ranges, and writing NDEF content, each reporting failure as T4TConnectionException.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T4TConnectionException;

public interface T4TConnection extends ITagConnection {
	public byte[] SelectApplication() throws T4TConnectionException;
	public byte[] SelectApplicationByDesfire() throws T4TConnectionException;
	public void WriteFileByDesfire(byte[] data) throws T4TConnectionException;
	public void CreateApplication() throws T4TConnectionException;
    public void CreateCCFile() throws T4TConnectionException;
    public void CreateNDEFFile() throws T4TConnectionException;
    public byte[] SelectFile(byte[] fileId) throws T4TConnectionException;
    public byte[] ReadBinary(int fileId, int offset, int len) throws T4TConnectionException;
    public void UpdateBinary(int fileId, int offset, int len, byte[] data) throws T4TConnectionException;

    void WriteNdefFile(byte[] ndef, byte[] fid, byte[] maxWrite) throws T4TConnectionException;
}
