/*
 * Tests the emulator screen's options menu and the actions behind it. These cover pausing frames
 * while the menu is open, starting other screens, save slots and quick keys, auto-save, fast
 * forward, reset and close confirmation, a second console, the camera, and a network link session.
 * Each test opens a generated ROM through a VIEW intent and waits for Link's current console. It
 * drives dialogs through Robolectric shadows, idling the main looper after every action. The frame
 * count read out of a saved state shows whether the console has been running. tearDown destroys
 * the activity unless the test already did so, closes every console and clears the camera info
 * added by the camera test.
 */
package com.zalvevik.gbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalvevik.gbc.db.RomDatabase;
import com.zalvevik.gbc.settings.EmulatorSettings;
import com.zalvevik.gbc.settings.KeyProfilesActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import link.LinkSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The options menu of the emulator screen, opened as the launcher opens a ROM. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorMenuTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final Link link = Link.getInstance();
	private ActivityController<EmulatorActivity> controller;
	private EmulatorActivity activity;

	@After
	public void tearDown() {
		// Tests such as autoSaveOnStopIsLoadedOnStart destroy the activity themselves, and
		// destroying it twice through the controller is avoided.
		if ((activity != null) && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		link.currentConsole = null;
		link.closeAll();
		ShadowCamera.clearCameraInfo();
	}

	private Uri rom(String title, int type) throws IOException {
		File file = new File(app.getFilesDir(), title + ".gb");
		Files.write(file.toPath(), LinkTest.rom(title, type));
		return Uri.fromFile(file);
	}

	private void start(Uri rom) throws InterruptedException {
		controller = Robolectric.buildActivity(EmulatorActivity.class,
				new Intent(Intent.ACTION_VIEW, rom, app, EmulatorActivity.class)).setup();
		activity = controller.get();
		waitFor(() -> link.currentConsole != null);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Like the activity test's wait, but it allows twenty seconds and sleeps 10 ms between
		// passes of the main looper.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] state() {
		return link.currentConsole.saveStateToMemory();
	}

	/** The frame count in the stand-in core's state, after its magic, version and ROM id (UTF). */
	private long frames() {
		ByteBuffer data = ByteBuffer.wrap(state());
		// The short at offset 8 is the UTF length of the ROM id, and the id's bytes follow its two
		// length bytes. With an id 12 bytes long the frame count is read at 10 + 12 = 22.
		return data.getLong(10 + data.getShort(8));
	}

	private static AlertDialog latest() {
		idle();
		// The main looper is idled first, so a dialog opened by a preceding action is already
		// showing.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private AlertDialog menu() {
		activity.openOptionsMenu();
		return latest();
	}

	/** The index of the item 'label' in a dialog's list, or -1. */
	private int indexOf(AlertDialog dialog, int label) {
		ListAdapter items = dialog.getListView().getAdapter();
		// The scan goes from the last item to the first and stops at the first label that matches.
		// When nothing matches it ends at -1.
		int i = items.getCount() - 1;
		while ((i >= 0) && !items.getItem(i).toString().equals(app.getString(label))) {
			i--;
		}
		return i;
	}

	private static void click(AlertDialog dialog, int index) {
		shadowOf(dialog).clickOnItem(index);
		idle();
	}

	private void choose(AlertDialog dialog, int label) {
		int index = indexOf(dialog, label);
		// The failure message is the missing label's text, which names the item that was not
		// offered.
		assertTrue(app.getString(label), index >= 0);
		click(dialog, index);
	}

	private void choose(int label) {
		choose(menu(), label);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private void key(int keyCode, int action) {
		activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
		idle();
	}

	private void mapKey(int bit, int keyCode) {
		// The key profile "Default" maps the given key-bit, stored as a decimal string, to a key
		// code. The tests map bits 0x20000, 0x10000 and 0x40000 to S, L and F, and their use shows
		// them as quick save, quick load and fast forward.
		KeyProfilesActivity.getKeyMappings(app, "Default").edit().putInt(String.valueOf(bit), keyCode).commit();
	}

	private Intent started(Class<?> screen, boolean forResult) {
		// Screens started for a result and plain starts are kept in separate queues, so the caller
		// must say which one to read.
		Intent intent = forResult ? shadowOf(activity).getNextStartedActivityForResult().intent
				: shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void menuHoldsFramesWhileOpenAndStartsScreens() throws Exception {
		start(rom("MENU", 0x03));
		// BACK opens the options menu here, so latest() returns the menu dialog.
		key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
		AlertDialog menu = latest();
		// The stand-in core has no printer, so there is no printout to save
		assertEquals(-1, indexOf(menu, R.string.print_save));
		long held = frames();
		// With the menu open the frame count must not move for 100 ms, which shows frames are held
		// rather than merely slow.
		Thread.sleep(100);
		assertEquals(held, frames());
		choose(menu, R.string.menu_cheat);
		started(CheatsActivity.class, false);
		// Once the cheats screen is started the menu has closed, and frames must run again.
		waitFor(() -> frames() > held + 5);

		choose(R.string.menu_settings);
		started(EmulatorSettings.class, false);
		choose(R.string.menu_screenshot_save);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("image/*", view.getType());
		// The screenshot is offered through a viewing intent on a MediaStore image, which is why
		// the authority is "media".
		assertEquals("media", view.getData().getAuthority());
	}

	@Test
	public void slotsAndQuickKeysSaveAndLoadTheState() throws Exception {
		mapKey(0x20000, KeyEvent.KEYCODE_S);
		mapKey(0x10000, KeyEvent.KEYCODE_L);
		start(rom("SLOTS", 0x03));
		choose(R.string.menu_load);
		// Before anything is saved, loading only shows a toast and starts no screen.
		assertEquals(app.getString(R.string.no_saves), ShadowToast.getTextOfLatestToast());
		choose(R.string.menu_save);
		Intent save = started(SaveSlotsActivity.class, true);
		assertTrue(save.getBooleanExtra("saveMode", false));
		// The slots screen's answer is fed back by hand. Slot 3 must then have a state file and a
		// PNG beside it.
		shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().putExtra("saveSlot", 3));
		File slot = SaveSlotsActivity.slotFile("SLOTS.gb", 3);
		assertTrue(new File(slot + ".png").exists());
		byte[] saved = Files.readAllBytes(slot.toPath());
		// Frames must have run since the save, so the load below can only pass if it really
		// restores the saved bytes.
		waitFor(() -> !Arrays.equals(saved, state()));

		choose(R.string.menu_load);
		Intent load = started(SaveSlotsActivity.class, true);
		// The slots screen was in front, so no frame runs after the load
		controller.pause();
		shadowOf(activity).receiveResult(load, Activity.RESULT_OK, new Intent().putExtra("saveSlot", 3));
		assertArrayEquals(saved, state());

		// Resuming and regaining window focus let key events through and frames run again.
		controller.resume().windowFocusChanged(true);
		key(KeyEvent.KEYCODE_S, KeyEvent.ACTION_DOWN);
		// Quick save writes slot 0, and that file's contents are what quick load must bring back.
		byte[] quick = Files.readAllBytes(SaveSlotsActivity.slotFile("SLOTS.gb", 0).toPath());
		waitFor(() -> !Arrays.equals(quick, state()));
		// Pausing before quick load means no frame runs after it, so the state can equal the file
		// exactly.
		controller.pause();
		key(KeyEvent.KEYCODE_L, KeyEvent.ACTION_DOWN);
		assertArrayEquals(quick, state());
	}

	@Test
	public void autoSaveOnStopIsLoadedOnStart() throws Exception {
		prefs.edit().putBoolean("autoSave", true).commit();
		Uri rom = rom("AUTO", 0x03);
		start(rom);
		waitFor(() -> frames() >= 60);
		// The activity is stopped, finished and destroyed, so the auto-save is written and every
		// console is closed before the ROM is opened again.
		controller.pause().stop();
		activity.finish();
		controller.destroy();
		assertTrue(link.getConsoles().isEmpty());
		start(rom);
		// A new console would be a second of frames short of the saved one
		assertTrue(frames() >= 60);
	}

	@Test
	public void fastForwardLastsWhileTheKeyIsHeld() throws Exception {
		prefs.edit().putString("fastForwardTrigger", "hold").commit();
		mapKey(0x40000, KeyEvent.KEYCODE_F);
		start(rom("FAST", 0x03));
		// With the "hold" trigger, fast forward runs only while F is down. The menu offers a
		// return to normal speed during that time and the speed choice again after release.
		key(KeyEvent.KEYCODE_F, KeyEvent.ACTION_DOWN);
		AlertDialog menu = menu();
		assertTrue(indexOf(menu, R.string.menu_speed_normal) >= 0);
		menu.dismiss();
		key(KeyEvent.KEYCODE_F, KeyEvent.ACTION_UP);
		assertTrue(indexOf(menu(), R.string.menu_speed) >= 0);
	}

	@Test
	public void resetAndCloseAskUntilToldNotTo() throws Exception {
		start(rom("RESET", 0x03));
		waitFor(() -> frames() >= 60);
		choose(R.string.menu_reset);
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		// The positive button of the reset dialog restarts the console, so the frame count falls
		// back below the 60 reached before.
		assertTrue(frames() < 60);

		choose(R.string.menu_close);
		AlertDialog confirm = latest();
		((CheckBox) confirm.findViewById(R.id.confirm_close_again)).setChecked(false);
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(prefs.getBoolean("confirmOnClose", true));
	}

	@Test
	public void secondConsoleIsSelectedSwitchedAndClosed() throws Exception {
		// With confirmOnClose off, closing later in this test happens without a dialog.
		prefs.edit().putBoolean("confirmOnClose", false).commit();
		Uri other = rom("OTHER", 0x00);
		start(rom("FIRST", 0x03));
		Console first = link.currentConsole;
		choose(R.string.menu_link_select);
		// Picking the first entry of the selection list adds a second console. The toast reports
		// two consoles built, and the new one becomes index 1.
		click(latest(), 0);
		assertEquals(1, link.getCurrentIndex());
		assertEquals(app.getString(R.string.text_built, 2), ShadowToast.getTextOfLatestToast());
		AlertDialog menu = menu();
		// Once two consoles exist, the menu offers switching in place of selecting another.
		assertEquals(-1, indexOf(menu, R.string.menu_link_select));
		choose(menu, R.string.menu_link_switch);
		click(latest(), 0);
		assertSame(first, link.currentConsole);
		// Not asked: the current console closes at once
		choose(R.string.menu_close);
		assertEquals(1, link.getConsoles().size());

		choose(R.string.menu_link_select);
		// The neutral button of the selection dialog opens the ROM picker for a result. The picked
		// URI then becomes the second console.
		press(latest(), AlertDialog.BUTTON_NEUTRAL);
		shadowOf(activity).receiveResult(started(RomPickerActivity.class, true), Activity.RESULT_OK,
				new Intent().setData(other));
		waitFor(() -> link.getConsoles().size() == 2);
		assertEquals("OTHER", link.currentConsole.toString());
		// Exit asks for confirmation even with confirmOnClose off, and confirming finishes the
		// activity.
		choose(R.string.menu_exit);
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraTurnsOnAndOffForACameraCartridge() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Only camera 0 is described, and camera 1 is opened and released first, so a last opened
		// id of 0 can only come from the console opening its camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Another camera was the last one opened
		Camera.open(1).release();
		start(rom("CAMERA", 0xFC));
		choose(R.string.menu_camera_connect);
		waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0);
		// Frames go on with the camera's pictures
		long frame = frames();
		// The camera's pictures must not stall the console, so frames keep rising once it is
		// connected.
		waitFor(() -> frames() > frame + 5);
		choose(R.string.menu_camera_close);
		// After the camera is closed, the menu offers to connect it again.
		assertTrue(indexOf(menu(), R.string.menu_camera_connect) >= 0);
	}

	/** The other player's session, answered as EmulatorActivity answers its own. */
	private LinkSession peer() {
		// The other player runs its own console on the same ROM hash, so both sides of the session
		// load the same game.
		Console own = link.createConsole(link.currentConsole.getRomHash(), -1);
		LinkSession[] session = new LinkSession[1];
		// The handler is made before the session it answers for, so the session is reached through
		// a one-slot array the lambda can read later.
		session[0] = new LinkSession(new Handler(Looper.getMainLooper(), message -> {
			try {
				// LinkSession's MSG_ROM_INFO_REQUEST and MSG_STATE_REQUEST
				if (message.what == 3) {
					session[0].sendRomState(own.getRomHash(), "LINK.gb");
				} else if (message.what == 5) {
					session[0].sendSave(own.saveStateToMemory());
				}
			} catch (IOException e) {
				// An I/O failure while answering fails the test from the main looper, where the
				// handler runs.
				throw new AssertionError(e);
			}
			return true;
		}), RomDatabase.getInstance(app).romListDao());
		return session[0];
	}

	private void awaitSession() throws InterruptedException {
		AlertDialog progress = latest();
		// The session is up once the progress dialog has closed and Link holds the peer's console
		// beside the own one.
		waitFor(() -> !progress.isShowing() && (link.getConsoles().size() == 2));
		AlertDialog menu = menu();
		// While a link session is active, the speed item is not in the menu.
		assertEquals(-1, indexOf(menu, R.string.menu_speed));
		choose(menu, R.string.menu_link_disconnect);
	}

	@Test
	public void linkHostsOnWifiConnectsAndDisconnects() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		start(rom("LINK", 0x03));
		choose(R.string.menu_link_manage);
		AlertDialog manage = latest();
		// Robolectric's device has a Bluetooth adapter
		assertTrue(Math.min(indexOf(manage, R.string.menu_bluetooth_advertise), indexOf(manage, R.string.menu_bluetooth_connect)) >= 0);
		choose(manage, R.string.menu_link_host);
		String hosting = shadowOf(latest()).getMessage().toString();
		assertTrue(hosting.contains("127.0.0.1"));
		peer().connect(InetAddress.getLoopbackAddress(), Integer.parseInt(hosting.replaceAll(".*\\D(\\d+)\\D*", "$1")));
		awaitSession();
		// Disconnected: frames run without the peer
		waitFor(() -> link.getConsoles().size() == 1);
		long frame = frames();
		waitFor(() -> frames() > frame + 5);

		// Port 0 gives a free port, and the backlog of one is enough for the single connection
		// made from the menu.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		peer().host(socket);
		choose(R.string.menu_link_manage);
		choose(latest(), R.string.menu_link_connect);
		AlertDialog connect = latest();
		((TextView) connect.findViewById(R.id.dialog_input_ip)).setText("127.0.0.1");
		((TextView) connect.findViewById(R.id.dialog_input_port)).setText(String.valueOf(socket.getLocalPort()));
		press(connect, AlertDialog.BUTTON_POSITIVE);
		awaitSession();
	}
}
