/*
 * Declares block reads (Check) and writes (Update) addressed by a service code, on top of
 * ITagConnection; both fail with T3TConnectionException.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T3TConnectionException;

public interface T3TConnection extends ITagConnection {
	public byte[] Check(byte[] serviceCode, int blockNumber) throws T3TConnectionException;
	public void Update(byte[] serviceCode, int blockList, byte[] data) throws T3TConnectionException;
}
