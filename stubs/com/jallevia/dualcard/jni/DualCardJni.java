/*
 * Stand-in for the reader's native library (a device, not served by any registry). It emulates
 * the reader and one tag or peer phone in its field, read from the tag file that the system
 * property dualcard.tag names (see stubs/README.md). Writes change the copy in memory, never the
 * file. Responses take the form the reader gives: for FE/FD commands only the reader's data
 * (JalleviaReader wraps it), for ISO 7816 commands the data and its status word; a failure is a
 * nonzero response code.
 */
package com.jallevia.dualcard.jni;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DualCardJni {

	public static final String TAG_PROPERTY = "dualcard.tag";

	private static final int ERROR = 1;
	private static final byte[] NONE = new byte[0];
	private static final byte[] SW_OK = { (byte) 0x90, 0x00 };
	private static final byte[] SW_NOT_FOUND = { 0x6A, (byte) 0x82 };
	private static final byte[] SW_WRONG_OFFSET = { 0x6B, 0x00 };

	private static final DualCardJni INSTANCE = new DualCardJni();

	private Integer openPort;
	private String loadedPath;
	private EmulatedCard card;

	public static DualCardJni getInstance() {
		return INSTANCE;
	}

	public synchronized int DE_InitPort(int port, int baud) {
		openPort = port;
		return port;
	}

	public synchronized int DE_ClosePort(int port) {
		openPort = null;
		return 0;
	}

	public synchronized DualCardResponse DE_FindTag(int port) {
		EmulatedCard c = cardAt(port);
		return c == null ? fail() : ok(c.atr);
	}

	public synchronized DualCardResponse DE_APDU(int port, int len, byte[] cmd) {
		EmulatedCard c = cardAt(port);
		if (c == null) {
			return fail();
		}
		byte[] command = Arrays.copyOf(cmd, len);
		if (startsWith(command, 0xFF, 0xCA, 0x00, 0x00)) {
			return ok(concat(c.uid(), SW_OK));
		}
		return c.exchange(command);
	}

	/** The card in the field of an open port, reloaded when the property names another file. */
	private EmulatedCard cardAt(int port) {
		if (openPort == null || openPort != port) {
			return null;
		}
		String path = System.getProperty(TAG_PROPERTY);
		if (!Objects.equals(path, loadedPath)) {
			loadedPath = path;
			card = path == null ? null : load(path);
		}
		return card;
	}

	/** First line: the ATR in hex; the lines after it: the memory. '#' starts a comment. */
	private static EmulatedCard load(String path) {
		StringBuilder memory = new StringBuilder();
		String atr = null;
		try {
			for (String line : Files.readAllLines(Paths.get(path))) {
				line = line.replaceAll("#.*", "").replaceAll("\\s", "");
				if (line.isEmpty()) {
					continue;
				}
				if (atr == null) {
					atr = line;
				} else {
					memory.append(line);
				}
			}
		} catch (IOException e) {
			return null;
		}
		return atr == null ? null : EmulatedCard.of(hex(atr), hex(memory.toString()));
	}

	static DualCardResponse ok(byte[] data) {
		return new DualCardResponse(0, data);
	}

	static DualCardResponse fail() {
		return new DualCardResponse(ERROR, NONE);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] out = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}

	static boolean startsWith(byte[] cmd, int... prefix) {
		if (cmd.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if ((cmd[i] & 0xFF) != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	static int u8(byte[] b, int i) {
		return b[i] & 0xFF;
	}

	/** A little-endian 3-byte number, as DESFire sends them. */
	static int le24(byte[] b, int i) {
		return u8(b, i) | (u8(b, i + 1) << 8) | (u8(b, i + 2) << 16);
	}

	/** The card in the field: its ATR, its memory, and the commands of its kind. */
	abstract static class EmulatedCard {
		final byte[] atr;
		final byte[] memory;

		EmulatedCard(byte[] atr, byte[] memory) {
			this.atr = atr;
			this.memory = memory;
		}

		/**
		 * The kind from the ATR's historical bytes (the low nibble of byte 1 counts them; they end
		 * one byte before the check byte): F1 Type 1, F0 with last byte 31 Type 2, F0 with 30 or 32
		 * MIFARE Classic 1K or 4K, FC Type 3, 0A DESFire; anything else is a peer phone.
		 */
		static EmulatedCard of(byte[] atr, byte[] memory) {
			byte[] hist = historical(atr);
			int type = u8(hist, 0);
			int last = u8(hist, hist.length - 1);
			if (type == 0xF1) {
				return new Type1(atr, memory);
			} else if (type == 0xF0 && last == 0x31) {
				return new Type2(atr, memory);
			} else if (type == 0xF0 && (last == 0x30 || last == 0x32)) {
				return new Mifare(atr, memory, last == 0x32);
			} else if (type == 0xFC) {
				return new Type3(atr, memory);
			} else if (type == 0x0A) {
				return new Desfire(atr, memory);
			}
			return new Peer(atr, memory);
		}

		static byte[] historical(byte[] atr) {
			int n = atr[1] & 0x0F;
			return Arrays.copyOfRange(atr, atr.length - n - 1, atr.length - 1);
		}

		/** By default the historical bytes after the type byte. */
		byte[] uid() {
			byte[] hist = historical(atr);
			return Arrays.copyOfRange(hist, 1, hist.length);
		}

		abstract DualCardResponse exchange(byte[] cmd);
	}

	/** Type 1 (Topaz): HR0 HR1, then 120 bytes of static memory in 8-byte blocks. */
	static class Type1 extends EmulatedCard {
		Type1(byte[] atr, byte[] memory) {
			super(atr, memory);
		}

		@Override
		byte[] uid() {
			return Arrays.copyOfRange(memory, 2, 9);
		}

		@Override
		DualCardResponse exchange(byte[] cmd) {
			if (!startsWith(cmd, 0xFE, 0x9E, 0xFE, 0xFE) || cmd.length < 7 || u8(cmd, 5) != 0x10) {
				return fail();
			}
			switch (u8(cmd, 6)) {
			case 0x00: // RID: HR0 HR1 UID0-3
				return ok(Arrays.copyOfRange(memory, 0, 6));
			case 0x01: // READALL: HR0 HR1 and the static memory
				return ok(memory.clone());
			case 0x02: // READ: ADD DATA
			case 0x03: // WRITE-E: ADD DATA
				boolean write = u8(cmd, 6) == 0x03;
				if (cmd.length < (write ? 10 : 9)) {
					return fail();
				}
				int add = u8(cmd, 7) * 8 + u8(cmd, 8);
				if (u8(cmd, 8) > 7 || 2 + add >= memory.length) {
					return fail();
				}
				if (write) {
					memory[2 + add] = cmd[9];
				}
				return ok(new byte[] { (byte) add, memory[2 + add] });
			default:
				return fail();
			}
		}
	}

	/** Type 2: 4-byte pages from page 0, in sectors of 256 pages. */
	static class Type2 extends EmulatedCard {
		private int sector;

		Type2(byte[] atr, byte[] memory) {
			super(atr, memory);
		}

		@Override
		byte[] uid() {
			return concat(Arrays.copyOfRange(memory, 0, 3), Arrays.copyOfRange(memory, 4, 8));
		}

		@Override
		DualCardResponse exchange(byte[] cmd) {
			int pages = memory.length / 4;
			if (startsWith(cmd, 0xFD, 0x35) && cmd.length >= 6) {
				// READ: 16 bytes from the page, rolling over at the end of memory
				int page = sector * 256 + u8(cmd, 5);
				if (page >= pages) {
					return fail();
				}
				byte[] data = new byte[16];
				for (int i = 0; i < 16; i++) {
					data[i] = memory[(page * 4 + i) % memory.length];
				}
				return ok(data);
			}
			if (startsWith(cmd, 0xFE, 0x9E, 0xFE, 0xFE) && cmd.length >= 8 && u8(cmd, 5) == 0x20) {
				if (u8(cmd, 6) == 0x02) { // SECTOR SELECT
					if (u8(cmd, 7) * 256 >= pages) {
						return fail();
					}
					sector = u8(cmd, 7);
					return ok(NONE);
				}
				int page = sector * 256 + u8(cmd, 7);
				if (u8(cmd, 6) == 0x01 && cmd.length >= 12 && page < pages) { // WRITE, answered by ACK
					System.arraycopy(cmd, 8, memory, page * 4, 4);
					return ok(new byte[] { 0x0A });
				}
			}
			return fail();
		}
	}

	/** Type 3 (FeliCa): IDm, PMm, then 16-byte blocks from block 0 (the attribute block). */
	static class Type3 extends EmulatedCard {
		/** status flags: success, illegal block number, a write to a read-only service */
		private static final byte[] STATUS_OK = { 0x00, 0x00 };
		private static final byte[] STATUS_BAD_BLOCK = { (byte) 0xFF, (byte) 0xA8 };
		private static final byte[] STATUS_READ_ONLY = { (byte) 0xFF, (byte) 0xA6 };

		Type3(byte[] atr, byte[] memory) {
			super(atr, memory);
		}

		@Override
		byte[] uid() {
			return Arrays.copyOfRange(memory, 0, 8);
		}

		@Override
		DualCardResponse exchange(byte[] cmd) {
			if (!startsWith(cmd, 0xFE, 0x50, 0xFE, 0xFE) || cmd.length < 7) {
				return fail();
			}
			byte[] idm = uid();
			switch (u8(cmd, 6)) {
			case 0x00: // Polling: LEN 01 IDm PMm
				return ok(concat(new byte[] { 18, 0x01 }, Arrays.copyOfRange(memory, 0, 16)));
			case 0x06: // Read Without Encryption of one block
			case 0x08: // Write Without Encryption of one block
				if (cmd.length < 21 || !Arrays.equals(Arrays.copyOfRange(cmd, 7, 15), idm)) {
					return fail();
				}
				boolean write = u8(cmd, 6) == 0x08;
				int offset = 16 + u8(cmd, 20) * 16;
				byte[] status = offset + 16 > memory.length ? STATUS_BAD_BLOCK
						: write && u8(cmd, 16) == 0x0B ? STATUS_READ_ONLY : STATUS_OK;
				if (status != STATUS_OK) {
					return ok(concat(new byte[] { 12, (byte) (u8(cmd, 6) + 1) }, idm, status));
				}
				if (write) {
					System.arraycopy(cmd, 21, memory, offset, 16);
					return ok(concat(new byte[] { 12, 0x09 }, idm, status));
				}
				return ok(concat(new byte[] { 29, 0x07 }, idm, status, new byte[] { 1 },
						Arrays.copyOfRange(memory, offset, offset + 16)));
			default:
				return fail();
			}
		}
	}

	/**
	 * MIFARE Classic 1K or 4K: 16-byte blocks from block 0, trailers included. Keys are loaded into
	 * slots; a read or write with a slot succeeds when its key is the key A (type 00) or key B (04)
	 * of the block's sector trailer.
	 */
	static class Mifare extends EmulatedCard {
		private final Map<Integer, byte[]> slots = new HashMap<Integer, byte[]>();
		private final boolean is4k;

		Mifare(byte[] atr, byte[] memory, boolean is4k) {
			super(atr, memory);
			this.is4k = is4k;
		}

		@Override
		byte[] uid() {
			return Arrays.copyOfRange(memory, 0, 4);
		}

		@Override
		DualCardResponse exchange(byte[] cmd) {
			if (startsWith(cmd, 0xFD, 0x2F) && cmd.length >= 11) { // LOAD KEY
				slots.put(u8(cmd, 3), Arrays.copyOfRange(cmd, 5, 11));
				return ok(NONE);
			}
			boolean read = startsWith(cmd, 0xFD, 0x35) && cmd.length >= 6;
			boolean write = startsWith(cmd, 0xFD, 0x37) && cmd.length >= 22;
			int block = cmd.length >= 6 ? u8(cmd, 5) : -1;
			if (!(read || write) || block >= (is4k ? 256 : 64) || (write && block == 0)) {
				return fail();
			}
			int trailer = block < 128 ? block | 3 : block | 15;
			byte[] key = slots.get(u8(cmd, 3));
			int keyOffset = trailer * 16 + (u8(cmd, 2) == 0x00 ? 0 : 10);
			if (key == null || !Arrays.equals(key, Arrays.copyOfRange(memory, keyOffset, keyOffset + 6))) {
				return fail();
			}
			if (write) {
				System.arraycopy(cmd, 6, memory, block * 16, 16);
				return ok(NONE);
			}
			byte[] data = Arrays.copyOfRange(memory, block * 16, block * 16 + 16);
			if (block == trailer) {
				Arrays.fill(data, 0, 6, (byte) 0); // key A is never read back
			}
			return ok(data);
		}
	}

	/**
	 * DESFire: native commands wrapped as FE 61 FE FE len cmd ..., answered with the DESFire status
	 * first, and the ISO 7816 commands of the NFC Forum Type 4 mapping. The PICC master key is the
	 * all-zero 3DES key. A tag file's memory is the CC file's content then the NDEF file's, inside the
	 * NDEF application; empty memory is a blank card.
	 */
	static class Desfire extends EmulatedCard {
		private static final int OK = 0x00, MORE = 0xAF, NOT_FOUND = 0xA0, DUPLICATE = 0xDE,
				AUTH_ERROR = 0xAE, BOUNDARY = 0xBE, NO_FILE = 0xF0, ILLEGAL = 0x1C;
		/** GetVersion: hardware and software frames; the third is the UID and production data */
		private static final byte[][] VERSION = { hex("04010100021805"), hex("04010100061805") };

		static class File {
			final int isoId;
			final byte[] data;

			File(int isoId, byte[] data) {
				this.isoId = isoId;
				this.data = data;
			}
		}

		static class Application {
			final byte[] dfName;
			final Map<Integer, File> files = new HashMap<Integer, File>();

			Application(byte[] dfName) {
				this.dfName = dfName;
			}
		}

		private final Map<Integer, Application> applications = new HashMap<Integer, Application>();
		private final SecureRandom random = new SecureRandom();
		private Application selected;
		private File selectedFile;
		private boolean authenticated;
		private byte[] rndB;
		private int versionFrame = -1;

		Desfire(byte[] atr, byte[] memory) {
			super(atr, memory);
			if (memory.length > 0) {
				Application ndef = new Application(hex("D2760000850101"));
				int ccLen = (u8(memory, 0) << 8) | u8(memory, 1);
				int maxNdef = (u8(memory, 11) << 8) | u8(memory, 12);
				ndef.files.put(1, new File(0xE103, Arrays.copyOf(memory, ccLen)));
				byte[] rest = Arrays.copyOfRange(memory, ccLen, memory.length);
				ndef.files.put(2, new File(0xE104, Arrays.copyOf(rest, Math.max(rest.length, maxNdef))));
				applications.put(0x000001, ndef);
			}
		}

		@Override
		DualCardResponse exchange(byte[] cmd) {
			if (startsWith(cmd, 0xFE, 0x61, 0xFE, 0xFE) && cmd.length >= 6) {
				return ok(nativeCommand(u8(cmd, 5), Arrays.copyOfRange(cmd, 6, cmd.length)));
			}
			if (cmd.length >= 5 && u8(cmd, 0) == 0x00) {
				return ok(isoCommand(cmd));
			}
			return fail();
		}

		private byte[] status(int status, byte[]... data) {
			return concat(new byte[] { (byte) status }, concat(data));
		}

		private byte[] nativeCommand(int ins, byte[] data) {
			int frame = versionFrame;
			versionFrame = -1;
			byte[] challenge = rndB;
			rndB = null;
			switch (ins) {
			case 0x60: // GetVersion, first frame
				versionFrame = 1;
				return status(MORE, VERSION[0]);
			case 0x0A: // Authenticate, part 1: E(RndB)
				authenticated = false;
				rndB = new byte[8];
				random.nextBytes(rndB);
				return status(MORE, crypt(Cipher.ENCRYPT_MODE, rndB));
			case 0xAF:
				if (frame > 0) { // more GetVersion frames
					versionFrame = frame < VERSION.length ? frame + 1 : -1;
					return status(versionFrame > 0 ? MORE : OK,
							frame < VERSION.length ? VERSION[frame] : concat(Arrays.copyOf(uid(), 7), new byte[7]));
				}
				if (challenge == null || data.length != 16) {
					return status(ILLEGAL);
				}
				// Authenticate, part 2: D(answer) must be RndA and RndB rotated left by one byte
				byte[] plain = crypt(Cipher.DECRYPT_MODE, data);
				if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotate(challenge))) {
					return status(AUTH_ERROR);
				}
				authenticated = true;
				return status(OK, crypt(Cipher.ENCRYPT_MODE, rotate(Arrays.copyOf(plain, 8))));
			case 0xFC: // FormatPICC
				if (!authenticated) {
					return status(AUTH_ERROR);
				}
				applications.clear();
				selected = null;
				return status(OK);
			case 0x5A: // SelectApplication
				int aid = le24(data, 0);
				if (aid != 0 && !applications.containsKey(aid)) {
					return status(NOT_FOUND);
				}
				selected = applications.get(aid);
				authenticated = false;
				return status(OK);
			case 0xCA: // CreateApplication: AID, key settings, ISO file id, DF name
				if (selected != null) {
					return status(ILLEGAL);
				}
				if (applications.containsKey(le24(data, 0))) {
					return status(DUPLICATE);
				}
				applications.put(le24(data, 0), new Application(Arrays.copyOfRange(data, 7, data.length)));
				return status(OK);
			case 0xCD: // CreateStdDataFile: file no, ISO file id, comm, access rights, size
				if (selected == null) {
					return status(ILLEGAL);
				}
				if (selected.files.containsKey(u8(data, 0))) {
					return status(DUPLICATE);
				}
				selected.files.put(u8(data, 0), new File(le16(data, 1), new byte[le24(data, 6)]));
				return status(OK);
			case 0x3D: // WriteData: file no, offset, length, data
				File file = selected == null ? null : selected.files.get(u8(data, 0));
				if (file == null) {
					return status(NO_FILE);
				}
				int offset = le24(data, 1);
				int length = le24(data, 4);
				if (offset + length > file.data.length || 7 + length > data.length) {
					return status(BOUNDARY);
				}
				System.arraycopy(data, 7, file.data, offset, length);
				return status(OK);
			case 0xF5: // GetFileSettings: standard file, plain, free access, size
				File f = selected == null ? null : selected.files.get(u8(data, 0));
				if (f == null) {
					return status(NO_FILE);
				}
				return status(OK, new byte[] { 0x00, 0x00, (byte) 0xEE, (byte) 0xEE, (byte) f.data.length,
						(byte) (f.data.length >> 8), (byte) (f.data.length >> 16) });
			default:
				return status(ILLEGAL);
			}
		}

		private byte[] isoCommand(byte[] cmd) {
			int ins = u8(cmd, 1);
			if (ins == 0xA4 && u8(cmd, 2) == 0x04) { // SELECT by DF name
				byte[] name = Arrays.copyOfRange(cmd, 5, 5 + u8(cmd, 4));
				for (Application app : applications.values()) {
					if (Arrays.equals(app.dfName, name)) {
						selected = app;
						selectedFile = null;
						return SW_OK;
					}
				}
				return SW_NOT_FOUND;
			}
			if (ins == 0xA4 && u8(cmd, 2) == 0x00) { // SELECT EF by file id
				int id = (u8(cmd, 5) << 8) | u8(cmd, 6);
				selectedFile = null;
				for (File file : selected == null ? new ArrayList<File>() : selected.files.values()) {
					if (file.isoId == id) {
						selectedFile = file;
					}
				}
				return selectedFile == null ? SW_NOT_FOUND : SW_OK;
			}
			if ((ins == 0xB0 || ins == 0xD6) && selectedFile != null) { // READ / UPDATE BINARY
				int offset = (u8(cmd, 2) << 8) | u8(cmd, 3);
				int length = u8(cmd, 4);
				if (offset + length > selectedFile.data.length) {
					return SW_WRONG_OFFSET;
				}
				if (ins == 0xB0) {
					return concat(Arrays.copyOfRange(selectedFile.data, offset, offset + length), SW_OK);
				}
				System.arraycopy(cmd, 5, selectedFile.data, offset, length);
				return SW_OK;
			}
			return SW_NOT_FOUND;
		}

		private static int le16(byte[] b, int i) {
			return u8(b, i) | (u8(b, i + 1) << 8);
		}

		private static byte[] rotate(byte[] b) {
			return concat(Arrays.copyOfRange(b, 1, b.length), Arrays.copyOf(b, 1));
		}

		/** 3DES, CBC with a zero IV, under the all-zero key. */
		private static byte[] crypt(int mode, byte[] data) {
			try {
				Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
				cipher.init(mode, new SecretKeySpec(new byte[24], "DESede"), new IvParameterSpec(new byte[8]));
				return cipher.doFinal(data);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A peer phone: keeps the NDEF it is sent and pushes the last one it got, else the tag file's
	 * memory; answers LLC connect with a CC PDU and symmetry with a SYMM PDU.
	 */
	static class Peer extends EmulatedCard {
		private byte[] ndef;

		Peer(byte[] atr, byte[] memory) {
			super(atr, memory);
			ndef = memory;
		}

		@Override
		DualCardResponse exchange(byte[] cmd) {
			if (!startsWith(cmd, 0xFE) || cmd.length < 5) {
				return fail();
			}
			switch (u8(cmd, 1)) {
			case 0xBC: // NPP frame: 00, length of 0F and the NDEF, 0F, the NDEF
				if (cmd.length < 8 || ((u8(cmd, 5) << 8) | u8(cmd, 6)) != cmd.length - 7) {
					return fail();
				}
				if (cmd.length == 8) {
					return ok(ndef.clone());
				}
				ndef = Arrays.copyOfRange(cmd, 8, cmd.length);
				return ok(NONE);
			case 0x81: // RF polling start (00) or stop (FF)
				return ok(NONE);
			case 0xB0: // LLC connect: CC
				return ok(new byte[] { 0x06 });
			case 0xB4: // LLC symmetry: SYMM
				return ok(new byte[] { 0x00 });
			default:
				return fail();
			}
		}
	}
}
