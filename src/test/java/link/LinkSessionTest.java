/*
 * Runs two emulator devices in one process, linked over a loopback socket through LinkSession, and
 * checks that both emulate the same pair of consoles frame for frame. Each Device builds a
 * one-console Link from a blank ROM carrying a title, then answers the session's messages on the
 * main looper as the emulator activity would: it sends its ROM hash and name, creates the peer's
 * console from the ROM list entry, and sends its state. onFrame counts frames once two consoles
 * are linked and captures every console's state at a chosen frame, so the devices can be compared.
 * waitFor keeps idling the main looper so those messages are handled while the test waits.
 */
package link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvevik.gbc.Console;
import com.zalvevik.gbc.EmulatorSession;
import com.zalvevik.gbc.Link;
import com.zalvevik.gbc.db.RomDatabase;
import com.zalvevik.gbc.db.RomEntry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dao.RomListDao;

@RunWith(RobolectricTestRunner.class)
public class LinkSessionTest {
	/**
	 * The number of linked frames run before states are compared, both at first and after each
	 * runInStep.
	 */
	private static final int FRAMES = 30;
	private static final String ROM_NAME = "LINKTEST.gb";
	private static final Uri ROM_URI = Uri.parse("content://roms/link");

	private final List<Device> devices = new ArrayList<>();

	/** One device: its link, emulator and session, answering the session as EmulatorActivity does. */
	private class Device implements Handler.Callback {
		final Link link = new Link();
		final EmulatorSession emulator = new EmulatorSession(link);
		final LinkSession session;
		/**
		 * error holds the last session error code (0 means none). linkedFrames counts frames
		 * rendered while two consoles are linked, and statesAt is the count at which onFrame
		 * captures states. These fields are written from callbacks and read by the test's polling
		 * loop, hence volatile.
		 */
		volatile int error, linkedFrames, statesAt = FRAMES;
		/**
		 * The message object of the peer's ROM request, which the test expects to be {hash, URI}.
		 */
		volatile Object[] romRequest;
		/** Every console's state after 'statesAt' frames of the session, in the link's order. */
		volatile List<byte[]> states;

		Device(String title) throws IOException {
			byte[] rom = new byte[0x8000];
			// The title goes into a blank 32 KiB ROM at 0x134, the Game Boy header's title field.
			// Devices built with different titles therefore hold different ROMs, which
			// aPeerWithAnotherRomIsRefused relies on.
			System.arraycopy(title.getBytes(), 0, rom, 0x134, title.length());
			ByteBuffer buffer = Link.allocateBuffer(rom.length);
			buffer.put(rom);
			Console console = link.createConsole(link.loadRom(buffer, rom.length), -1);
			console.openRom(title + ".gb");
			console.reset(false);
			link.getConsoles().add(console);
			link.currentConsole = console;
			// The handler runs handleMessage on the main looper, so session messages are handled
			// only while the test idles that looper.
			session = new LinkSession(new Handler(Looper.getMainLooper(), this), roms());
			// With no frame skipping, every emulated frame calls onFrame and is counted.
			emulator.setMaxFrameSkips(0);
			emulator.attachRenderer(null, this::onFrame);
			devices.add(this);
		}

		private void onFrame() {
			// Frames count only once both consoles are linked. At exactly statesAt, every
			// console's state is saved in the link's order, and the list is published in one
			// write, so the test never sees a half-filled list.
			if ((link.getConsoles().size() == 2) && (++linkedFrames == statesAt)) {
				List<byte[]> states = new ArrayList<>();
				for (Console console : link.getConsoles()) {
					states.add(console.saveStateToMemory());
				}
				this.states = states;
			}
		}

		@Override
		public boolean handleMessage(Message message) {
			if (message.what == LinkSession.MSG_STATE_REQUEST) {
				// A late answer: the device answered first sends its first frame before the other answers.
				LockSupport.parkNanos(200_000_000L);
			}
			// Holds the same emulator lock that change() takes while the link's consoles or the
			// session are touched.
			emulator.lock();
			try {
				switch (message.what) {
				case LinkSession.MSG_SESSION_EVENT:
					emulator.setLinkSession(session);
					break;
				case LinkSession.MSG_SESSION_ERROR:
					error = message.arg1;
					break;
				case LinkSession.MSG_ROM_INFO_REQUEST:
					session.sendRomState(link.currentConsole.getRomHash(), link.currentConsole.getRomName());
					break;
				case LinkSession.MSG_ROM_REQUEST: {
					romRequest = (Object[]) message.obj;
					// The second argument is 1 on the host and 0 on the client, which matches the
					// later assertions that both devices list the host's console first.
					Console console = link.createConsole((String) romRequest[0], session.isServer() ? 1 : 0);
					console.reset(false);
					session.addConsole(console);
					break;
				}
				case LinkSession.MSG_STATE_REQUEST:
					session.sendSave(link.currentConsole.saveStateToMemory());
					break;
				}
			} catch (IOException e) {
				// A failed send fails the test instead of being dropped.
				throw new AssertionError(e);
			} finally {
				emulator.unlock();
			}
			return true;
		}
	}

	@After
	public void tearDown() throws Exception {
		for (Device device : devices) {
			device.session.close(device.link);
			device.emulator.shutdown();
		}
		// The database outlives the test
		Executors.newSingleThreadExecutor().submit(() -> roms().delete(ROM_NAME)).get();
	}

