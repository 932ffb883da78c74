/*
 * Runs the emulator screen as the launcher opens a ROM. It covers ROM loading and load failure,
 * frames drawn to a surface, touch, trackball and hardware keys, live settings changes, sync
 * before start, rumble and tilt cartridges, and stored IPS patches. Each test writes a generated
 * ROM to the files directory and opens it through a VIEW intent. It waits on the main looper until
 * Link has a current console, then hands the surface view a recording surface. After each test the
 * activity is torn down and all consoles are closed so no console leaks into the next test.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import app.input.layout.DefaultLayoutProvider;
import com.zalvevik.gbc.db.RomDatabase;
import com.zalvevik.gbc.db.RomPatchEntry;
import com.zalvevik.gbc.sync.SyncClientService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmulatorActivityTest {
	/**
	 * The surface size reported to the activity. touchA asks the default layout for the A/B
	 * rectangle at this same size, so the touch lands where the controls are drawn.
	 */
	private static final int WIDTH = 320, HEIGHT = 470;

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private final Link link = Link.getInstance();
	private ActivityController<EmulatorActivity> controller;

	/** A surface whose canvas keeps the pixels of the last screen drawn onto it and every key seen. */
	private static final class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
		final int[] screen = new int[160 * 144];
		volatile int frames, keys, keysSeen;

		@Override
		public Canvas lockCanvas() {
			return new Canvas() {
				@Override
				public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
					synchronized (screen) {
						bitmap.getPixels(screen, 0, 160, 0, 0, 160, 144);
					}
					// The stand-in core shows each pressed key as a dark square in row 131
					int pressed = 0;
					for (int bit = 0; bit < 8; bit++) {
						// A key's square counts as dark when its green channel is below 0x80. For
						// bit 4 the sample point is x = 4 * 20 + 8 = 88 on row 131, and bit 4
						// pressed gives the value 0x10 that the touch test waits for.
						pressed |= ((pixel(bit * 20 + 8, 131) >> 8 & 0xFF) < 0x80) ? 1 << bit : 0;
					}
					keys = pressed;
					// keys holds only the last frame's keys, while keysSeen keeps every key seen
					// since the surface was made, so a press lasting a single frame is still
					// caught.
					keysSeen |= pressed;
					frames++;
				}
			};
		}

		int pixel(int x, int y) {
			synchronized (screen) {
				return screen[y * 160 + x];
			}
		}
	}

	@After
	public void close() {
		// Destroying through the controller runs the activity's pause and stop handling.
		// controller is set back to null because
		// rumbleCartVibratesAndTiltCartFollowsTheAccelerometer calls close() part way through and
		// opens a second activity.
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
		link.currentConsole = null;
		link.closeAll();
	}

	/** Runs the main looper until 'done', for ten seconds at most. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Each pass idles the main looper and then sleeps 5 ms. The assertion fails the test once
		// ten seconds have passed without the condition becoming true.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Uri write(String name, byte[] data) throws IOException {
		File file = new File(context.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return Uri.fromFile(file);
	}

	/** Opens the ROM as the launcher does. */
	private EmulatorActivity open(Uri rom) {
		// The intent is explicit but carries the ROM's file URI as its data, as a VIEW intent from
		// the launcher would.
		controller = Robolectric.buildActivity(EmulatorActivity.class,
				new Intent(Intent.ACTION_VIEW, rom, context, EmulatorActivity.class));
		return controller.setup().get();
	}

	private EmulatorActivity run(String title, int type) throws Exception {
		EmulatorActivity activity = open(write(title + ".gb", LinkTest.rom(title, type)));
		// Loading finishes off the main thread, so the caller only gets the activity back once
		// Link has a current console.
		await(() -> link.currentConsole != null);
		return activity;
	}

	private static SurfaceView surfaceView(EmulatorActivity activity) {
		return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Creates the surface as the system does, and waits for frames drawn with the controls laid out. */
	private Surface show(EmulatorActivity activity) throws Exception {
		// This is set before the surface exists. Surface only records frames drawn through
		// lockCanvas, so with enableGl off each frame passes through Surface.
		prefs.edit().putBoolean("enableGl", false).commit();
		Surface surface = new Surface();
		// Every callback the activity registered on the view's holder is told about the fake
		// surface, first that it was created and then that it has the WIDTH by HEIGHT size the
		// layout is computed for.
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView(activity)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface);
			callback.surfaceChanged(surface, 0, WIDTH, HEIGHT);
		}
		// Waiting for more than two frames gives the controls time to be laid out at the size just
		// reported before any touch is sent.
		await(() -> surface.frames > 2);
		return surface;
	}

	/** Touches the A half of the default layout's A/B pair. */
	private void touchA(EmulatorActivity activity, int action) {
		Rect rect = new DefaultLayoutProvider(context).getLayout(WIDTH, HEIGHT, activity.landscape).get("ab");
		// The touch point is 4 pixels inside the right edge of the A/B rectangle, at its vertical
		// centre, which is the A half of the pair.
		surfaceView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rect.right - 4, rect.centerY(), 0));
	}

	@Test
	public void romOfTheViewIntentRuns() throws Exception {
		run("VIEWED", 0x00);
		assertEquals("VIEWED.gb", link.currentConsole.getRomName());
		assertEquals(1, link.getConsoles().size());
	}

	@Test
	public void romThatFailsToLoadIsToldAndCloses() throws Exception {
		// A file of 256 zero bytes cannot load as a ROM, so the activity must show the failure
		// toast and finish without a current console.
		EmulatorActivity activity = open(write("broken.gb", new byte[0x100]));
		await(activity::isFinishing);
		assertEquals(context.getString(R.string.load_rom_failed), ShadowToast.getTextOfLatestToast());
		assertNull(link.currentConsole);
	}

	@Test
	public void framesReachTheSurface() throws Exception {
		EmulatorActivity activity = run("FRAMES", 0x00);
		Surface surface = show(activity);
		// Empty work RAM in the original palette's lightest shade
		assertEquals(0xFF9BBC0F, surface.pixel(80, 60));
		// A surface destroyed, as on pause, and then made again gets the frames
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView(activity)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(surface);
		}
		// show waits for frames past two, so it only returns if the frames reach the new surface.
		show(activity);
	}

	@Test
	public void touchKeysTrackballAndHardwareKeysReachTheConsole() throws Exception {
		EmulatorActivity activity = run("INPUT", 0x00);
		Surface surface = show(activity);

		touchA(activity, MotionEvent.ACTION_DOWN);
		// 0x10 is bit 4, the A key's square. B below is bit 5 (0x20), and the trackball move down
		// is looked for as bit 3 (0x8).
		await(() -> surface.keys == 0x10);
		touchA(activity, MotionEvent.ACTION_UP);
		surfaceView(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		await(() -> surface.keys == 0x20);
		surfaceView(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
		activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
		// keysSeen is checked instead of keys, because the trackball press may not last to the
		// frame that is sampled.
		await(() -> (surface.keysSeen & 0x8) != 0);
	}

	@Test
	public void settingsChangedWhileRunningApply() throws Exception {
		EmulatorActivity activity = run("SETTINGS", 0x00);
		Surface surface = show(activity);

		prefs.edit().putString("dmgPalette", "gray").commit();
		// The same pixel that was 0xFF9BBC0F in the default palette turns white once the gray
		// palette is applied, without restarting the activity.
		await(() -> surface.pixel(80, 60) == 0xFFFFFFFF);

		prefs.edit().putBoolean("enableVKeypad", false).commit();
		touchA(activity, MotionEvent.ACTION_DOWN);
		int frames = surface.frames;
		// Four or more further frames are drawn with A held down. keysSeen staying zero shows the
		// touch reaches nothing once the virtual keypad is off.
		await(() -> surface.frames > frames + 3);
		assertEquals(0, surface.keysSeen);
	}

	@Test
	public void syncOnStartShowsItsDialogThenStartsTheRom() throws Exception {
		prefs.edit().putBoolean("enableSync", true).putBoolean("syncOnStart", true).commit();
		// Binding to SyncClientService is answered with the real service's binder, so the sync
		// dialog talks to that service within the test.
		shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context,
				SyncClientService.class), Robolectric.setupService(SyncClientService.class).onBind(new Intent()));
		EmulatorActivity activity = open(write("SYNCED.gb", LinkTest.rom("SYNCED", 0x00)));
		// The sync dialog is the activity's only fragment right after setup, and no console exists
		// until it is dismissed.
		SyncProgressDialog dialog = (SyncProgressDialog) activity.getSupportFragmentManager().getFragments().get(0);
		assertNull(link.currentConsole);

		((android.app.AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> link.currentConsole != null);
		assertEquals("SYNCED.gb", link.currentConsole.getRomName());
	}

	@Test
	public void rumbleCartVibratesAndTiltCartFollowsTheAccelerometer() throws Exception {
		run("BUZZ", 0x1E);
		// The motor bit of the MBC5 RAM bank register, written by a cheat in place of the game
		link.currentConsole.getCheats().add("motor", "01080040");
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		await(() -> shadowOf(vibrator).getPattern() != null);
		// The rumble activity is closed here so the tilt cartridge below starts as the only
		// console, with a fresh controller.
		close();

		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Surface surface = show(run("TILT", 0x22));
		// The accelerometer listener is registered after the ROM starts, so events are only sent
		// once a listener exists.
		await(() -> !shadowOf(sensors).getListeners().isEmpty());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 5, -4, 0 }).build());
		// The stand-in core draws the tilt as a dark square, here moved right and down
		await(() -> surface.pixel(129, 89) != surface.pixel(80, 60));
	}

	@Test
	public void storedIpsPatchIsAppliedOnLoad() throws Exception {
		// An IPS patch with a single record writes the two bytes "OK" at offset 0x000134. The
		// assertion below shows they replace the first two letters of the title that toString
		// returns, turning PATCHME into OKTCHME.
		Uri patch = write("PATCHME.ips", new byte[] { 'P', 'A', 'T', 'C', 'H', 0, 1, 0x34, 0, 2, 'O', 'K', 'E', 'O', 'F' });
		// The database is written off the main thread, and get() waits for the insert so the entry
		// exists before the ROM is opened.
		Executors.newSingleThreadExecutor().submit(() -> RomDatabase.getInstance(context).romPatchDao()
				.insert(new RomPatchEntry(RomListActivity.romKey("PATCHME.gb"), patch))).get();
		run("PATCHME", 0x00);
		assertEquals("OKTCHME", link.currentConsole.toString());
	}
}
