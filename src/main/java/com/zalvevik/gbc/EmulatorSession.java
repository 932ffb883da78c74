package com.zalvevik.gbc;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import app.graphics.GraphicsRenderer;
import link.LinkSession;

/**
 * The emulation thread: runs the link's consoles frame by frame at the Game Boy's rate, shows and
 * plays the current one, and runs the tasks posted to it between frames.
 */
public class EmulatorSession {
	/** Called on the emulation thread when a frame is ready to be drawn. */
	public interface FrameListener {
		void onFrame();
	}

	/** Told when the emulation starts and stops running. */
	public interface LifecycleListener {
		void onStart();

		void onStop();
	}

	/** Told after each frame in which the current console's rumble motor runs. */
	public interface RumbleListener {
		void applyRumble();
	}

	/** 4194304 clocks a second, 70224 a frame. */
	private static final double FRAME_RATE = 4194304.0 / 70224;
	private static final int KEY_A = 0x10, KEY_B = 0x20, TURBO_A = 0x1000, TURBO_B = 0x2000;

	private final Link link;
	private final Thread thread;
	private final ArrayList<Runnable> tasks = new ArrayList<>();
	private final int[] screen = new int[NativeCore.WIDTH * NativeCore.HEIGHT];
	private int lockCount;
	private boolean inFrame, paused, stopped, redraw;
	private volatile int keys;
	private int trackballKeys, trackballFrames;
	private volatile float speed = 1;
	private volatile int maxFrameSkips = 2;
	private volatile AudioTrack audioTrack;
	private short[] samples;
	private GraphicsRenderer.Texture texture;
	private FrameListener frameListener;
	private Rect videoRect;
	private LifecycleListener lifecycleListener, startedListener;
	private volatile RumbleListener rumbleListener;
	private volatile LinkSession linkSession;
	private Console shownConsole;
	private long frameCount;
	private int serialByte;

	public EmulatorSession(Link link) {
		this.link = link;
		thread = new Thread(this::run, "emulator");
		thread.start();
	}

	public Console getConsole() {
		return link.currentConsole;
	}

