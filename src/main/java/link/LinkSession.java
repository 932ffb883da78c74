package link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.zalvevik.gbc.Console;
import com.zalvevik.gbc.Link;
import com.zalvevik.gbc.db.RomEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dao.RomListDao;

/**
 * Link play with a peer device over TCP or Bluetooth. Each device runs both players' consoles in
 * lockstep: they start from the same states and, each frame, get the same keys and serial bytes,
 * so only what each player does crosses the connection. Messages for the activity go to the
 * handler with the MSG_* codes.
 */
public class LinkSession {
	/** The codes EmulatorActivity reads: peer connected, error (arg1), ROM info, ROM and state requests. */
	static final int MSG_SESSION_EVENT = 1, MSG_SESSION_ERROR = 2, MSG_ROM_INFO_REQUEST = 3,
			MSG_ROM_REQUEST = 4, MSG_STATE_REQUEST = 5;
	/** Error codes of MSG_SESSION_ERROR. */
	public static final int ERROR_INCOMPATIBLE = 1, ERROR_ROM_MISMATCH = 2, ERROR_DISCONNECTED = 3;

	/**
	 * Sent in HELLO; a peer with any other value ends the session with ERROR_INCOMPATIBLE, so
	 * change it whenever the message format changes.
	 */
	private static final int VERSION = 1;
	/**
	 * Both devices must use the same UUID, since the client finds the server's RFCOMM service by
	 * it.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("d01a97c5-f741-4aca-ba92-84626396995b");
	private static final String SERVICE_NAME = "GBC link";
	// Message types on the stream; STATE and RESET tell first whether they change the receiver's own console
	private static final int HELLO = 0, ROM_INFO_REQUEST = 1, ROM_INFO = 2, STATE_REQUEST = 3,
			STATE = 4, RESET = 5, FRAME = 6;
	/** How long the emulation thread waits for the peer's frame before letting the emulator go on. */
	private static final long FRAME_WAIT_MILLIS = 50;
	/** Stands for RESET in the frame queue, which also holds frames (int[]) and states (byte[]). */
	private static final Object RESET_MARK = new Object();

	private final Handler handler;
	private final RomListDao roms;
	/**
	 * Filled by the reading thread and drained by the emulation thread. It holds int[] frames of
	 * {keys, serial}, byte[] states and RESET_MARK for the peer's console, and Object[] wrapping a
	 * change for this device's console.
	 */
	private final BlockingQueue<Object> frames = new LinkedBlockingQueue<>();
	private boolean server;
	private Closeable listener, connection;
	private DataOutputStream out;
	private boolean closed, failed, started, pending, stateRequested;
	private String ownHash;
	/** The peer's console as this device runs it, and this device's own. */
	private Console peer, local;
	private Link link;
	private int sentKeys, sentSerial, serial;
	/** A reset or state of a console, redone, to apply again after the pending frame. */
	private Object redo;
	private Console redone;

	public LinkSession(Handler handler, RomListDao roms) {
		this.handler = handler;
		this.roms = roms;
	}

	public boolean isServer() {
		return server;
	}

	/** Waits in the background for one peer on 'serverSocket'. */
	public void host(ServerSocket serverSocket) {
		server = true;
		listener = serverSocket;
		start(() -> {
			Socket socket = serverSocket.accept();
			// Only one peer per session: no second accept is made.
			serverSocket.close();
			return attach(socket, socket.getInputStream(), socket.getOutputStream());
		});
	}

	/** Connects in the background to a peer hosting at 'address'. */
	public void connect(InetAddress address, int port) {
		Socket socket = new Socket();
		// Kept before the thread starts so close() can close the socket and abort a blocking
		// connect.
		connection = socket;
		start(() -> {
			socket.connect(new InetSocketAddress(address, port));
			// Frames are a few bytes each; without this they could be held back and batched,
			// stalling the lockstep.
			socket.setTcpNoDelay(true);
			return attach(socket, socket.getInputStream(), socket.getOutputStream());
		});
	}

	/** Waits in the background for one peer to connect over Bluetooth. */
	public void advertise() throws IOException {
		server = true;
		BluetoothServerSocket serverSocket = BluetoothAdapter.getDefaultAdapter()
				.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
		listener = serverSocket;
		start(() -> {
			BluetoothSocket socket = serverSocket.accept();
			serverSocket.close();
			return attach(socket, socket.getInputStream(), socket.getOutputStream());
		});
	}

