/*
 * Stand-in for the reader's native response type: a response code (0 = success) and the data.
 */
package com.jallevia.dualcard.jni;

public class DualCardResponse {

	private final int responseCode;
	private final byte[] responseData;

	public DualCardResponse(int responseCode, byte[] responseData) {
		this.responseCode = responseCode;
		this.responseData = responseData;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public byte[] getResponseData() {
		return responseData;
	}
}
