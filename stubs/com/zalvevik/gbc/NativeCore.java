package com.zalvevik.gbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stands in for the native Game Boy core (the JNI library behind Link and Console), which this
 * repository does not hold. No CPU is emulated: it reads the cartridge header, keeps the keys,
 * frame count, work RAM and cartridge (battery) RAM, the rumble motor, tilt and camera picture,
 * draws each frame from that state, gives silent sound, saves and loads its state, exchanges one
 * serial byte a frame and pokes GameShark cheat codes into its memory.
 */
final class NativeCore {
	static final int WIDTH = 160, HEIGHT = 144;
	static final int CAMERA_WIDTH = 128, CAMERA_HEIGHT = 112;
	private static final int STATE_MAGIC = 0x47425353; // "GBSS"
	private static final int STATE_VERSION = 1;
	/** Load errors, as EmulatorActivity.errorMessageFor maps them. */
	static final int ERROR_IO = -1, ERROR_FORMAT = -2, ERROR_OTHER_ROM = -3, ERROR_NEWER = -4, ERROR_VERSION = -5;
	/** Four shades, lightest first, for each DMG palette of setting_dmg_palette_values. */
	private static final int[][] PALETTES = {
			{ 0xFF9BBC0F, 0xFF8BAC0F, 0xFF306230, 0xFF0F380F },
			{ 0xFFFFFFFF, 0xFFAAAAAA, 0xFF555555, 0xFF000000 },
			{ 0xFFE0F8D0, 0xFF88C070, 0xFF346856, 0xFF081820 },
			{ 0xFFF8E8C8, 0xFFD8A878, 0xFF986840, 0xFF402810 },
			{ 0xFFE0F0FF, 0xFF88B0E0, 0xFF3860A0, 0xFF102050 },
	};
	private static final int[] CGB_SHADES = { 0xFFF8F8F8, 0xFF98C0E8, 0xFF5060A0, 0xFF181830 };

	final String title;
	/** Header byte 0x143 asks for Game Boy Color mode. */
	final boolean cgbCartridge;
	/** Bits: 1 rumble, 2 tilt, 4 camera. */
	final int features;
	final boolean battery;
	final byte[] cartRam;
	private final String romHash;
	private final byte[] wram = new byte[0x2000];
	private int[] shades = PALETTES[0];
	private int keys, serialOut, serialIn, tiltX, tiltY, rumbleFrames;
	private long frame;
	private boolean motor;
	private int[] picture;
	/** Decoded codes: value << 16 | address. */
	private volatile int[] cheats = new int[0];

	NativeCore(byte[] rom, String romHash) {
		this.romHash = romHash;
		cgbCartridge = (rom[0x143] & 0x80) != 0;
		int end = 0x134;
		while ((end < (cgbCartridge ? 0x143 : 0x144)) && (rom[end] != 0)) end++;
		title = new String(rom, 0x134, end - 0x134, java.nio.charset.StandardCharsets.US_ASCII).trim();
		int type = rom[0x147] & 0xFF;
		features = ((type >= 0x1C) && (type <= 0x1E) ? 1 : 0) | (type == 0x22 ? 2 : 0) | (type == 0xFC ? 4 : 0);
		battery = Arrays.asList(0x03, 0x06, 0x09, 0x0D, 0x0F, 0x10, 0x13, 0x1B, 0x1E, 0x22, 0xFC, 0xFF).contains(type);
		int[] ramSizes = { 0, 0x800, 0x2000, 0x8000, 0x20000, 0x10000 };
		int ramCode = rom[0x149] & 0xFF;
		int ramSize = (type == 0x05 || type == 0x06) ? 0x200 : (type == 0x22) ? 0x100
				: ramCode < ramSizes.length ? ramSizes[ramCode] : 0;
		cartRam = new byte[ramSize];
	}

	/** Decodes a GameShark code "01VVLLHH" (write VV to HHLL every frame); -1 if unreadable. */
	static int parseCheat(String code) {
		if (!code.matches("01[0-9A-Fa-f]{6}")) return -1;
		int value = Integer.parseInt(code.substring(2, 4), 16);
		int address = Integer.parseInt(code.substring(6, 8) + code.substring(4, 6), 16);
		return value << 16 | address;
	}

	void setCheats(int[] codes) {
		cheats = codes;
	}

	void reset() {
		Arrays.fill(wram, (byte) 0);
		frame = 0;
		motor = false;
		serialOut = serialIn = 0;
	}

	void setMode(boolean cgb, int palette) {
		shades = cgb ? CGB_SHADES : PALETTES[(palette >= 0) && (palette < PALETTES.length) ? palette : 0];
	}

	void setKeys(int keys) {
		this.keys = keys & 0xFF;
	}

	void setTilt(int x, int y) {
		tiltX = x;
		tiltY = y;
	}

	/** 128x112 ARGB camera picture, or null without a camera. */
	void setPicture(int[] pixels) {
		picture = pixels;
	}