	/** Keeps frames from running until unlock; waits for a running frame to end. Nests. */
	public synchronized void lock() {
		lockCount++;
		// The emulation thread may lock from inside its own frame, for example through screenshot
		// from a frame listener. Waiting there would wait on itself forever.
		while (inFrame && (Thread.currentThread() != thread)) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The count stays raised even when interrupted, so the caller must still unlock.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized void unlock() {
		lockCount--;
		notifyAll();
	}

	public synchronized void pause() {
		paused = true;
		notifyAll();
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	/** Runs the posted tasks, stops the emulation and ends the thread. */
	public void shutdown() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		// shutdown called from a task on the emulation thread cannot join itself. The loop ends
		// once the task returns.
		if (Thread.currentThread() != thread) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Runs 'task' on the emulation thread between frames. */
	public synchronized void post(Runnable task) {
		tasks.add(task);
		notifyAll();
	}

	/** Console key bits; 0x1000 and 0x2000 press A and B on every other frame. */
	public void setKeys(int keys) {
		this.keys = keys;
	}

	/** Trackball motion presses the d-pad for a few frames. */
	public synchronized void onTrackball(float x, float y) {
		// Right and left are bits 1 and 2, up and down 4 and 8. Motion under 0.1 on an axis
		// releases it.
		trackballKeys = (x > 0.1f ? 1 : x < -0.1f ? 2 : 0) | (y < -0.1f ? 4 : y > 0.1f ? 8 : 0);
		// The keys stay pressed for 6 frames after the last motion, about 100 ms.
		trackballFrames = 6;
	}

	public void setFastForwardSpeed(float speed) {
		this.speed = speed;
	}

	/** Frames behind time may skip drawing, at most this many in a row. */
	public void setMaxFrameSkips(int maxFrameSkips) {
		this.maxFrameSkips = maxFrameSkips;
	}

	public void setAudioTrack(AudioTrack track) {
		audioTrack = track;
	}

	public synchronized void setLifecycleListener(LifecycleListener listener) {
		lifecycleListener = listener;
		notifyAll();
	}

	public void setRumbleListener(RumbleListener listener) {
		rumbleListener = listener;
	}

	/** While set, frames run in step with the session's peer, or null. */
	public void setLinkSession(LinkSession session) {
		linkSession = session;
	}

	/** Shows the frames in 'texture' (160x144), calling 'listener' for each one to draw. */
	public synchronized void attachRenderer(GraphicsRenderer.Texture texture, FrameListener listener) {
		this.texture = texture;
		frameListener = listener;
		redraw = true;
	}

	public synchronized void detachRenderer(GraphicsRenderer renderer) {
		texture = null;
		frameListener = null;
	}

	/** Sets where the screen goes and draws the last frame again. */
	public synchronized void draw(GraphicsRenderer renderer, Rect videoRect) {
		this.videoRect = videoRect;
		redraw = true;
	}

	/** Draws the last frame into the video rectangle; called from FrameListener.onFrame. */
	public void renderFrame(GraphicsRenderer renderer) {
		GraphicsRenderer.Texture texture = this.texture;
		Rect videoRect = this.videoRect;
		if ((texture != null) && (videoRect != null)) {
			renderer.updateTexture(texture, screen, NativeCore.WIDTH, NativeCore.HEIGHT);
			renderer.drawTexture(texture, videoRect);
		}
	}

	public Bitmap screenshot() {
		lock();
		try {
			return Bitmap.createBitmap(screen, NativeCore.WIDTH, NativeCore.HEIGHT, Bitmap.Config.ARGB_8888);
		} finally {
			unlock();
		}
	}

	private void run() {
		long due = System.nanoTime();
		int skipped = 0;
		while (true) {
			Runnable task = null;
			LifecycleListener stop = null, start = null;
			FrameListener redrawListener = null;
			boolean frame = false;
			synchronized (this) {
				// Stopping makes 'running' false, so onStop is called before the loop breaks.
				// Posted tasks are all run before the break.
				boolean running = !paused && !stopped && (link.currentConsole != null);
				LifecycleListener wanted = running ? lifecycleListener : null;
				// A listener change takes priority: the old listener is stopped and the new one
				// started before any task or frame.
				if (wanted != startedListener) {
					stop = startedListener;
					start = wanted;
					startedListener = wanted;
				} else if (!tasks.isEmpty()) {
					task = tasks.remove(0);
				} else if (stopped) {
					break;
				} else if (running && (lockCount == 0)) {
					frame = inFrame = true;
				} else if (redraw && (frameListener != null)) {
					redraw = false;
					redrawListener = frameListener;
				} else {
					// After idling, the schedule restarts from now, so resuming does not skip
					// frames to catch up.
					waitQuietly(50);
					due = System.nanoTime();
					skipped = 0;
				}
			}
			// Callbacks and tasks run outside the monitor, so other threads calling lock, post or
			// pause are not blocked by them.
			if (stop != null) {
				stop.onStop();
			}
			if (start != null) {
				start.onStart();
			}
			if (task != null) {
				task.run();
			}
			if (redrawListener != null) {
				redrawListener.onFrame();
			}
			if (frame) {
				// At speed 1 this is 1e9 / 59.73, about 16.74 ms. At speed 2 it is about 8.37 ms.
				long frameNanos = (long) (1e9 / (FRAME_RATE * speed));
				long late = System.nanoTime() - due;
				// Frames behind time skip drawing to catch up, but never more than maxFrameSkips in a row
				boolean draw = (late < frameNanos) || (skipped >= maxFrameSkips);
				try {
					runFrame(draw);
				} finally {
					synchronized (this) {
						inFrame = false;
						notifyAll();
					}
				}
				skipped = draw ? 0 : skipped + 1;
				due += frameNanos;
				// More than a second behind, the schedule restarts rather than racing through the
				// backlog.
				if (late > 1000000000L) {
					due = System.nanoTime();
				}
				synchronized (this) {
					long wait = (due - System.nanoTime()) / 1000000;
					// Pending tasks and a stop are handled without sleeping out the rest of the
					// frame.
					if ((wait > 0) && tasks.isEmpty() && !stopped) {
						waitQuietly(wait);
					}
				}
			}
		}
	}

	private void waitQuietly(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
			stopped = true;
		}
	}

	private void runFrame(boolean draw) {
		Console current = link.currentConsole;
		if (current == null) {
			return;
		}
		// All consoles share one screen array, so only the current one may draw into it.
		if (current != shownConsole) {
			if (shownConsole != null) {
				shownConsole.setScreenBuffer(null);
			}
			current.setScreenBuffer(screen);
			shownConsole = current;
		}
		int keys = this.keys;
		// The trackball fields are also written by onTrackball on another thread.
		synchronized (this) {
			keys |= trackballKeys;
			// The keys apply on this frame even as the count reaches 0.
			if ((trackballFrames > 0) && (--trackballFrames == 0)) {
				trackballKeys = 0;
			}
		}
		// Turbo presses on even frames only. The turbo bits are then dropped by the 0xFF mask.
		if ((++frameCount & 1) == 0) {
			keys |= ((keys & TURBO_A) != 0 ? KEY_A : 0) | ((keys & TURBO_B) != 0 ? KEY_B : 0);
		}
		LinkSession linkSession = this.linkSession;
		// A link session gives each player's console its keys, once the peer's for this frame are here
		if (linkSession == null) {
			current.setKeys(keys & 0xFF);
		} else if (!linkSession.exchangeKeys(link, keys & 0xFF)) {
			return;
		}
		RumbleListener rumbleListener = this.rumbleListener;
		// Only the current console's rumble is reported.
		if (current.runFrame() && (rumbleListener != null)) {
			rumbleListener.applyRumble();
		}
		List<Console> consoles = link.getConsoles();
		for (Console console : consoles) {
			if (console != current) {
				console.runFrame();
			}
		}
		// Two consoles on one device share the cable; the second gets the first's byte at once,
		// the first gets the second's a frame later. A link session passes the bytes itself.
		if ((consoles.size() == 2) && (linkSession == null)) {
			serialByte = consoles.get(1).exchangeSerial(consoles.get(0).exchangeSerial(serialByte));
		}

		AudioTrack track = audioTrack;
		// Sound only plays at normal speed, since writing blocks until the track takes it
		if ((track != null) && (speed <= 1)) {
			// 40 ms of samples: 44100 Hz gives 1764 shorts, 20 ms of stereo, more than one 16.7 ms
			// frame.
			int size = track.getSampleRate() / 25;
			if ((samples == null) || (samples.length != size)) {
				samples = new short[size];
			}
			int count = current.readSound(samples, track.getSampleRate());
			if (count > 0) {
				// The track starts on the first sound, not while silent.
				if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					track.play();
				}
				track.write(samples, 0, count);
			}
		}

		FrameListener listener;
		synchronized (this) {
			listener = draw ? frameListener : null;
			redraw = false;
		}
		if (listener != null) {
			listener.onFrame();
		}
	}
}
