package com.jallevia.nfc.ndef.records;

/**
 * A decoded NDEF record; the subclass tells its kind.
 */
public abstract class Record
{
}
