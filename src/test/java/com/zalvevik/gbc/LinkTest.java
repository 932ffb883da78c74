/*
 * Checks the Link singleton with made-up ROMs. rom builds a bare cartridge image, load copies it
 * into a buffer from Link.allocateBuffer and returns the id that loadRom gives, and open turns
 * that id into a reset Console. The tests cover ROM ids and cartridge features, saving and loading
 * state, and IPS patching.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	private final Link link = Link.getInstance();

	@After
	public void closeConsoles() {
		// Link is shared by every test, so after each one its current console is cleared and all
		// consoles are closed before the next test opens its own.
		link.currentConsole = null;
		link.closeAll();
	}

	/** A 32 KB ROM whose header has 'title' and cartridge 'type', with 8 KB of RAM. */
	static byte[] rom(String title, int type) {
		// The title goes at 0x134, the type byte at 0x147 and the RAM size code at 0x149, where
		// those fields sit in the Game Boy cartridge header; every other byte stays zero.
		byte[] rom = new byte[0x8000];
		byte[] name = title.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, rom, 0x134, name.length);
		rom[0x147] = (byte) type;
		rom[0x149] = 2;
		return rom;
	}

	static Console open(String title, int type) throws IOException {
		Link link = Link.getInstance();
		// Every caller here passes -1. openRom gives the console the name title plus ".gb", and
		// reset(false) starts it.
		Console console = link.createConsole(load(link, rom(title, type)), -1);
		console.openRom(title + ".gb");
		console.reset(false);
		return console;
	}

	private static String load(Link link, byte[] rom) throws IOException {
		// The 8 MB buffer is larger than any ROM here, so loadRom also gets the ROM's real length.
		ByteBuffer buffer = Link.allocateBuffer(8 * 1024 * 1024);
		buffer.put(rom);
		return link.loadRom(buffer, rom.length);
	}

	@Test
	public void romLoadsWithItsFeaturesAndTheSameIdTwice() throws IOException {
		// Loading identical bytes twice must give the same id, and getRomHash later returns that
		// id. A different title and type must give a different id.
		String id = load(link, rom("RUMBLER", 0x1E));
		assertEquals(id, load(link, rom("RUMBLER", 0x1E)));
		String tiltId = load(link, rom("TILTER", 0x22));
		assertNotEquals(id, tiltId);

		Console console = link.createConsole(id, -1);
		assertEquals("RUMBLER", console.toString());
		// Each cartridge type gets its own features value: 0x1E gives 1, 0x22 gives 2 and 0xFC
		// gives 4.
		assertEquals(1, console.getCartridgeFeatures());
		assertEquals(id, console.getRomHash());
		assertEquals(2, link.createConsole(tiltId, -1).getCartridgeFeatures());
		assertEquals(4, link.createConsole(load(link, rom("CAMERA", 0xFC)), -1).getCartridgeFeatures());
		assertNull(link.createConsole("unknown", -1));
		link.unloadRom(tiltId);
		assertNull(link.createConsole(tiltId, -1));
		// The 0x100 bytes end before the header at 0x134, and loadRom rejects them with an
		// IOException.
		assertThrows(IOException.class, () -> load(link, new byte[0x100]));
	}

	@Test
	public void stateRoundTripsAndAnotherRomsStateIsRefused() throws IOException {
		Console console = open("STATES", 0x03);
		int[] screen = new int[160 * 144];
		console.setScreenBuffer(screen);
		CheatManager cheats = console.getCheats();
		// add returns true for an accepted code. The cheat is attached for one frame, so that
		// frame differs from what a plain reset draws, which the later assertNotEquals relies on.
		// It is cleared before saving, so later frames run without it.
		assertTrue(cheats.add("fill", "015500C0"));
		cheats.attach(console);
		console.runFrame();
		cheats.clear();
		int[] saved = screen.clone();
		String file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "state").getPath();
		assertEquals(0, console.saveState(file));

		// After a reset, one frame must draw a different first pixel. Loading the state (0 means
		// success) and running a frame must then redraw exactly the saved screen.
		console.reset(false);
		console.runFrame();
		assertNotEquals(saved[0], screen[0]);
		assertEquals(0, console.loadState(file));
		console.runFrame();
		assertArrayEquals(saved, screen);

		Console other = open("OTHER", 0x00);
		byte[] before = other.saveStateToMemory();
		// A state saved for another ROM is refused with -3, and the snapshot taken before shows
		// the console is unchanged.
		assertEquals(-3, other.loadState(file));
		assertArrayEquals(before, other.saveStateToMemory());
	}

	@Test
	public void ipsPatchAppliesAndABadOneIsRefused() {
		ByteBuffer buffer = Link.allocateBuffer(0x40);
		byte[] ips = bytes("PATCH", 0, 0, 2, 0, 2, 0xAA, 0xBB, 0, 0, 0x20, 0, 0, 0, 4, 0x77, "EOF");
		// First record: 2 bytes, AA BB, at offset 2. Second record: size zero, which in IPS means
		// a run of 4 copies of 0x77 at offset 0x20. The result 0x24 is the end of that run, 0x20 +
		// 4, which is past the 0x10 size passed in.
		assertEquals(0x24, Link.patch(buffer, 0x10, ips));
		assertEquals((byte) 0xBB, buffer.get(3));
		assertEquals((byte) 0x77, buffer.get(0x23));

		// A good record followed by one cut short: nothing is written
		ByteBuffer untouched = Link.allocateBuffer(0x40);
		// The second record claims 4 bytes at offset 8, but only 0x22 follows and there is no EOF.
		// Byte 1 staying 0 shows the first record was not applied either.
		assertTrue(Link.patch(untouched, 0x10, bytes("PATCH", 0, 0, 1, 0, 1, 0x11, 0, 0, 8, 0, 4, 0x22)) <= 0);
		assertEquals(0, untouched.get(1));
		// A header of PATCX instead of PATCH is refused.
		assertTrue(Link.patch(untouched, 0x10, bytes("PATCX", 0, 0, 1, 0, 1, 0x11, "EOF")) <= 0);
		// Beyond the buffer
		assertTrue(Link.patch(untouched, 0x10, bytes("PATCH", 0, 0, 0x3F, 0, 2, 1, 2, "EOF")) <= 0);
	}

	/**
	 * Packs each String as its ASCII bytes and each Integer as its low byte into one array. The
	 * 64-byte scratch buffer caps the total; writing more throws BufferOverflowException.
	 */
	private static byte[] bytes(Object... parts) {
		ByteBuffer out = ByteBuffer.allocate(64);
		for (Object part : parts) {
			if (part instanceof String) {
				out.put(((String) part).getBytes(StandardCharsets.US_ASCII));
			} else {
				out.put((byte) (int) (Integer) part);
			}
		}
		// position is the count of bytes written, so the array holds just those bytes; rewind
		// moves back to 0 for the read.
		byte[] result = new byte[out.position()];
		out.rewind();
		out.get(result);
		return result;
	}
}
