package com.zalvevik.gbc;

import android.graphics.Bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The loaded ROMs and the consoles joined by the link cable; one for the whole app. */
public class Link {
	private static final Link instance = new Link();

	/** The console that gets the keys, screen and sound. */
	public volatile Console currentConsole;

	/**
	 * The emulation thread iterates this list while other threads add and remove. Each loop sees a
	 * snapshot.
	 */
	private final List<Console> consoles = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> roms = new HashMap<>();

	public static Link getInstance() {
		return instance;
	}

	public List<Console> getConsoles() {
		return consoles;
	}

	public int getCurrentIndex() {
		return consoles.indexOf(currentConsole);
	}

	/** Reads a ROM of 'length' bytes from 'buffer'; returns its id, the same for the same bytes. */
	public synchronized String loadRom(ByteBuffer buffer, int length) throws IOException {
		if (length < 0x150) {
			throw new IOException("Not a Game Boy ROM");
		}
		byte[] rom = new byte[length];
		((ByteBuffer) buffer.duplicate().rewind()).get(rom);
		StringBuilder id = new StringBuilder();
		try {
			// SHA-1 in hex, 40 characters, so peers loading the same bytes agree on the id.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(rom)) {
				id.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		// Loading the same ROM again replaces its entry under the same id.
		roms.put(id.toString(), rom);
		return id.toString();
	}

	public synchronized void unloadRom(String romId) {
		roms.remove(romId);
	}

	/** A new console for a loaded ROM, or null if no ROM has that id; 'slot' is its cable port, -1 if none. */
	public synchronized Console createConsole(String romId, int slot) {
		byte[] rom = roms.get(romId);
		return (rom == null) ? null : new Console(this, romId, rom, slot);
	}

	/** Turns a console off: its battery save is written and it leaves the list. */
	public void closeConsole(Console console) {
		console.saveBattery();
		consoles.remove(console);
	}

	public synchronized void closeAll() {
		for (Console console : consoles) {
			console.saveBattery();
		}
		consoles.clear();
		roms.clear();
	}

	/** The stand-in core attaches no Game Boy Printer, so nothing is ever printed. */
	public int getPrintingHeight() {
		return 0;
	}

	public void getPrinting(Bitmap bitmap) {
	}

	/** A buffer for loading a ROM; loadRom and patch read it. */
	public static ByteBuffer allocateBuffer(int capacity) {
		return ByteBuffer.allocateDirect(capacity);
	}

	/** Direct buffers are freed by the collector; nothing else holds them. */
	public static void deallocateBuffer(ByteBuffer buffer) {
	}

	/**
	 * Applies an IPS patch to the first 'length' bytes of 'buffer'; returns the patched length,
	 * or 0 or less (buffer untouched) if the patch is bad or does not fit.
	 */
	public static int patch(ByteBuffer buffer, int length, byte[] ips) {
		// A dry run checks the whole patch first, so a bad patch leaves the buffer untouched. Only
		// then are the bytes written.
		int result = applyIps(buffer, length, ips, false);
		return (result > 0) ? applyIps(buffer, length, ips, true) : result;
	}

	private static int applyIps(ByteBuffer buffer, int length, byte[] ips, boolean write) {
		// At least "PATCH" plus the 3-byte "EOF" marker.
		if ((ips.length < 8) || !new String(ips, 0, 5, java.nio.charset.StandardCharsets.US_ASCII).equals("PATCH")) {
			return 0;
		}
		int end = length;
		for (int pos = 5; pos + 3 <= ips.length; ) {
			int offset = readInt(ips, pos, 3);
			pos += 3;
			if (offset == 0x454F46) {
				// "EOF", optionally followed by the length to truncate to
				if (pos + 3 <= ips.length) {
					end = readInt(ips, pos, 3);
				}
				// The truncation length replaces the grown length even when shorter. It still must
				// fit the buffer.
				return (end <= buffer.capacity()) ? end : -1;
			}
			if (pos + 2 > ips.length) {
				return -1;
			}
			int size = readInt(ips, pos, 2);
			pos += 2;
			// A size of 0 marks a run: a 2-byte count, then one byte repeated that many times.
			boolean rle = (size == 0);
			if (rle) {
				if (pos + 3 > ips.length) {
					return -1;
				}
				size = readInt(ips, pos, 2);
			} else if (pos + size > ips.length) {
				return -1;
			}
			// A record may write past 'length' but never past the buffer's capacity.
			if (offset + size > buffer.capacity()) {
				return -1;
			}
			if (write) {
				for (int i = 0; i < size; i++) {
					buffer.put(offset + i, rle ? ips[pos + 2] : ips[pos + i]);
				}
			}
			pos += rle ? 3 : size;
			// The result grows to cover written bytes: length 0x8000 with 0x20 bytes at 0x7FF0
			// gives 0x8010.
			end = Math.max(end, offset + size);
		}
		// Data that runs out before "EOF" makes the patch invalid.
		return -1;
	}

	/**
	 * Big-endian: bytes 01 02 03 read as 0x010203.
	 */
	private static int readInt(byte[] data, int pos, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << 8) | (data[pos + i] & 0xFF);
		}
		return value;
	}
}
