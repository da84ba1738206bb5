/*
 * Adds to IConnection one method, GetTag, which builds a Tag whose contents depend on the level
 * bits given.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.core.connection.IConnection;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;

public interface ITagConnection extends IConnection {
    public Tag GetTag(int level) throws NFCReaderException;
}