	private static RomListDao roms() {
		return RomDatabase.getInstance(RuntimeEnvironment.getApplication()).romListDao();
	}

	private static void connect(Device host, Device client) throws IOException {
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client. The host
		// is listening before the client connects to that port.
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		host.session.host(serverSocket);
		client.session.connect(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20 seconds. Each pass idles the main looper so queued session messages
		// are handled, then sleeps 10 ms while the emulator threads run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void bothDevicesRunBothConsolesInStep() throws Exception {
		// Room refuses the main thread
		Executors.newSingleThreadExecutor().submit(() -> roms().insert(new RomEntry(ROM_NAME, ROM_URI))).get();
		Device host = new Device("LINKTEST");
		Device client = new Device("LINKTEST");
		// Different keys on each side (0x11 and 0x82) give the two players different inputs. Equal
		// states on both devices then show that each applies the other's input, and the two
		// consoles' states differ from each other.
		host.emulator.setKeys(0x11);
		client.emulator.setKeys(0x82);
		connect(host, client);
		waitFor(() -> (host.states != null) && (client.states != null));

		assertTrue(host.session.isServer());
		assertFalse(client.session.isServer());
		// Each asked for the other's ROM, found by name in the ROM list.
		assertArrayEquals(new Object[] { host.link.currentConsole.getRomHash(), ROM_URI }, client.romRequest);
		assertArrayEquals(new Object[] { client.link.currentConsole.getRomHash(), ROM_URI }, host.romRequest);
		// Both list the host's console first and hold the same states, though the players differ.
		assertTrue(host.link.getConsoles().indexOf(host.link.currentConsole) == 0);
		assertTrue(client.link.getConsoles().indexOf(client.link.currentConsole) == 1);
		assertEquals(2, host.states.size());
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(host.states.get(i), client.states.get(i));
		}
		// The two consoles' states differ, so the matching lists are not just two copies of one
		// console.
		assertFalse(Arrays.equals(host.states.get(0), host.states.get(1)));

		// A reset on one side and a state loaded on the other, as EmulatorActivity does them,
		// reach the same console on the peer at the same frame: the device's own console, then
		// the peer's copy, shown by "Switch console".
		Console hostOwn = host.link.currentConsole, clientOwn = client.link.currentConsole;
		// In the first round the host resets its own console while the client loads a state into
		// its own. In the second, each switches to the peer's copy and does the opposite, and
		// runInStep checks both devices still match after each round.
		change(host, hostOwn, null);
		change(client, clientOwn, client.states.get(1));
		runInStep(host, client);
		change(host, host.link.getConsoles().get(1), host.states.get(1));
		change(client, client.link.getConsoles().get(0), null);
		runInStep(host, client);
		// A state saved from the peer's copy goes under this device's name of the ROM.
		assertEquals(hostOwn.getRomName(), host.link.currentConsole.getRomName());
		// Neither side reported a session error during the whole run.
		assertEquals(0, host.error + client.error);
	}

	/** Shows 'console' and, as EmulatorActivity does, resets it or loads 'state' into it. */
	private static void change(Device device, Console console, byte[] state) throws IOException {
		// Holding the lock keeps the console switch and the reset or load between frames. The
		// session is told of the reset, or sent the state, so the peer applies the same change to
		// its copy.
		device.emulator.lock();
		device.link.currentConsole = console;
		if (state == null) {
			console.reset(false);
			device.session.reset();
		} else {
			console.loadStateFromMemory(state);
			device.session.sendSave(state);
		}
		device.emulator.unlock();
	}

	private static void runInStep(Device host, Device client) throws InterruptedException {
		// Aims FRAMES frames past whichever device is further ahead, so both capture at a frame
		// neither has reached yet. For example, linkedFrames of 75 and 72 give 105.
		int statesAt = Math.max(host.linkedFrames, client.linkedFrames) + FRAMES;
		// The old states are cleared before the new target is set, so waitFor waits for fresh
		// captures.
		host.states = client.states = null;
		host.statesAt = client.statesAt = statesAt;
		waitFor(() -> (host.states != null) && (client.states != null));
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(host.states.get(i), client.states.get(i));
		}
	}

	@Test
	public void aPeerWithAnotherRomIsRefused() throws Exception {
		Device host = new Device("LINKTEST");
		Device client = new Device("OTHERGAME");
		connect(host, client);
		// Different titles give different ROMs, and both sides report ERROR_ROM_MISMATCH.
		waitFor(() -> (host.error != 0) && (client.error != 0));
		assertEquals(LinkSession.ERROR_ROM_MISMATCH, host.error);
		assertEquals(LinkSession.ERROR_ROM_MISMATCH, client.error);
	}

	@Test
	public void aDroppedPeerIsReported() throws Exception {
		Device host = new Device("LINKTEST");
		Device client = new Device("LINKTEST");
		connect(host, client);
		// Waiting for a first linked frame ensures the link is up before the client closes. Only
		// the host reports ERROR_DISCONNECTED; the side that closed reports nothing.
		waitFor(() -> host.linkedFrames > 0);
		client.session.close(client.link);
		waitFor(() -> host.error != 0);
		assertEquals(LinkSession.ERROR_DISCONNECTED, host.error);
		assertEquals(0, client.error);
	}
}
