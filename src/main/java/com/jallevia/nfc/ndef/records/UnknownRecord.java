/*
 * Record subclass that declares no fields or methods of its own.
 */
package com.jallevia.nfc.ndef.records;

public class UnknownRecord extends Record
{
}