	/** A write on the bus: work RAM, cartridge RAM, and the rumble bit of the MBC5 RAM bank register. */
	private void write(int address, int value) {
		if ((address >= 0xC000) && (address < 0xE000)) {
			wram[address - 0xC000] = (byte) value;
		} else if ((address >= 0xA000) && (address < 0xC000) && (cartRam.length > 0)) {
			cartRam[(address - 0xA000) % cartRam.length] = (byte) value;
		} else if ((address >= 0x4000) && (address < 0x6000) && ((features & 1) != 0)) {
			motor = (value & 8) != 0;
		}
	}

	/** Runs one frame and draws it into 'screen' (may be null); returns true while the motor runs. */
	boolean runFrame(int[] screen) {
		frame++;
		for (int cheat : cheats) write(cheat & 0xFFFF, cheat >>> 16);
		// Like a link game, the joypad goes out over the cable
		serialOut = keys;
		if (motor) rumbleFrames++;
		if (screen != null) draw(screen);
		return motor;
	}

	/** Takes rumble frames since the last call. */
	int takeRumbleFrames() {
		int frames = rumbleFrames;
		rumbleFrames = 0;
		return frames;
	}

	int exchangeSerial(int incoming) {
		serialIn = incoming & 0xFF;
		return serialOut;
	}

	/** Fills one frame of silent 16-bit stereo samples; returns their count. */
	int readSound(short[] out, int sampleRate) {
		int count = Math.min(out.length, (int) (sampleRate * 70224L / 4194304) * 2);
		Arrays.fill(out, 0, count, (short) 0);
		return count;
	}

	private void draw(int[] screen) {
		// Work RAM from 0xC000, two bits a pixel, fills rows 0-127
		for (int i = 0; i < WIDTH * 128; i++) {
			screen[i] = shades[(wram[i >> 2] >> (6 - 2 * (i & 3))) & 3];
		}
		int[] picture = this.picture;
		if (picture != null) {
			for (int y = 0; y < CAMERA_HEIGHT; y++) {
				for (int x = 0; x < CAMERA_WIDTH; x++) {
					int c = picture[y * CAMERA_WIDTH + x];
					int luma = ((c >> 16 & 0xFF) * 3 + (c >> 8 & 0xFF) * 6 + (c & 0xFF)) / 10;
					screen[(y + 8) * WIDTH + x + 16] = shades[3 - luma / 64];
				}
			}
		}
		if ((features & 2) != 0) {
			fill(screen, 78 + tiltX / 2, 62 + tiltY / 3, 4, 4, shades[3]);
		}
		// Own keys and the peer's keys (as received over the cable), one square per bit
		fill(screen, 0, 128, WIDTH, 16, shades[0]);
		for (int bit = 0; bit < 8; bit++) {
			fill(screen, bit * 20 + 2, 129, 16, 6, shades[(keys >> bit & 1) != 0 ? 3 : 1]);
			fill(screen, bit * 20 + 2, 137, 16, 6, shades[(serialIn >> bit & 1) != 0 ? 3 : 1]);
		}
	}

	private static void fill(int[] screen, int left, int top, int width, int height, int color) {
		for (int y = Math.max(top, 0); y < Math.min(top + height, HEIGHT); y++) {
			for (int x = Math.max(left, 0); x < Math.min(left + width, WIDTH); x++) {
				screen[y * WIDTH + x] = color;
			}
		}
	}

	byte[] saveState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(STATE_MAGIC);
			out.writeInt(STATE_VERSION);
			out.writeUTF(romHash);
			out.writeLong(frame);
			out.writeInt(keys);
			out.writeInt(serialOut);
			out.writeInt(serialIn);
			out.writeBoolean(motor);
			out.write(wram);
			out.write(cartRam);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Returns 0, or an ERROR_* code with the state left as it was. */
	int loadState(byte[] state) {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(state))) {
			if (in.readInt() != STATE_MAGIC) return ERROR_FORMAT;
			int version = in.readInt();
			if (version > STATE_VERSION) return ERROR_NEWER;
			if (version != STATE_VERSION) return ERROR_VERSION;
			if (!romHash.equals(in.readUTF())) return ERROR_OTHER_ROM;
			long frame = in.readLong();
			int keys = in.readInt(), serialOut = in.readInt(), serialIn = in.readInt();
			boolean motor = in.readBoolean();
			byte[] wram = new byte[this.wram.length], cartRam = new byte[this.cartRam.length];
			in.readFully(wram);
			in.readFully(cartRam);
			this.frame = frame;
			this.keys = keys;
			this.serialOut = serialOut;
			this.serialIn = serialIn;
			this.motor = motor;
			System.arraycopy(wram, 0, this.wram, 0, wram.length);
			System.arraycopy(cartRam, 0, this.cartRam, 0, cartRam.length);
			return 0;
		} catch (IOException e) {
			return ERROR_FORMAT;
		}
	}
}
