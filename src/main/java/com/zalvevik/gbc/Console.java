package com.zalvevik.gbc;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.storage.AppStorage;
import hardware.CameraSource;

/** One emulated Game Boy running a loaded ROM; the emulation itself is done by the core. */
public class Console {
	/** The cartridge's peripherals ("rumble", "tilt", "camera") that get sensor handlers. */
	public final Set<String> consoleSet = new HashSet<>();

	private final Link link;
	private final String romId;
	private final int slot;
	private final NativeCore core;
	private String romName;
	private String consoleType = "auto";
	private int palette;
	private int[] screen;
	private boolean sound, rumble, peerCopy;
	private CameraSource camera;
	private int[] picture;

	Console(Link link, String romId, byte[] rom, int slot) {
		this.link = link;
		this.romId = romId;
		this.slot = slot;
		core = new NativeCore(rom, romId);
	}

	/** Names the ROM (its file name) and reads its battery save. */
	public void openRom(String name) {
		romName = name;
		File file = batteryFile();
		// Only a cartridge with a battery has RAM to restore, and a missing save file leaves it as
		// the core set it.
		if (core.battery && file.exists()) {
			try {
				byte[] data = readFile(file);
				// A shorter file fills only the start of the RAM. A longer one is cut to the RAM's
				// size.
				System.arraycopy(data, 0, core.cartRam, 0, Math.min(data.length, core.cartRam.length));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Names a link peer's console after this device's ROM, for its save states: its battery RAM is the peer's, never saved here. */
	public void setRomName(String name) {
		romName = name;
		peerCopy = true;
	}

	public void saveBattery() {
		// A peer's copy keeps its RAM on the peer, and no file name is known before openRom.
		if (!core.battery || (romName == null) || peerCopy) {
			return;
		}
		try (OutputStream out = new FileOutputStream(batteryFile())) {
			out.write(core.cartRam);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] readFile(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] data = new byte[(int) file.length()];
			in.readFully(data);
			return data;
		}
	}

	private File batteryFile() {
		// The save is named by the ROM's file name, so ROMs opened under the same name share one
		// save.
		return new File(AppStorage.getSaveDirectory(), romName + ".sav");
	}

	/** Turns the console off and on; the stand-in core runs no boot ROM, so 'bootBios' changes nothing. */
	public void reset(boolean bootBios) {
		// The mode is set before the reset so a changed console type takes effect on this reset.
		core.setMode(isCgb(), palette);
		core.reset();
	}

	private boolean isCgb() {
		// "gbc" and "gb" force the mode. Anything else follows the cartridge's own flag.
		return "gbc".equals(consoleType) || (!"gb".equals(consoleType) && core.cgbCartridge);
	}

	/** "gb", "gbc" or "auto" (the cartridge's choice); applied on reset. */
	public void setConsoleType(String type) {
		consoleType = type;
	}

	public void setDmgPalette(int index) {
		palette = index;
		core.setMode(isCgb(), palette);
	}

	/** The GB (256 bytes) and GBC (2304 bytes) boot ROMs; the stand-in core runs no boot ROM code. */
	public void loadBios(byte[] gbBios, byte[] gbcBios) {
	}

	/** Bits of the right, left, up, down, A, B, select and start keys, from bit 0. */
	public void setKeys(int keys) {
		core.setKeys(keys);
	}

	/** 160x144 ARGB pixels that each frame is drawn into, or null for none. */
	public void setScreenBuffer(int[] pixels) {
		screen = pixels;
	}

	public void enableSound(boolean enabled) {
		sound = enabled;
	}

	/** Fills 'out' with one frame of 16-bit stereo sound; returns the count, 0 with sound off. */
	public int readSound(short[] out, int sampleRate) {
		return sound ? core.readSound(out, sampleRate) : 0;
	}

	public CheatManager getCheats() {
		return CheatManager.forRom(romId);
	}

	void setCheats(int[] codes) {
		core.setCheats(codes);
	}

	/** Bits: 1 rumble, 2 tilt, 4 camera. */
	public int getCartridgeFeatures() {
		return core.features;
	}

	/** Runs one frame; returns true while the rumble motor runs. */
	public boolean runFrame() {
		// The field is read once so the null check and the use see the same source even if
		// setCamera runs meanwhile.
		CameraSource camera = this.camera;
		if (camera != null) {
			Bitmap bitmap = camera.takePicture();
			// The buffer is made once and reused for every frame.
			if (picture == null) {
				picture = new int[NativeCore.CAMERA_WIDTH * NativeCore.CAMERA_HEIGHT];
			}
			// The bitmap must be at least CAMERA_WIDTH by CAMERA_HEIGHT, or getPixels throws.
			bitmap.getPixels(picture, 0, NativeCore.CAMERA_WIDTH, 0, 0, NativeCore.CAMERA_WIDTH, NativeCore.CAMERA_HEIGHT);
			core.setPicture(picture);
		}
		return core.runFrame(screen);
	}

	/** One serial byte a frame over the link cable: takes the byte received, returns the byte sent. */
	public int exchangeSerial(int incoming) {
		return core.exchangeSerial(incoming);
	}

	/** Returns 0, or -1 if the file cannot be written. */
	public int saveState(String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(saveStateToMemory());
			return 0;
		} catch (IOException e) {
			return NativeCore.ERROR_IO;
		}
	}

	/** Returns 0, or -3 for another ROM's state, -4 newer, -5 unsupported version, else -1 or -2. */
	public int loadState(String path) {
		try {
			return loadStateFromMemory(readFile(new File(path)));
		} catch (IOException e) {
			return NativeCore.ERROR_IO;
		}
	}

	/** The whole state, as a link peer or a state file gets it. */
	public byte[] saveStateToMemory() {
		return core.saveState();
	}

	/** Returns 0, or the codes of loadState; the state is unchanged on an error. */
	public int loadStateFromMemory(byte[] state) {
		return core.loadState(state);
	}

	/** The file name the ROM was opened with (names its save files). */
	public String getRomName() {
		return romName;
	}

	/** The ROM id, the same on every device for the same ROM bytes. */
	public String getRomHash() {
		return romId;
	}

	/** The same ROM in a new console, added to the link's consoles. */
	public Console duplicate() {
		Console console = link.createConsole(romId, slot);
		console.openRom(romName);
		// The copy takes the same slot, and it joins the list that EmulatorSession runs each
		// frame.
		link.getConsoles().add(console);
		return console;
	}

	public void enableRumble(boolean enabled) {
		rumble = enabled;
	}

	/** Fills 'pattern' with a Vibrator pattern of the rumble since the last call; false if none. */
	public boolean getRumblePattern(long[] pattern) {
		int frames = core.takeRumbleFrames();
		if (!rumble || (frames == 0)) {
			return false;
		}
		// pattern[0] is the delay before the motor starts, so it stays 0. Any later entries are
		// cleared.
		Arrays.fill(pattern, 0);
		// Emulated frames to milliseconds: 60 frames give 60 * 1000 * 70224 / 4194304 = 1004 ms.
		pattern[1] = frames * 1000L * 70224 / 4194304;
		return true;
	}

	/** Tilt of each axis in -150..150. */
	public void setTiltValue(int x, int y) {
		core.setTilt(x, y);
	}

	public void setCamera(CameraSource camera) {
		this.camera = camera;
		if (camera == null) {
			// Without a camera the core is handed no picture.
			core.setPicture(null);
		}
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" rather than throwing when no name was set.
		return core.title.isEmpty() ? String.valueOf(romName) : core.title;
	}
}
