package com.jallevia.nfc.connection.mifare;

/**
 * Authentication to a MIFARE sector failed. Not a ConnectionException, so callers catch it beside
 * one.
 */
public class MifareAuthenticationException extends Exception {
}
