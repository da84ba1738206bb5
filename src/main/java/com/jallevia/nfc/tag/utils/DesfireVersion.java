package com.jallevia.nfc.tag.utils;

/**
 * The three frames a DESFire card answers to GetVersion: hardware, software and production data.
 */
public class DesfireVersion {

	private byte[] firstFrame;
	private byte[] secondFrame;
	private byte[] thirdFrame;

	public byte[] getFirstFrame() {
		return firstFrame;
	}

	public void setFirstFrame(byte[] firstFrame) {
		this.firstFrame = firstFrame;
	}

	public byte[] getSecondFrame() {
		return secondFrame;
	}

	public void setSecondFrame(byte[] secondFrame) {
		this.secondFrame = secondFrame;
	}

	public byte[] getThirdFrame() {
		return thirdFrame;
	}

	public void setThirdFrame(byte[] thirdFrame) {
		this.thirdFrame = thirdFrame;
	}
}
