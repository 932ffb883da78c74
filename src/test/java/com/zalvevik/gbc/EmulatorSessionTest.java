/*
 * Runs EmulatorSession on its own, with no activity, against consoles opened by LinkTest. It
 * checks keys, turbo, tilt and rumble. A render callback records the A key's square after each
 * frame, and tests wait on how many entries have been recorded. The session is shut down and all
 * consoles closed after each test.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hardware.RumbleController;
import hardware.TiltController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class EmulatorSessionTest {
	// The squares of the A and B keys in the stand-in core's frame
	private static final int A_X = 4 * 20 + 8, B_X = 5 * 20 + 8, KEY_Y = 131;

	private final Link link = Link.getInstance();
	private final EmulatorSession session = new EmulatorSession(link);
	/**
	 * Filled by the render callback on the session's thread and read by the test thread, so every
	 * access locks the list.
	 */
	private final List<Integer> aSquares = new ArrayList<>();

	@After
	public void stop() {
		session.shutdown();
		link.currentConsole = null;
		link.closeAll();
	}

	private void start(Console console) {
		// The frame-skip limit is set to zero before a renderer is attached.
		session.setMaxFrameSkips(0);
		// No surface is given, and the callback samples the A square from each screenshot, so the
		// list's size counts rendered frames.
		session.attachRenderer(null, () -> {
			synchronized (aSquares) {
				aSquares.add(session.screenshot().getPixel(A_X, KEY_Y));
			}
		});
		link.currentConsole = console;
		// Setting Link's current console is what the session starts running. Waiting three frames
		// ensures it has begun before the test acts.
		awaitFrames(3);
	}

	private void awaitFrames(int count) {
		int target;
		synchronized (aSquares) {
			// The target is taken from the size at the call, so a caller always waits for count
			// further frames beyond those already seen.
			target = aSquares.size() + count;
		}
		// This busy-waits with yields for at most five seconds. It returns as soon as enough
		// frames were recorded and otherwise fails.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			synchronized (aSquares) {
				if (aSquares.size() >= target) {
					return;
				}
			}
			Thread.yield();
		}
		throw new AssertionError("no frames");
	}

	@Test
	public void keysReachTheFrame() throws Exception {
		start(LinkTest.open("KEYS", 0x00));
		session.setKeys(0x10);
		awaitFrames(2);
		int pressed = session.screenshot().getPixel(A_X, KEY_Y);
		// With only A pressed, the A square must look different from the unpressed B square in the
		// same frame.
		assertNotEquals(session.screenshot().getPixel(B_X, KEY_Y), pressed);
		session.setKeys(0);
		awaitFrames(2);
		assertNotEquals(pressed, session.screenshot().getPixel(A_X, KEY_Y));
	}

	@Test
	public void turboPressesAOnAlternateFrames() throws Exception {
		start(LinkTest.open("TURBO", 0x00));
		// 0x1000 is the key bit that turns A on and off every other frame.
		session.setKeys(0x1000);
		awaitFrames(2);
		int first;
		synchronized (aSquares) {
			first = aSquares.size();
		}
		awaitFrames(6);
		synchronized (aSquares) {
			// Entries first through first + 5 are six consecutive frames, and each neighbouring
			// pair must differ. awaitFrames(6) guarantees those six exist.
			for (int i = first; i < first + 5; i++) {
				assertNotEquals(aSquares.get(i), aSquares.get(i + 1));
			}
		}
	}

	@Test
	public void tiltReachesTheConsole() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		start(LinkTest.open("TILT", 0x22));
		// The controller is built after the TILT console starts, and the assertion below shows it
		// is registered with the sensor manager.
		TiltController tilt = new TiltController(sensors,
				(WindowManager) context.getSystemService(Context.WINDOW_SERVICE), session);
		awaitFrames(2);
		assertTrue(shadowOf(sensors).hasListener(tilt));
		int[] before = pixels();

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 5, -4, 0 }).build());
		awaitFrames(2);
		assertFalse(Arrays.equals(before, pixels()));

		// Detaching must remove the listener. The frames waited for give that time to take effect
		// before the check.
		tilt.detach();
		awaitFrames(2);
		assertFalse(shadowOf(sensors).hasListener(tilt));
	}

	@Test
	public void rumbleReachesTheVibrator() throws Exception {
		Console console = LinkTest.open("RUMBLE", 0x1C);
		start(console);
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// The controller is linked to the session by its constructor, and the test keeps no
		// reference to it.
		new RumbleController(vibrator, session);
		// The motor bit of the MBC5 RAM bank register, written by a cheat in place of the game
		console.getCheats().add("motor", "01080040");
		console.getCheats().attach(console);
		awaitFrames(3);
		// Index 1 of the vibration pattern must be greater than zero once the motor bit has been
		// written for three frames.
		assertTrue(shadowOf(vibrator).getPattern()[1] > 0);
	}

	private int[] pixels() {
		int[] pixels = new int[160 * 144];
		// Copies the whole 160 by 144 screenshot, so tilt changes anywhere in the frame are
		// detected.
		session.screenshot().getPixels(pixels, 0, 160, 0, 0, 160, 144);
		return pixels;
	}
}