	/** Connects in the background to the Bluetooth device at 'address', which advertises. */
	public void connectDevice(String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERVICE_UUID);
		connection = socket;
		start(() -> {
			// Discovery slows a connection down
			adapter.cancelDiscovery();
			socket.connect();
			return attach(socket, socket.getInputStream(), socket.getOutputStream());
		});
	}

	/** Answers the peer's ROM info request. */
	public void sendRomState(String hash, String name) throws IOException {
		synchronized (this) {
			out.writeByte(ROM_INFO);
			out.writeUTF(hash);
			out.writeUTF(name);
			out.flush();
			// Only now may the peer's ROM be compared: a mismatch ends the session, and the peer
			// must have this ROM's info first to report the mismatch too.
			ownHash = hash;
			// Wakes onRomInfo, which waits for ownHash.
			notifyAll();
		}
	}

	/** Sends the shown console's state: this device's, asked for at the start, or one loaded during the session. */
	public synchronized void sendSave(byte[] state) throws IOException {
		Console console = shown();
		out.writeByte(STATE);
		// True when the changed console is the peer's, which on the receiving device is its own.
		out.writeBoolean(console == peer);
		out.writeInt(state.length);
		out.write(state);
		out.flush();
		// The peer's copy starts from the answer to its request: it is not applied again.
		if (!stateRequested) {
			redo(console, state);
		}
		// Only the first save after a STATE_REQUEST is the requested answer; later ones are loads
		// made during the session and get redone.
		stateRequested = false;
	}

	/** Takes the console opened for the peer's ROM and asks the peer for the state to put in it. */
	public synchronized void addConsole(Console console) throws IOException {
		peer = console;
		send(STATE_REQUEST);
	}

	/** Resets the same console on the peer as the shown one, which the caller has just reset. */
	public synchronized void reset() throws IOException {
		Console console = shown();
		out.writeByte(RESET);
		out.writeBoolean(console == peer);
		out.flush();
		redo(console, RESET_MARK);
	}

	/** The console the caller changed: the shown one, which "Switch console" can make the peer's. */
	private Console shown() {
		// Until exchangeKeys first runs, link is null and this device's console is the shown one.
		return ((link != null) && (link.currentConsole == peer)) ? peer : local;
	}

	/**
	 * The peer applies a reset or state to the same console before its next frame; if this device
	 * has sent a frame that has not run yet, the console gets the change again after that frame.
	 */
	private void redo(Console console, Object change) {
		if (pending) {
			redone = console;
			redo = change;
		}
	}

	private static void apply(Console console, Object change) {
		if (change == RESET_MARK) {
			console.reset(false);
		} else {
			console.loadStateFromMemory((byte[]) change);
		}
	}

	/** Ends the session and closes the peer's console. */
	public void close(Link link) {
		synchronized (this) {
			closed = true;
			notifyAll();
		}
		// Closing the sockets unblocks accept, connect or read on the link thread, which then ends
		// with an IOException; fail() reports nothing because closed is already set.
		closeQuietly(listener);
		closeQuietly(connection);
		if (peer != null) {
			link.closeConsole(peer);
		}
	}

	/**
	 * On the emulation thread before each frame, with this device's keys: returns false, and no
	 * console may run, until the session has started and the peer's keys for this frame are here;
	 * then both players' keys and serial bytes are in their consoles.
	 */
	public boolean exchangeKeys(Link link, int keys) {
		synchronized (this) {
			// No frame is sent before the peer's state is loaded, so both devices start their
			// consoles alike.
			if (!started || closed) {
				return false;
			}
			if (local == null) {
				// Both devices list the server's console first, so they run the same pair alike.
				this.link = link;
				local = link.getConsoles().get(0);
				// The peer's ROM is this device's by its hash: its copy's states go under this name.
				peer.setRomName(local.getRomName());
				// Example: the server's list becomes [local, peer] and the client's [peer, local],
				// so both read [server's console, client's console].
				link.getConsoles().add(server ? 1 : 0, peer);
			}
			// Only one frame is in flight. After a call that returned false on timeout, the next
			// call waits for the same peer frame without sending again.
			if (!pending) {
				if (redo != null) {
					// A change made while the previous frame was pending is applied only now,
					// after that frame, which is where the peer applied it.
					apply(redone, redo);
					redo = null;
				}
				sentKeys = keys;
				sentSerial = serial;
				try {
					out.writeByte(FRAME);
					// writeByte keeps the low 8 bits and the peer reads them unsigned, so keys and
					// serial must fit in 0 to 255.
					out.writeByte(keys);
					out.writeByte(serial);
					out.flush();
				} catch (IOException e) {
					// The reading thread reports the lost peer.
					return false;
				}
				pending = true;
			}
		}
		Object next;
		try {
			// Resets and states queued ahead of the frame are applied in order before it. Each
			// poll waits up to 50 ms; a null ends the wait with pending still set.
			while (((next = frames.poll(FRAME_WAIT_MILLIS, TimeUnit.MILLISECONDS)) != null)
					&& !(next instanceof int[])) {
				// A change the peer made to its copy of this device's console comes wrapped.
				if (next instanceof Object[]) {
					apply(local, ((Object[]) next)[0]);
				} else {
					apply(peer, next);
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the thread's owner.
			Thread.currentThread().interrupt();
			return false;
		}
		if (next == null) {
			return false;
		}
		int[] frame = (int[]) next;
		synchronized (this) {
			// Each console gets the byte the other one sent a frame ago: this device's from the
			// peer, the peer's copy the one this device sent with the same frame.
			serial = local.exchangeSerial(frame[1]);
			peer.exchangeSerial(sentSerial);
			local.setKeys(sentKeys);
			peer.setKeys(frame[0]);
			pending = false;
		}
		return true;
	}

	private interface Connector {
		/** Connects; returns the stream from the peer. */
		InputStream connect() throws IOException;
	}

	private void start(Connector connector) {
		new Thread(() -> {
			try {
				talk(new DataInputStream(new BufferedInputStream(connector.connect())));
			} catch (IOException e) {
				fail(ERROR_DISCONNECTED);
			} finally {
				// Whatever way talk ends, the socket is closed so the peer sees the disconnect.
				closeQuietly(connection);
			}
		}, "link").start();
	}

	private synchronized InputStream attach(Closeable socket, InputStream in, OutputStream out)
			throws IOException {
		connection = socket;
		// close() ran before the connection was made. Storing the socket first lets the finally
		// block in start() close it.
		if (closed) {
			throw new IOException("Session closed");
		}
		this.out = new DataOutputStream(new BufferedOutputStream(out));
		return in;
	}

	/** The protocol, from the handshake on; returns when the session fails. */
	private void talk(DataInputStream in) throws IOException {
		synchronized (this) {
			out.writeByte(HELLO);
			out.writeInt(VERSION);
			out.flush();
		}
		// A different first byte or version both end the session with ERROR_INCOMPATIBLE.
		if ((in.readByte() != HELLO) || (in.readInt() != VERSION)) {
			fail(ERROR_INCOMPATIBLE);
			return;
		}
		// Each side asks for the other's ROM info right after the handshake.
		send(ROM_INFO_REQUEST);
		while (true) {
			switch (in.readByte()) {
			case ROM_INFO_REQUEST:
				handler.sendEmptyMessage(MSG_ROM_INFO_REQUEST);
				break;
			case ROM_INFO:
				if (!onRomInfo(in.readUTF(), in.readUTF())) {
					return;
				}
				break;
			case STATE_REQUEST:
				synchronized (this) {
					stateRequested = true;
				}
				handler.sendEmptyMessage(MSG_STATE_REQUEST);
				break;
			case STATE: {
				boolean own = in.readBoolean();
				byte[] state = new byte[in.readInt()];
				in.readFully(state);
				// Once frames run, a state the peer loads is applied between frames like a reset.
				if (started) {
					frames.add(own ? new Object[] { state } : state);
				} else if (!onState(state)) {
					return;
				}
				break;
			}
			case RESET:
				frames.add(in.readBoolean() ? new Object[] { RESET_MARK } : RESET_MARK);
				break;
			case FRAME:
				frames.add(new int[] { in.readUnsignedByte(), in.readUnsignedByte() });
				break;
			default:
				fail(ERROR_INCOMPATIBLE);
				return;
			}
		}
	}

	/** Compares the peer's ROM with this device's; if they match, has the activity open it. */
	private boolean onRomInfo(String hash, String name) {
		// Looked up before waiting. With no ROM of that name here the entry is null, and the
		// request carries a null Uri.
		RomEntry entry = roms.find(name);
		synchronized (this) {
			// Waits until sendRomState has sent this device's info or the session closes.
			while ((ownHash == null) && !closed) {
				try {
					wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
			if (closed) {
				return false;
			}
			if (!ownHash.equals(hash)) {
				fail(ERROR_ROM_MISMATCH);
				return false;
			}
		}
		// The emulator holds its frames from here on, so the state sent for this device's console
		// is the state the peer's copy starts from.
		handler.sendEmptyMessage(MSG_SESSION_EVENT);
		handler.obtainMessage(MSG_ROM_REQUEST, new Object[] { hash, (entry != null) ? entry.uri : null })
				.sendToTarget();
		return true;
	}

	private synchronized boolean onState(byte[] state) {
		// Any nonzero result counts as a failed load; started is set only after a successful one.
		if (peer.loadStateFromMemory(state) != 0) {
			fail(ERROR_INCOMPATIBLE);
			return false;
		}
		started = true;
		return true;
	}

	private synchronized void send(int type) throws IOException {
		out.writeByte(type);
		out.flush();
	}

	private synchronized void fail(int error) {
		// Only the first error is reported, and none once the session is closed.
		if (!closed && !failed) {
			failed = true;
			handler.obtainMessage(MSG_SESSION_ERROR, error, 0).sendToTarget();
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
