/*
 * Runs the emulator for a ROM that arrives in a VIEW intent. ROMs are read on a background task
 * into a buffer that the shared Link turns into consoles, and switchConsole moves sound and
 * peripherals onto whichever console is current. Every input overlay's bits are ORed into one
 * mask: the low 16 bits go to the emulator as keys, and the higher bits trigger quick save, quick
 * load, screenshots, the menu and fast forward. Link sessions report back through a main-looper
 * Handler, and surface callbacks post renderer work onto the emulator thread. Changes to console
 * state are bracketed by emulator.lock and emulator.unlock, and the static activeCount decides
 * which instance saves battery data and closes consoles.
 */
package com.zalvevik.gbc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalvevik.gbc.db.RomDatabase;
import com.zalvevik.gbc.settings.EmulatorSettings;
import com.zalvevik.gbc.settings.LayoutsActivity;
import com.zalvevik.gbc.sync.SyncClientService;
import com.google.android.gms.common.util.IOUtils;

import app.input.controls.ControlsOverlay;
import app.feedback.VibratorFactory;
import app.graphics.CanvasRenderer;
import app.graphics.GlRenderer;
import app.graphics.GraphicsRenderer;
import app.graphics.Shaders;
import app.input.MogaController;
import app.input.MotionSensor;
import app.input.PadOverlay;
import app.input.TouchOverlayBase;
import app.input.layout.CachedLayoutProvider;
import app.input.layout.DefaultLayoutProvider;
import app.input.layout.LayoutProvider;
import link.Addresses;
import link.LinkSession;
import com.zalvevik.gbc.db.RomPatchEntry;
import hardware.CameraSource;
import hardware.Peripheral;
import hardware.RumbleController;
import hardware.SensitivityControl;
import hardware.TiltController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Runs the emulator for the ROM given in a VIEW intent.
public class EmulatorActivity extends FragmentActivity
		implements ItemPickerDialog.Callback, SyncProgressDialog.SyncDismissListener {
	/** A link session peer has connected. */
	private static final int MSG_SESSION_EVENT = 1;
	/** A link session failed; 'arg1' has the error code. */
	private static final int MSG_SESSION_ERROR = 2;
	/** The peer asks for the hash and name of the current ROM. */
	private static final int MSG_ROM_INFO_REQUEST = 3;
	/** A ROM must be loaded for the session; 'obj' holds the ROM id and an optional source Uri. */
	private static final int MSG_ROM_REQUEST = 4;
	/** The peer asks for the current save state. */
	private static final int MSG_STATE_REQUEST = 5;

	/**
	 * Request codes for startActivityForResult; one switch in onActivityResult dispatches them, so
	 * each value must be distinct.
	 */
	private static final int REQUEST_LOAD = 1, REQUEST_SAVE = 2, REQUEST_PICK_ROM = 3;
	private static final int REQUEST_ADVERTISE_BLUETOOTH = 4, REQUEST_SEARCH_BLUETOOTH = 5;
	private static final int REQUEST_GET_BLUETOOTH = 6;

	/**
	 * Used as the port when hosting, and as the fallback when a typed port lies outside 1..65535.
	 */
	private static final int DEFAULT_PORT = 6374;
	/**
	 * QUICK_SLOT serves the quick save and quick load input bits; AUTO_SLOT is written in onStop
	 * and read when the first ROM loads, both only with the "autoSave" pref on.
	 */
	private static final int QUICK_SLOT = 0;
	private static final int AUTO_SLOT = 10;
	/**
	 * 8 * 1024 * 1024 = 8,388,608 bytes is the ROM buffer capacity; loadRomData stops reading once
	 * the buffer is full.
	 */
	private static final int MAX_ROM_SIZE = 8 * 1024 * 1024;

	// Input mask bits above the console keys
	private static final int KEY_MASK = 0xffff;
	/**
	 * Each action is a single bit above KEY_MASK (0x10000 is bit 16), so inputCallback can strip
	 * them all with mask & KEY_MASK before the keys reach the emulator.
	 */
	private static final int LOAD_QUICK = 0x10000;
	private static final int SAVE_QUICK = 0x20000;
	private static final int FAST_FORWARD = 0x40000;
	private static final int SCREENSHOT = 0x80000;
	private static final int VIEW_MENU = 0x100000;

	/** Number of EmulatorActivity instances that exist. */
	private static int activeCount;

	/** Set once the OpenGL renderer has been checked for support. */
	private static boolean glChecked;

	/**
	 * Process-wide singleton holding every console and currentConsole, so consoles outlive a
	 * recreated activity and are shared with any other live instance.
	 */
	final Link link = Link.getInstance();

	/**
	 * Created in ensureEmulator, then shut down and set to null in releaseResources.
	 */
	private EmulatorSession emulator;
	private SurfaceView surfaceView;
	private AudioTrack audioTrack;
	/**
	 * started makes startEmulation apply settings only once; fullScreen mirrors whether
	 * FLAG_FULLSCREEN was last set, so the flag is only touched on a change.
	 */
	private boolean started, fullScreen, hasCamera;
	boolean landscape;
	/**
	 * holdFastForward is true when "fastForwardTrigger" is "hold"; then both the press and the
	 * release of the trigger toggle fastForward.
	 */
	private boolean fastForward, holdFastForward;
	/**
	 * Keyed by feature name ("rumble", "tilt", "camera"); createPeripheral removes and detaches
	 * any old handler first, so each name has at most one live handler.
	 */
	private final HashMap<String, Peripheral> sensorHandlers = new HashMap<String, Peripheral>();
	private MotionSensor motionSensor;
	private PadOverlay padOverlay;
	/*package*/ ControlsOverlay vKeypad;
	/**
	 * Every input source whose getKeys result is ORed into the key mask.
	 */
	private final ArrayList<TouchOverlayBase> inputs = new ArrayList<TouchOverlayBase>();
	private SharedPreferences prefs;
	/**
	 * The one dialog that showProgress tracks; session events, cancellation and endSession dismiss
	 * it and set the field to null.
	 */
	private ProgressDialog progressDialog;

	/** Non-null while a link session is active. */
	private LinkSession linkSession;

	/**
	 * Relabels the neutral button of the advertising dialog as the Bluetooth scan mode changes;
	 * startAdvertising registers it and the dialog's dismiss listener unregisters it.
	 */
	private final BroadcastReceiver scanModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(intent.getAction())) {
				// A missing extra reads as 0, which is not the discoverable mode, so the button
				// stays enabled.
				int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0);
				Button discoverable = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					discoverable.setText(R.string.menu_bluetooth_discovering);
					discoverable.setEnabled(false);
				} else {
					discoverable.setText(R.string.menu_bluetooth_discoverable);
					discoverable.setEnabled(true);
				}
			}
		}
	};

	/**
	 * Handed to each LinkSession so that session events reach processMessage on the UI thread.
	 */
	private final Handler messageHandler = new ActivityHandler(this);

	private final TouchOverlayBase.Listener inputCallback = new TouchOverlayBase.Listener() {
		private int lastMask;

		@Override
		public void onInputChanged() {
			// Rebuilt from all inputs on every change, so one source releasing a key does not
			// clear the same key held on another.
			int mask = 0;
			for (TouchOverlayBase input : inputs) {
				mask |= input.getKeys();
			}
			// XOR gives the bits that flipped since the last call; for example, lastMask 0x10001
			// and mask 0x00001 give 0x10000, the LOAD_QUICK bit being released.
			int changedMask = lastMask ^ mask;
			lastMask = mask;
			// Action handling runs only when a bit above KEY_MASK changed; pure key changes skip
			// it.
			if ((~KEY_MASK & changedMask) != 0) {
				onInputMaskChanged(mask, changedMask);
			}
			// Keys are forwarded on every call, even when only action bits changed.
			emulator.setKeys(mask & KEY_MASK);
		}
	};

	private final VideoCallback videoCallback = new VideoCallback();

	private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The lock keeps the emulator thread from running while a setting swaps audio tracks,
			// peripherals or palettes.
			emulator.lock();
			applySetting(sharedPreferences, key);
			emulator.unlock();
		}
	};

	/**
	 * Launchers are registered as fields because registerForActivityResult must be called before
	 * the activity is started.
	 */
	private final ActivityResultLauncher<String[]> scanPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(), this::onScanPermissionsResult);
	private final ActivityResultLauncher<String[]> advertisePermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(), this::onAdvertisePermissionsResult);
	private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), this::onCameraPermissionResult);

	/** Runs on a worker thread to load ROMs. */
	private class RomLoadTask extends AsyncTask<Uri, Void, Console> {
		/**
		 * The console that was current before this load; onPostExecute puts it back unless
		 * something else set one meanwhile.
		 */
		private Console pendingConsole;

		/**
		 * Runs on the UI thread and takes the emulator lock that onPostExecute releases, so the
		 * lock spans the whole background load.
		 */
		@Override
		protected void onPreExecute() {
			// Keep the emulator from running while the console list changes
			emulator.lock();

			pendingConsole = link.currentConsole;
			link.currentConsole = null;
		}

		@Override
		protected Console doInBackground(Uri... params) {
			try {
				// Resolves the Uri into a source that includes the display name used for the ROM
				// name and the patch lookup.
				RomFiles.RomSource source = RomFiles.describe(
						getContentResolver(), params[0]);
				String romId = loadRomData(source);
				// Passes -1 here, where openConsole passes 1 or 0 depending on whether this side
				// is the server.
				Console console = link.createConsole(romId, -1);
				console.openRom(source.name);
				prepareConsole(console);
				// The auto slot is restored only for the first ROM; a console added while others
				// already run starts from reset.
				if ((link.getConsoles().size() == 0)
						&& prefs.getBoolean("autoSave", false)) {
					loadSlot(console, AUTO_SLOT);
				}
				return console;

			} catch (IOException | SecurityException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Console newConsole) {
			// Only an empty slot is filled, so a console chosen while the load ran is kept.
			if (link.currentConsole == null) {
				link.currentConsole = pendingConsole;
			}

			// The count is taken before the new console is added, so a failure with no other
			// console finishes the activity.
			int count = link.getConsoles().size();
			if (newConsole == null) {
				Toast.makeText(EmulatorActivity.this, R.string.load_rom_failed,
						Toast.LENGTH_SHORT).show();

				if (count == 0) {
					finish();
					return;
				}

			} else {
				// The console is added before switchConsole and showConsoleNumber so that indexOf
				// finds it; index 0 shows no toast, while index 1 shows the number 2.
				link.getConsoles().add(newConsole);
				switchConsole(newConsole);
				showConsoleNumber(newConsole);
				startEmulation();
			}

			emulator.unlock();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Counted before the intent check; onDestroy decrements on every path, including this
		// early finish.
		activeCount++;
		super.onCreate(savedInstanceState);

		// Only a VIEW intent that carries data gets past this point.
		if ((!Intent.ACTION_VIEW.equals(getIntent().getAction()))
				|| (getIntent().getData() == null)) {
			finish();
			return;
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		// A new instance replaces the consoles that an older one was running
		if ((link.currentConsole != null) && (activeCount > 1)) {
			for (Console console : link.getConsoles()) {
				console.saveBattery();
			}
			link.currentConsole = null;
			link.closeAll();
		}

		// The emulator must exist before applyFastForwardSpeed, which calls into it.
		ensureEmulator();

		if (savedInstanceState != null) {
			fastForward = savedInstanceState.getBoolean("inFastForward", false);
			applyFastForwardSpeed();
		}

		// landscape is passed to the layout provider in updateViewport and is refreshed in
		// onConfigurationChanged.
		landscape = VibratorFactory.isLandscape(getResources().getConfiguration());
		hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);

		// The surface view is the whole content; videoCallback receives its lifecycle and creates
		// the renderer.
		surfaceView = new SurfaceView(this);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(videoCallback);
		surfaceView.setKeepScreenOn(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.requestFocus();
		setContentView(surfaceView);

		// Overlays attach to surfaceView, so this must follow its creation.
		initInputs(prefs);

		applyAllSettings();

		// Sync on start is skipped when a console already runs or sync is off; otherwise the
		// dialog calls onDismissed when done.
		if ((link.currentConsole != null) || !prefs.getBoolean("enableSync", false)
				|| !prefs.getBoolean("syncOnStart", false)) {
			onDismissed();
			return;
		}

		SyncProgressDialog dialog = new SyncProgressDialog();
		Bundle args = new Bundle();
		args.putBoolean("downloadOnly", true);
		dialog.setArguments(args);
		showDialog(dialog);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate and applied through applyFastForwardSpeed.
		outState.putBoolean("inFastForward", fastForward);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each input gets the prefs at start, so its setup follows the current settings.
		for (TouchOverlayBase input : inputs) {
			input.onStart(prefs);
		}
	}

	@Override
	public void onDismissed() {
		// A console already running just resumes; otherwise the ROM named by the current intent is
		// loaded.
		if (link.currentConsole != null) {
			startEmulation();
		} else {
			new RomLoadTask().execute(getIntent().getData());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A different ROM replaces the ones that are running
		if ((intent.getData() != null) && (link.currentConsole != null)) {
			// Reopening the same Uri keeps the running game; only a different ROM replaces it.
			if (!intent.getData().equals(getIntent().getData())) {
				// Detaching first stops peripherals and sound on the old console before closeAll
				// closes it.
				switchConsole(null);

				link.closeAll();
				// The new intent becomes current, so later Uri comparisons use it.
				setIntent(intent);

				new RomLoadTask().execute(intent.getData());
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Immersive mode is applied again each time the window regains focus.
			VibratorFactory.setImmersive(surfaceView, fullScreen && prefs.getBoolean("fullScreenImmersive", true));
		}

		// emulator is null once releaseResources has run.
		if (emulator != null) {
			if (hasFocus) {
				emulator.resume();
			} else {
				emulator.pause();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only the sole live instance saves battery data here; a newer instance saves it itself in
		// onCreate before closing consoles.
		if (activeCount == 1) {
			for (Console console : link.getConsoles()) {
				console.saveBattery();
			}
		}

		// The auto slot is written only with exactly one console, which matches the first-ROM case
		// in which RomLoadTask reads it back.
		if (((link.currentConsole != null) && (link.getConsoles().size() == 1))
				&& prefs.getBoolean("autoSave", false)) {
			saveToSlot(link.currentConsole, AUTO_SLOT);
		}
	}

	@Override
	protected void onDestroy() {
		// Decremented first, so the check below sees zero when this was the last instance.
		activeCount--;

		super.onDestroy();
		for (TouchOverlayBase input : inputs) {
			input.release();
		}
		// endSession runs before releaseResources because it calls emulator.setLinkSession and
		// syncCheats while the emulator still exists.
		endSession();
		releaseResources();

		// Consoles are closed only on a real finish with no other instance left; a recreated
		// activity picks them up again from link.
		if (isFinishing() && (activeCount == 0)) {
			switchConsole(null);
			link.closeAll();
		}

		// surfaceView is null when onCreate finished early on a bad intent.
		if (surfaceView != null) {
			surfaceView.getHolder().removeCallback(videoCallback);
		}

		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Each input is paused along with the emulator.
		emulator.pause();
		for (TouchOverlayBase input : inputs) {
			input.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		for (TouchOverlayBase input : inputs) {
			input.onResume();
		}

		// Resumes only with window focus; otherwise onWindowFocusChanged resumes the emulator
		// later.
		if (hasWindowFocus())
			emulator.resume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_LOAD:
			if (resultCode == RESULT_OK) {
				// A missing slot extra reads as 0, which is QUICK_SLOT.
				loadSlot(link.currentConsole, data.getIntExtra("saveSlot", 0));
			}
			break;

		case REQUEST_SAVE:
			if (resultCode == RESULT_OK) {
				saveToSlot(link.currentConsole, data.getIntExtra("saveSlot", 0));
			}
			break;

		case REQUEST_PICK_ROM:
			if (resultCode == RESULT_OK) {
				// The picked ROM is loaded as another console next to the running ones.
				new RomLoadTask().execute(data.getData());
			}
			break;

		case REQUEST_ADVERTISE_BLUETOOTH:
			if (resultCode == RESULT_OK) {
				// Reached after the user agreed to enable Bluetooth from ensureBluetoothEnabled.
				startAdvertising();
			}
			break;

		case REQUEST_SEARCH_BLUETOOTH:
			if (resultCode == RESULT_OK) {
				openDeviceList();
			}
			break;

		case REQUEST_GET_BLUETOOTH:
			if (resultCode == RESULT_OK) {
				// The address comes from the device list started in openDeviceList.
				connectBluetooth(data.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
			}
			break;

		default:
			break;
		}
	}

	/** Opens the list of Bluetooth devices to connect to. */
	/*package*/ void openDeviceList() {
		// The chosen device returns under REQUEST_GET_BLUETOOTH and goes to connectBluetooth.
		startActivityForResult(new Intent(this, BluetoothDeviceListActivity.class), REQUEST_GET_BLUETOOTH);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		boolean newLandscape = VibratorFactory.isLandscape(newConfig);
		// The viewport is recomputed only when the orientation class flips.
		if (landscape != newLandscape) {
			landscape = newLandscape;
			videoCallback.updateViewport();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back opens the menu unless the on-screen keypad has its own menu button or the pad
			// overlay takes Back; the key is consumed in both cases.
			if (((vKeypad == null) || !vKeypad.hasMenuButton()) && !padOverlay.handlesBack()) {
				openOptionsMenu();
			}
			break;

		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_SEARCH:
			// Swallowed so they don't leave the game
			break;

		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void openOptionsMenu() {
		// Without a current console there is nothing to show, so no lock is taken.
		if (link.currentConsole != null) {
			// The emulator stays locked while the options menu is open; onItemsClosed unlocks it
			// when the menu closes.
			emulator.lock();

			// The dialog calls onItemsRequested to fill itself and onItemChosen for a pick.
			showDialog(ItemPickerDialog.newTopLevelInstance());
		}
	}

	@Override
	public void onItemsClosed(int parent) {
		// Balances the lock that openOptionsMenu takes for the top-level menu.
		if (parent == 0) {
			emulator.unlock();
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball motion goes to the emulator as the event's x and y.
		emulator.onTrackball(event.getX(), event.getY());
		return true;
	}

	@Override
	public void onItemChosen(int itemId) {
		switch (itemId) {
		case R.id.menu_settings:
			startActivity(new Intent(this, EmulatorSettings.class));
			break;

		case R.id.menu_reset:
			// The same "confirmOnClose" pref gates both the reset dialog and the close dialog.
			if (prefs.getBoolean("confirmOnClose", true)) {
				showDialog(new ResetConfirmDialog());
			} else {
				resetConsole();
			}
			break;

		case R.id.menu_load:
			openLoadSlots();
			break;

		case R.id.menu_save:
			openSaveSlots();
			break;

		case R.id.menu_speed:
			// Toggles; setFastForward applies the new speed under the emulator lock.
			setFastForward(!fastForward);
			break;

		case R.id.menu_cheat:
			startActivity(new Intent(this, CheatsActivity.class));
			break;

		case R.id.menu_screenshot_save:
			saveScreenshot();
			break;

		case R.id.menu_link_manage:
			// Opens a submenu whose items onItemsRequested builds for menu_link_manage.
			showDialog(ItemPickerDialog.newInstance(R.id.menu_link_manage));
			break;

		case R.id.menu_link_host:
			hostGame();
			break;

		case R.id.menu_link_connect:
			showDialog(new ConnectDialog());
			break;

		case R.id.menu_bluetooth_advertise: {
			// Runtime Bluetooth permissions exist only from Android S; the grant result continues
			// in onAdvertisePermissionsResult, and if Bluetooth is off the flow continues in
			// onActivityResult.
			String[] permissions = new String[] {
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_ADVERTISE
			};
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !hasPermissions(permissions)) {
				advertisePermissionLauncher.launch(permissions);
				break;
			}
			if (ensureBluetoothEnabled(REQUEST_ADVERTISE_BLUETOOTH)) {
				startAdvertising();
			}
			break;
		}

		case R.id.menu_bluetooth_connect: {
			// Same flow as advertising, with scan permission; the grant result continues in
			// onScanPermissionsResult.
			String[] permissions = new String[] {
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN
			};
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !hasPermissions(permissions)) {
				scanPermissionLauncher.launch(permissions);
				break;
			}
			if (ensureBluetoothEnabled(REQUEST_SEARCH_BLUETOOTH)) {
				openDeviceList();
			}
			break;
		}

		case R.id.menu_link_select:
			// The chooser offers the loaded ROMs and a ROM picker for starting another console.
			createConsoleChooser().show();
			break;

		case R.id.menu_link_disconnect:
			endSession();
			break;

		case R.id.menu_link_switch:
			createSwitchDialog().show();
			break;

		case R.id.menu_camera_toggle:
			// The presence of a "camera" handler is the on or off state of the toggle.
			if (sensorHandlers.containsKey("camera")) {
				stopCamera();
			} else {
				startCamera();
			}
			break;

		case R.id.menu_print_save:
			printScreenshot();
			break;

		case R.id.menu_close:
			if (prefs.getBoolean("confirmOnClose", true)) {
				showDialog(new CloseConfirmDialog());
			} else {
				closeActiveConsole();
			}
			break;

		case R.id.menu_exit:
			showDialog(new QuitDialog());
			break;
		}
	}

	private void initInputs(SharedPreferences prefs) {
		// The pad overlay is always created, so padOverlay is never null in onKeyDown.
		addInput(padOverlay = new PadOverlay(surfaceView));

		if (prefs.getBoolean("enableVKeypad", true)) {
			addInput(vKeypad = new ControlsOverlay(surfaceView));
		}

		if (!"none".equals(prefs.getString("useSensor", "none"))) {
			addInput(motionSensor = new MotionSensor(this));
		}

		// Throwable is caught so that a controller that cannot be set up only drops that input.
		try {
			addInput(new MogaController(this));
		} catch (Throwable e) {
			Log.d("myoldboy", "Cannot create MOGA controller: " + e.getMessage());
		}
	}

	private void applyFastForwardSpeed() {
		// The speed pref is parsed only while fast forward is on; otherwise the speed is 1.0.
		String speed = prefs.getString("fastForwardSpeed", null);
		emulator.setFastForwardSpeed(fastForward ? EmulatorSettings.parseFloatSetting(speed) : 1.0F);
	}

	private void ensureEmulator() {
		if (emulator == null) {
			emulator = new EmulatorSession(link);
		}
	}

	private void addInput(TouchOverlayBase input) {
		// The listener is set before the input joins the list, so its first change reaches
		// inputCallback.
		input.setListener(inputCallback);
		inputs.add(input);
	}

	private void removeInput(TouchOverlayBase input) {
		// Released before removal so it stops reporting before it leaves the OR.
		input.release();
		inputs.remove(input);
	}

	/** Applies the settings to a new console and resets it. */
	void prepareConsole(Console console) {
		// Settings come first so that console type, palette and BIOS are in place when reset runs.
		applyConsoleSettings(console);
		console.reset(prefs.getBoolean("bootBios", false));
	}

	private void applyConsoleSettings(Console console) {
		if (prefs.getBoolean("enableCheats", true)) {
			console.getCheats().attach(console);
		}
		console.setConsoleType(prefs.getString("consoleType2", "auto"));
		// The palette name maps to its index in the settings array; an unknown name gives 0.
		console.setDmgPalette(paletteIndex(prefs.getString("dmgPalette", "original")));
		// Each BIOS must be exactly the requested size, 256 or 2304 bytes; an unset or short file
		// passes null for that BIOS.
		if (prefs.getBoolean("bootBios", false)) {
			String gbBiosUri = prefs.getString("gbBiosUri", null);
			byte[] gbBios = gbBiosUri != null ? readBios(Uri.parse(gbBiosUri), 256) : null;
			String gbcBiosUri = prefs.getString("gbcBiosUri", null);
			console.loadBios(gbBios, gbcBiosUri != null ? readBios(Uri.parse(gbcBiosUri), 2304) : null);
		}
		// Bit 0 adds rumble, bit 1 tilt and bit 2 camera; for example features 5 adds "rumble" and
		// "camera".
		int features = console.getCartridgeFeatures();
		if ((features & 1) != 0) {
			console.consoleSet.add("rumble");
		}
		if ((features & 2) != 0) {
			console.consoleSet.add("tilt");
		}
		if ((features & 4) != 0) {
			console.consoleSet.add("camera");
		}
	}

	/** Reads exactly 'size' bytes, or returns null. */
	private byte[] readBios(Uri uri, int size) {
		ContentResolver resolver = getContentResolver();
		try (InputStream stream = RomFiles.openSized(resolver, RomFiles.describe(resolver, uri), size)) {
			byte[] data = new byte[size];
			int offset = 0;
			// A single read may return fewer bytes, so the loop keeps reading until the buffer is
			// full or the stream ends.
			while (offset < size) {
				int read = stream.read(data, offset, size - offset);
				if (read <= 0) {
					break;
				}
				offset += read;
			}
			// A file shorter than size gives null rather than a partly filled array.
			if (offset != size) {
				return null;
			}
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	/** Resets the current console; in a link session, the peer is reset too. */
	void resetConsole() {
		// Outside a session the reset honours "bootBios"; inside one it skips the BIOS and also
		// resets the peer.
		if (linkSession == null) {
			link.currentConsole.reset(prefs.getBoolean("bootBios", false));
		} else {
			link.currentConsole.reset(false);
			try {
				// A failure to notify the peer is ignored, and the local console stays reset.
				linkSession.reset();
			} catch (IOException e) {
			}
		}
	}

	private void startEmulation() {
		// Later calls do nothing, so settings are applied at most once through this path.
		if (!started) {
			applyAllSettings();

			started = true;
		}
	}

	private void applyAllSettings() {
		// Only these keys are applied at start; the others take effect in console setup or when
		// they change.
		String[] prefNames = { "maxFrameSkips", "fullScreenMode", "screenOrientation",
				"enableSound", "fastForwardTrigger", };
		for (String prefName : prefNames) {
			applySetting(prefs, prefName);
		}

		// Immersive mode is requested only together with full screen.
		VibratorFactory.setImmersive(surfaceView,
				fullScreen && prefs.getBoolean("fullScreenImmersive", true));
	}

	/**
	 * Called from prefsListener under the emulator lock and from applyAllSettings; each key
	 * updates only its own part.
	 */
	void applySetting(SharedPreferences prefs, String key) {
		if ("maxFrameSkips".equals(key)) {
			emulator.setMaxFrameSkips(prefs.getInt(key, 2));
		} else if ("enableSound".equals(key)) {
			boolean enabled = prefs.getBoolean(key, true);
			// A track is created only when none exists, and turning sound off releases it;
			// setAudioTrack then pushes the result to the emulator and console.
			if (enabled && (audioTrack == null)) {
				audioTrack = createAudioTrack(prefs);
			} else if (!enabled) {
				if (audioTrack != null) {
					audioTrack.release();
					audioTrack = null;
				}
			}
			setAudioTrack(audioTrack);
		} else if ("soundVolume".equals(key)) {
			if (audioTrack != null) {
				// The percentage becomes a gain, for example 75 becomes 0.75.
				float volume = prefs.getInt("soundVolume", 100) / 100.0F;
				VibratorFactory.setVolume(audioTrack, volume);
			}
		} else if ("soundFrequency".equals(key)) {
			// A new sample rate needs a new track; nothing happens while sound is off.
			if (prefs.getBoolean("enableSound", true)) {
				if (audioTrack != null) {
					audioTrack.release();
				}
				// createAudioTrack may return null, which leaves sound disabled.
				setAudioTrack(audioTrack = createAudioTrack(prefs));
			}
		} else if ("useSensor".equals(key)) {
			String sensor = prefs.getString(key, null);
			if ((sensor != null) && !sensor.equals("none")) {
				if (motionSensor == null) {
					addInput(motionSensor = new MotionSensor(this));
				}
			} else if (motionSensor != null) {
				removeInput(motionSensor);
				motionSensor = null;
			}
		} else if ("enableVKeypad".equals(key)) {
			if (!prefs.getBoolean(key, true)) {
				if (vKeypad != null) {
					removeInput(vKeypad);
					vKeypad = null;
				}
			} else if (vKeypad == null) {
				addInput(vKeypad = new ControlsOverlay(surfaceView));
			}
		} else if ("enableRumble".equals(key)) {
			// Rumble is rebuilt, or dropped when disabled, only for a cartridge that declared it.
			if (link.currentConsole.consoleSet.contains("rumble")) {
				createPeripheral("rumble", prefs);
			}
		} else if ("motionSensitivity".equals(key)) {
			// Only live handlers that take a sensitivity are updated.
			for (Peripheral handler : sensorHandlers.values()) {
				if (handler instanceof SensitivityControl) {
					((SensitivityControl) handler).setSensitivity(prefs.getInt(key, 5));
				}
			}
		} else if ("fullScreenMode".equals(key)) {
			boolean enabled = prefs.getBoolean("fullScreenMode", true);
			// The window flag is touched only when the setting differs from the last applied
			// state.
			if (fullScreen != enabled) {
				fullScreen = enabled;
				WindowManager.LayoutParams attributes = getWindow().getAttributes();
				if (enabled) {
					attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				} else {
					attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				}
				getWindow().setAttributes(attributes);
			}
		} else if ("screenOrientation".equals(key) || "lockScreenOrientation".equals(key)) {
			// Both keys feed orientationFor, since locking depends on the chosen orientation.
			setRequestedOrientation(orientationFor(prefs));
		} else if ("enableCheats".equals(key)) {
			// Cheats are left alone during a link session; endSession calls syncCheats once the
			// session ends.
			if (linkSession == null) {
				syncCheats();
			}
		} else if ("fastForwardSpeed".equals(key)) {
			// A new speed takes effect only while fast forward is on.
			if (fastForward) {
				applyFastForwardSpeed();
			}
		} else if ("fastForwardTrigger".equals(key)) {
			// Switching to hold mode turns an active fast forward off, so the next hold starts
			// from normal speed.
			holdFastForward = "hold".equals(prefs.getString(key, null));
			if (holdFastForward && fastForward) {
				setFastForward(false);
			}
		} else if ("dmgPalette".equals(key)) {
			int palette = paletteIndex(prefs.getString(key, "original"));
			// Every console gets the palette, not just the current one.
			for (Console console : link.getConsoles()) {
				console.setDmgPalette(palette);
			}
		}
	}

	/** Terminates a link session. */
	void endSession() {
		// Without a session there is nothing to close.
		if (linkSession == null) {
			return;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// The emulator is detached from the session, and cheats are re-synced because a session
		// clears them on MSG_ROM_INFO_REQUEST.
		linkSession.close(link);
		linkSession = null;
		emulator.setLinkSession(null);
		syncCheats();
	}

	private void closeActiveConsole() {
		// Closing the last console ends the activity.
		if (link.getConsoles().size() <= 1) {
			finish();
			return;
		}

		Console oldConsole = link.currentConsole;
		// Detaching first moves sound and peripherals off the console before it closes; the first
		// remaining console then becomes current.
		switchConsole(null);

		link.closeConsole(oldConsole);
		switchConsole(link.getConsoles().get(0));
	}

	private void showDialog(DialogFragment dialog) {
		// Shown with no tag.
		dialog.show(getSupportFragmentManager(), null);
	}

	public static class LoadErrorDialog extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Not cancelable, so it stays until OK is pressed.
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(requireContext())
					.setTitle(R.string.menu_link_manage)
					.setIcon(R.drawable.icon).setMessage(R.string.error_load_link)
					.setPositiveButton(android.R.string.ok, null).create();
		}
	}

	public static class ConnectDialog extends DialogFragment
			implements DialogInterface.OnClickListener {
		// Kept static so the last entered values are shown again
		private static CharSequence savedIp;
		private static CharSequence savedPort;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_ip, null);
			TextView portInput = view.findViewById(R.id.dialog_input_port);
			// The hint shows the default port that an empty field falls back to.
			portInput.setHint(getString(R.string.menu_link_default_port, DEFAULT_PORT));
			if (savedIp != null) {
				((TextView) view.findViewById(R.id.dialog_input_ip)).setText(savedIp);
			}
			if (savedPort != null) {
				portInput.setText(savedPort);
			}

			return new AlertDialog.Builder(requireContext())
					.setTitle(R.string.menu_link_connect).setView(view)
					.setPositiveButton(R.string.text_ok, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The fields are read at click time and kept in the static fields for the next
			// showing.
			Dialog d = (Dialog) dialog;
			savedIp = ((TextView) d.findViewById(R.id.dialog_input_ip)).getText();
			savedPort = ((TextView) d.findViewById(R.id.dialog_input_port)).getText();
			int port = 0;
			try {
				// Text such as "70000" parses but still fails connectTo's range check, so the
				// default port is used for it too.
				port = Integer.parseInt(savedPort.toString());
			} catch (NumberFormatException nfe) {
				// The default port is used
			}

			((EmulatorActivity) requireActivity())
					.connectTo(savedIp.toString(), port);
		}
	}

	public static class QuitDialog extends DialogFragment
			implements DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(requireContext())
					.setTitle(R.string.menu_exit)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.confirm_exit)
					.setPositiveButton(R.string.menu_exit, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// finish leads to onDestroy, which closes consoles if this is the last instance.
			requireActivity().finish();
		}
	}

	public static class ResetConfirmDialog extends DialogFragment
			implements DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(requireContext())
					.setTitle(R.string.action_reset)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.confirm_reset)
					.setPositiveButton(R.string.action_reset, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			((EmulatorActivity) requireActivity()).resetConsole();
		}
	}

	public static class CloseConfirmDialog extends DialogFragment
			implements DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_layout_switch_close, null);

			return new AlertDialog.Builder(requireContext())
					.setTitle(R.string.menu_close)
					.setIcon(android.R.drawable.ic_dialog_alert).setView(view)
					.setPositiveButton(R.string.menu_close, this)
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The checkbox state goes to onCloseConfirmed as askAgain.
			boolean checked = ((CheckBox) ((Dialog) dialog)
					.findViewById(R.id.confirm_close_again)).isChecked();
			((EmulatorActivity) requireActivity()).onCloseConfirmed(checked);
		}
	}

	/*package*/ void onCloseConfirmed(boolean askAgain) {
		// An unchecked box stores "confirmOnClose" false, which also skips the reset confirmation.
		if (!askAgain) {
			prefs.edit().putBoolean("confirmOnClose", false).apply();
		}
		closeActiveConsole();
	}

	/** Builds the options menu. */
	@Override
	public void onItemsRequested(ItemPickerDialog menu, int itemId) {
		// The link submenu lists network hosting and connecting, with the Bluetooth items only
		// where Bluetooth is supported.
		if (itemId == R.id.menu_link_manage) {
			menu.addItem(R.id.menu_link_host, R.string.menu_link_host);
			menu.addItem(R.id.menu_link_connect, R.string.menu_link_connect);
			if (VibratorFactory.hasBluetoothSupport()) {
				menu.addItem(R.id.menu_bluetooth_advertise, R.string.menu_bluetooth_advertise);
				menu.addItem(R.id.menu_bluetooth_connect, R.string.menu_bluetooth_connect);
			}
			return;
		}

		// players counts local consoles; hasPeers means a link session exists, even one still
		// connecting.
		int players = link.getConsoles().size();
		boolean hasPeers = (linkSession != null);

		if (players > 1) {
			menu.addItem(R.id.menu_link_switch, R.string.menu_link_switch);
		}
		// Offered only once the printer holds at least one row of output.
		if (link.getPrintingHeight() > 0) {
			menu.addItem(R.id.menu_print_save, R.string.print_save);
		}

		// The camera item needs both a device camera and a cartridge camera; its label shows the
		// current toggle state.
		if (hasCamera && link.currentConsole.consoleSet.contains("camera")) {
			menu.addItem(R.id.menu_camera_toggle,
					sensorHandlers.containsKey("camera")
							? R.string.menu_camera_close : R.string.menu_camera_connect);
		}

		menu.addItem(R.id.menu_load, R.string.menu_load);
		menu.addItem(R.id.menu_save, R.string.menu_save);
		// Speed and cheats are hidden in a session, matching onSessionStarted turning fast forward
		// off.
		if (!hasPeers) {
			menu.addItem(R.id.menu_speed, fastForward ? R.string.menu_speed_normal : R.string.menu_speed);
			menu.addItem(R.id.menu_cheat, R.string.menu_cheat);
		}
		menu.addItem(R.id.menu_settings, R.string.menu_settings);

		// Link setup is offered only for one console and no session, the same test every start
		// path checks.
		if (isSingleSession()) {
			menu.addItem(R.id.menu_link_manage, R.string.menu_link_manage);
		}
		// A second local console can be added only while there is one console and no peer.
		if ((players < 2) && !hasPeers) {
			menu.addItem(R.id.menu_link_select, R.string.menu_link_select);
		}

		menu.addItem(R.id.menu_screenshot_save, R.string.menu_screenshot_save);
		menu.addItem(R.id.menu_reset, R.string.menu_reset);
		if (hasPeers) {
			menu.addItem(R.id.menu_link_disconnect, R.string.menu_link_disconnect);
		}
		menu.addItem(R.id.menu_close, R.string.menu_close);
		// Exit is offered with several consoles, where Close only closes the current one.
		if (players > 1) {
			menu.addItem(R.id.menu_exit, R.string.menu_exit);
		}
	}

	/*package*/ boolean isSingleSession() {
		// True only for exactly one console and no link session; hosting, connecting and
		// advertising all return early otherwise.
		return (link.getConsoles().size() == 1) && (linkSession == null);
	}

	/** Returns true if Bluetooth is on; otherwise asks to enable it and returns false. */
	/*package*/ boolean ensureBluetoothEnabled(int requestCode) {
		if (VibratorFactory.isBluetoothOn()) {
			return true;
		}
		// The user's answer arrives in onActivityResult under requestCode.
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
		return false;
	}

	private boolean hasPermissions(String[] permissions) {
		for (String permission : permissions) {
			// Any denied permission gives false; an empty array gives true.
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private void onScanPermissionsResult(Map<String, Boolean> results) {
		// Any denied permission stops the flow; otherwise it continues as if started from the
		// menu.
		if (!results.containsValue(Boolean.FALSE) && ensureBluetoothEnabled(REQUEST_SEARCH_BLUETOOTH)) {
			openDeviceList();
		}
	}

	private void onAdvertisePermissionsResult(Map<String, Boolean> results) {
		if (!results.containsValue(Boolean.FALSE) && ensureBluetoothEnabled(REQUEST_ADVERTISE_BLUETOOTH)) {
			startAdvertising();
		}
	}

	private void onCameraPermissionResult(Boolean granted) {
		// startCamera checks the permission again and now goes ahead.
		if (granted) {
			startCamera();
		}
	}

	private int paletteIndex(String name) {
		String[] colorNames = getResources().getStringArray(
				R.array.setting_dmg_palette_values);
		for (int i = 0; i < colorNames.length; i++) {
			if (colorNames[i].equals(name)) {
				return i;
			}
		}
		return 0;
	}

	private Dialog showAlert(int message) {
		// Built and shown at once; the returned dialog is already visible.
		return new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	private void connectBluetooth(String address) {
		// Ignored unless a fresh session is allowed.
		if (!isSingleSession()) {
			return;
		}

		// The field is set before connecting so that processMessage accepts messages from this
		// session; a failed connect clears it again.
		linkSession = createLinkSession();
		try {
			linkSession.connectDevice(address);
		} catch (IOException e) {
			linkSession = null;
			return;
		}
		// The progress dialog's cancel button ends the session.
		showProgress(getText(R.string.menu_bluetooth_connect), getText(R.string.dialog_connecting)).show();
	}

	/*package*/ void connectTo(String ip, int port) {
		if (!isSingleSession()) {
			return;
		}

		// Only address literals are accepted, so no host name lookup happens here
		InetAddress address = null;
		// A host name is rejected with the bad-address toast.
		if (Addresses.isAddressLiteral(ip)) {
			try {
				address = InetAddress.getByName(ip);
			} catch (UnknownHostException e) {
				address = null;
			}
		}
		if (address == null) {
			Toast.makeText(this, R.string.connect_bad_ip, Toast.LENGTH_SHORT).show();
			return;
		}
		// Out of range covers 0 from an empty field; for example 0 or 70000 both become 6374.
		if ((port <= 0) || (port > 0xffff)) {
			port = DEFAULT_PORT;
		}

		linkSession = createLinkSession();
		linkSession.connect(address, port);
		showProgress(getText(R.string.menu_link_connect), getText(R.string.dialog_connecting)).show();
	}

	/*package*/ void openRomPicker(int requestCode, int messageId) {
		Intent intent = new Intent(this, RomPickerActivity.class);
		// The picker shows the given string as its title.
		intent.putExtra("title", getString(messageId));
		startActivityForResult(intent, requestCode);
	}

	private void loadSlot(Console console, int slotNumber) {
		// The file path comes from the ROM name and slot; a missing file is skipped silently.
		File saveFile = SaveSlotsActivity.slotFile(console.getRomName(), slotNumber);
		if (saveFile.exists()) {
			loadStateFile(console, saveFile);
		}
	}

	private void loadQuickSlot(Console console) {
		loadSlot(console, QUICK_SLOT);
	}

	private void saveQuickSlot(Console console) {
		saveToSlot(console, QUICK_SLOT);
	}

	private void openLoadSlots() {
		String romName = link.currentConsole.getRomName();
		// With no saves a toast replaces the slot list.
		if (SaveSlotsActivity.hasSaves(romName)) {
			startActivityForResult(new Intent(this, SaveSlotsActivity.class).putExtra("romName", romName),
					REQUEST_LOAD);
		} else {
			Toast.makeText(this, R.string.no_saves, Toast.LENGTH_SHORT).show();
		}
	}

	private void openSaveSlots() {
		String romName = link.currentConsole.getRomName();
		// saveMode makes the slot list return a slot to write, which onActivityResult saves under
		// REQUEST_SAVE.
		startActivityForResult(new Intent(this, SaveSlotsActivity.class).putExtra("romName", romName)
				.putExtra("saveMode", true), REQUEST_SAVE);
	}

	private void saveScreenshot() {
		// The title is the ROM name plus the current time in milliseconds.
		shareImage(emulator.screenshot(), link.currentConsole.getRomName() + "_"
				+ System.currentTimeMillis());
	}

	private void printScreenshot() {
		// The printer image is 160 pixels wide with as many rows as the printer holds; getPrinting
		// fills it.
		Bitmap image = Bitmap.createBitmap(160,
				link.getPrintingHeight(), Bitmap.Config.RGB_565);
		link.getPrinting(image);
		shareImage(image, link.currentConsole.getRomName() + "_" + System.currentTimeMillis());
	}

	private void shareImage(Bitmap image, String title) {
		// insertImage returns null on failure, and then no viewer is opened.
		String uri = MediaStore.Images.Media.insertImage(getContentResolver(), image, title, null);
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(uri), "image/*");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void onInputMaskChanged(int mask, int changedMask) {
		// pressed keeps only bits that just turned on, so releases trigger nothing; for example,
		// mask 0x20000 with changed 0x20000 saves the quick slot.
		int pressed = mask & changedMask;
		Console current = link.currentConsole;
		if (current != null) {
			if ((pressed & SAVE_QUICK) != 0) {
				saveQuickSlot(current);
			}
			if ((pressed & LOAD_QUICK) != 0) {
				loadQuickSlot(link.currentConsole);
			}
			if ((pressed & SCREENSHOT) != 0) {
				saveScreenshot();
			}
			if ((pressed & VIEW_MENU) != 0) {
				openOptionsMenu();
			}
		}

		// In hold mode, both press and release toggle fast forward
		if ((((holdFastForward ? changedMask : pressed) & FAST_FORWARD) != 0) && (linkSession == null)) {
			setFastForward(!fastForward);
		}
	}

	private void showConsoleNumber(Console console) {
		// The first console (index 0) gets no toast; the console at index 1 shows the number 2.
		int consoleNumber = link.getConsoles().indexOf(console);
		if (consoleNumber > 0) {
			Toast.makeText(this, getString(R.string.text_built, consoleNumber + 1), Toast.LENGTH_SHORT).show();
		}
	}

	/*package*/ void hostGame() {
		if (!isSingleSession()) {
			return;
		}

		// The socket may end up on a different port than the default; the dialog shows the actual
		// one.
		ServerSocket serverSocket = createServerSocket(DEFAULT_PORT);
		if (serverSocket == null) {
			Toast.makeText(this, R.string.host_failed, Toast.LENGTH_SHORT).show();
			return;
		}

		beginHosting(serverSocket);
	}

	private void beginHosting(ServerSocket serverSocket) {
		linkSession = createLinkSession();
		// The progress text shows the bound address and port for the peer to type.
		linkSession.host(serverSocket);
		showProgress(getText(R.string.menu_link_host), getString(R.string.connect_hosting,
				serverSocket.getInetAddress().getHostAddress(), serverSocket.getLocalPort())).show();
	}

	/** Opens a server socket on the WiFi address, falling back to any free port. */
	private ServerSocket createServerSocket(int port) {
		// Hosting needs a WiFi address; no connection info gives null.
		WifiInfo wifiInfo = ((WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		if (wifiInfo == null) {
			return null;
		}
		int intAddress = wifiInfo.getIpAddress();
		// 0 means the device has no WiFi address.
		if (intAddress == 0) {
			return null;
		}

		// The address is given with the lowest byte first
		InetAddress address = null;
		try {
			// For example, 0x0102A8C0 yields the bytes C0 A8 02 01, which is 192.168.2.1.
			address = InetAddress.getByAddress(new byte[] {
					(byte) intAddress, (byte) (intAddress >> 8),
					(byte) (intAddress >> 16), (byte) (intAddress >> 24)
			});
		} catch (UnknownHostException uhe) {
		}

		try {
			// Backlog 1, since one peer is expected; a null address binds to any local address.
			return new ServerSocket(port, 1, address);
		} catch (IOException ie) {
			// Port 0 already asked for any free port, so there is nothing to retry.
			if (port == 0) {
				return null;
			}
			try {
				return new ServerSocket(0, 1, address);
			} catch (IOException ie2) {
				return null;
			}
		}
	}

	private void requestDiscoverable(View view) {
		// The system asks the user to make the device discoverable; scanModeReceiver then updates
		// the button.
		startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
	}

	/*package*/ void startAdvertising() {
		if (!isSingleSession()) {
			return;
		}

		linkSession = createLinkSession();
		try {
			// A failed start clears the session so that a later attempt can begin again.
			linkSession.advertise();
		} catch (IOException e) {
			linkSession = null;
			return;
		}

		ProgressDialog dialog = showProgress(getText(R.string.menu_bluetooth_advertise),
				getText(R.string.connect_bluetooth_advertising));
		// The button only exists after show(), so its real click listener is attached afterwards;
		// that view listener runs instead of the dialog's own click handling.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getText(R.string.menu_bluetooth_discoverable), (DialogInterface.OnClickListener) null);

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		// Registered before showing; the dismiss listener unregisters it.
		registerReceiver(scanModeReceiver, filter);

		dialog.setOnDismissListener(this::unregisterScanReceiver);
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(this::requestDiscoverable);
	}

	private void unregisterScanReceiver(DialogInterface dialog) {
		unregisterReceiver(scanModeReceiver);
	}

	/** Replaces any shown progress dialog with a new, non-cancelable one. */
	private ProgressDialog showProgress(CharSequence title, CharSequence message) {
		// Only one progress dialog is tracked, so any earlier one is closed first.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		ProgressDialog dialog = new ProgressDialog(this);
		progressDialog = dialog;
		dialog.setIndeterminate(true);
		// Back cannot dismiss it; the Cancel button ends the session instead.
		dialog.setCancelable(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(android.R.string.cancel), this::onProgressCancelled);

		return dialog;
	}

	private void onProgressCancelled(DialogInterface dialog, int which) {
		// Cleared first so endSession does not dismiss it again; the dialog closes itself on the
		// button.
		progressDialog = null;
		endSession();
	}

	private void onSessionStarted() {
		// The emulator learns of the session only once the peer has connected.
		emulator.setLinkSession(linkSession);

		// Fast forward can't be used in sessions
		if (fastForward) {
			setFastForward(false);
		}
	}

	private void setFastForward(boolean state) {
		fastForward = state;

		// The speed changes under the lock so the emulator thread sees it between steps.
		emulator.lock();
		applyFastForwardSpeed();
		emulator.unlock();
	}

	/*package*/ LinkSession createLinkSession() {
		// Each session reports through messageHandler and uses the ROM list DAO.
		return new LinkSession(messageHandler, RomDatabase.getInstance(this).romListDao());
	}

	/** Holds the activity weakly so that pending messages don't keep it alive. */
	private static class ActivityHandler extends Handler {
		private final WeakReference<EmulatorActivity> activityRef;

		public ActivityHandler(EmulatorActivity activity) {
			// The main looper makes every message run on the UI thread, whichever thread sends it.
			super(Looper.getMainLooper());
			activityRef = new WeakReference<EmulatorActivity>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			EmulatorActivity activity = activityRef.get();
			// A collected activity drops the message.
			if (activity != null) {
				activity.processMessage(message);
			}
		}
	}

	void processMessage(Message message) {
		// Messages that arrive after endSession are ignored.
		if (linkSession == null) {
			return;
		}

		// The whole message is handled under the emulator lock, since it may reset consoles or
		// serialize state.
		emulator.lock();

		switch (message.what) {
		case MSG_SESSION_EVENT:
			// The connect or host wait is over, so its dialog goes away.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			onSessionStarted();
			break;

		case MSG_SESSION_ERROR:
			// While the wait dialog is up, the error code selects a message dialog; otherwise a
			// toast is shown.
			if (progressDialog != null) {
				createErrorDialog(message.arg1).show();
			} else {
				Toast.makeText(this, R.string.link_session_failed, Toast.LENGTH_SHORT).show();
			}
			endSession();
			break;

		case MSG_ROM_INFO_REQUEST: {
			Console console = link.currentConsole;
			// Cheats are cleared before the ROM hash and name go to the peer.
			console.getCheats().clear();
			try {
				linkSession.sendRomState(console.getRomHash(), console.getRomName());
			} catch (IOException e) {
			}
			break;
		}

		case MSG_ROM_REQUEST: {
			// obj is a two-element array: [0] is the ROM id, and [1] is a Uri or null.
			Object[] request = (Object[]) message.obj;
			String romId = (String) request[0];
			Uri sourceUri = (Uri) request[1];
			// An already loaded ROM is tried first, then a load from the Uri; if both fail, an
			// error dialog is shown and the session ends.
			if ((openConsole(romId) == null) && ((sourceUri == null) || (reloadRom(romId, sourceUri) == null))) {
				showDialog(new LoadErrorDialog());
				endSession();
			}
			break;
		}

		case MSG_STATE_REQUEST:
			try {
				// The current console's state goes to the peer from memory, not from a file.
				linkSession.sendSave(link.currentConsole.saveStateToMemory());
			} catch (IOException e) {
			}
			break;
		}

		emulator.unlock();
	}

	private Console openConsole(String romId) {
		// Passes 1 on the server side and 0 on the client; the result is null when romId is not
		// loaded.
		Console console = link.createConsole(romId, linkSession.isServer() ? 1 : 0);
		if (console != null) {
			// Linked consoles start without the BIOS, as in resetConsole's session branch.
			console.reset(false);
			try {
				linkSession.addConsole(console);
			} catch (IOException e) {
			}
		}
		return console;
	}

	/** Loads the ROM from 'uri' and opens a console if it is the requested one. */
	private Console reloadRom(String romId, Uri uri) {
		try {
			String loadedId = loadRom(uri);
			// A ROM that loaded under a different id is unloaded, and the request counts as
			// failed.
			if (!loadedId.equals(romId)) {
				link.unloadRom(loadedId);
				return null;
			}
			return openConsole(loadedId);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs on the calling thread; from processMessage that is the UI thread.
	 */
	String loadRom(Uri uri) throws IOException {
		return loadRomData(RomFiles.describe(getContentResolver(), uri));
	}

	String loadRomData(RomFiles.RomSource source) throws IOException {
		ByteBuffer buffer;
		int length;
		try (InputStream stream = RomFiles.open(getContentResolver(), source)) {
			// The buffer is freed if reading fails; otherwise it goes to link.loadRom.
			buffer = Link.allocateBuffer(MAX_ROM_SIZE);
			try {
				byte[] chunk = new byte[4096];
				int read;
				// Reads 4096-byte chunks until the stream ends or the buffer is full; a chunk that
				// would overflow is trimmed, for example to 1000 bytes when 1000 bytes of room
				// remain.
				for (length = 0; length < buffer.capacity(); length += read) {
					read = stream.read(chunk);
					if (read <= 0) {
						break;
					}
					if (length + read > buffer.capacity()) {
						read = buffer.capacity() - length;
					}
					buffer.put(chunk, 0, read);
				}
			} catch (IOException e) {
				Link.deallocateBuffer(buffer);
				throw e;
			}
			((Buffer) buffer).rewind();
		}

		// Patches are only looked up off the main thread
		if (prefs.getBoolean("autoIPS", true) && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			// The patch is found by the key made from the source name.
			RomPatchEntry patch = RomDatabase.getInstance(this).romPatchDao().find(RomListActivity.romKey(source.name));
			if (patch != null) {
				try (InputStream stream = getContentResolver().openInputStream(patch.uri)) {
					// A result of 0 or less keeps the unpatched length.
					int patchedLength = Link.patch(buffer, length, IOUtils.toByteArray(stream));
					Log.d("myoldboy", "Patch ROM: " + patchedLength);
					if (patchedLength > 0) {
						length = patchedLength;
					}
				} catch (IOException | SecurityException e) {
					e.printStackTrace();
				}
			}
		}
		return link.loadRom(buffer, length);
	}

	/** Handles the renderer when the video surface changes. */
	private final class VideoCallback implements SurfaceHolder.Callback, EmulatorSession.FrameListener {
		/**
		 * Non-null only between surfaceCreated and surfaceDestroyed; the other callbacks use it as
		 * the "surface live" flag.
		 */
		private LayoutProvider layoutProvider;
		/**
		 * Set on the UI thread in updateViewport and read by onFrame on the emulator thread.
		 */
		private boolean letterboxed;
		Map<String, Rect> viewport;
		GraphicsRenderer renderer;
		/**
		 * Zero width or height means no size is known yet.
		 */
		int frameWidth, frameHeight;

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The renderer may still be on its way on the emulator thread; the provider is set at
			// once.
			if (layoutProvider == null) {
				return;
			}
			this.frameWidth = width;
			this.frameHeight = height;
			updateViewport();
		}

		void updateViewport() {
			// Without a size there is nothing to lay out.
			if ((frameWidth == 0) || (frameHeight == 0)) {
				return;
			}

			viewport = layoutProvider.getLayout(frameWidth, frameHeight, landscape);

			Rect videoRect;
			// Stretch applies only to a frame at least as wide as it is tall; otherwise the
			// "video" rect is taken out of the layout, leaving only control rects.
			if ((frameWidth >= frameHeight) && prefs.getBoolean("stretchToFit", false)) {
				videoRect = new Rect(0, 0, frameWidth, frameHeight);
			} else {
				videoRect = viewport.remove("video");
			}
			// For example, a 1920x1080 frame with a 1440x1080 video rect is letterboxed.
			letterboxed = (videoRect.width() < frameWidth)
					|| (videoRect.height() < frameHeight);

			// Drawing runs on the emulator thread with the layout taken here; the field is cleared
			// afterwards.
			Map<String, Rect> layout = viewport;
			emulator.post(() -> drawFrame(videoRect, layout));

			viewport = null;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The provider is made on the UI thread; the renderer follows later on the emulator
			// thread.
			layoutProvider = createLayoutProvider();

			// The renderer is made on the emulator thread, which draws with it.
			emulator.post(() -> initRenderer(holder));
		}

		private void initRenderer(SurfaceHolder holder) {
			try {
				// Any failure leaves renderer null, and releaseRenderer then has nothing to do.
				renderer = createRenderer(holder);
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
			// glChecked is static, so only the first GL renderer in the process is checked for
			// support.
			if (!glChecked && (renderer instanceof GlRenderer)) {
				glChecked = true;
				if (((GlRenderer) renderer).isUnsupported()) {
					// The alert has to be built on the UI thread.
					runOnUiThread(() -> showAlert(R.string.opengl_error));
				}
			}
			// The 160x144 screen texture is attached with this object as frame listener, so
			// onFrame starts being called.
			emulator.attachRenderer(createScreenTexture(renderer), this);
			if (vKeypad != null) {
				vKeypad.onReady(renderer);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// releaseResources also calls this method; a second call returns here because the
			// provider is already null.
			if (layoutProvider == null) {
				return;
			}

			// The release runs on the emulator thread after any pending draw, and clears the
			// renderer there.
			emulator.post(this::releaseRenderer);

			// With the provider null and the size zero, later surfaceChanged and updateViewport
			// calls do nothing.
			layoutProvider = null;
			this.frameWidth = 0;
			this.frameHeight = 0;
		}

		private void releaseRenderer() {
			// Null when creation failed or the renderer was already released.
			if (renderer == null) {
				return;
			}
			emulator.detachRenderer(renderer);
			if (vKeypad != null) {
				vKeypad.unload(renderer);
			}

			renderer.release();
			renderer = null;
		}

		private void drawFrame(Rect videoRect, Map<String, Rect> layout) {
			// The renderer size is set before the video rect is drawn.
			renderer.setSize(frameWidth, frameHeight);

			emulator.draw(renderer, videoRect);

			if (vKeypad != null) {
				vKeypad.loadLayout(renderer, layout);
			}
		}

		@Override
		public void onFrame() {
			// Called by the emulator per frame on its thread: letterbox flag, screen, on-screen
			// controls, then present.
			renderer.setLetterboxed(letterboxed);

			emulator.renderFrame(renderer);

			if (vKeypad != null) {
				vKeypad.drawControls(renderer);
			}
			renderer.present();
		}
	}

	private void saveToSlot(Console console, int slotNumber) {
		// Slot file paths come from SaveSlotsActivity, so saves appear in its list.
		saveStateFile(console, SaveSlotsActivity.slotFile(console.getRomName(), slotNumber));
	}

	private void syncCheats() {
		// Acts only when the pref differs from the current cheat state; when enabling, every
		// console is attached to the current console's cheat manager.
		CheatManager activeCheats = link.currentConsole.getCheats();
		boolean enableCheats = prefs.getBoolean("enableCheats", true);
		if (enableCheats != activeCheats.isEnabled()) {
			activeCheats.clear();
			if (enableCheats) {
				for (Console console : link.getConsoles()) {
					activeCheats.attach(console);
				}
			}
		}
	}

	LayoutProvider createLayoutProvider() {
		// The shared layout profile from prefs sits in front of the default provider through a
		// cache.
		DefaultLayoutProvider provider = new DefaultLayoutProvider(this);
		String sharedLayout = LayoutsActivity.getLayoutProfile(prefs);
		return new CachedLayoutProvider(sharedLayout, provider);
	}

	GraphicsRenderer createRenderer(SurfaceHolder holder) {
		// GL is the default; the canvas renderer is used when GL is off.
		if (prefs.getBoolean("enableGl", true)) {
			return new GlRenderer(holder);
		}
		return new CanvasRenderer(holder);
	}

	GraphicsRenderer.Texture createScreenTexture(GraphicsRenderer renderer) {
		// The texture matches the 160x144 screen, and filtering follows "linearFiltering".
		GraphicsRenderer.Texture texture = renderer.createTexture(160, 144,
				prefs.getBoolean("linearFiltering", true));
		// Shaders load only when the renderer provides them and a shader other than "none" is
		// chosen.
		Shaders shaders = renderer.getShaders();
		if (shaders != null) {
			String shader = prefs.getString("shader", "none");
			if (!"none".equals(shader)) {
				try {
					// Shader assets come from a separate package; when it is not installed, the
					// texture stays unshaded.
					shaders.load(texture, shader,
							createPackageContext("com.zalvevik.shaderpack", 0).getAssets());
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return texture;
	}

	/** Makes 'console' the current one, moving the sensors over to it. */
	void switchConsole(Console console) {
		Console current = link.currentConsole;
		// Switching to the same console does nothing, which keeps its peripherals in place.
		if (current == console) {
			return;
		}
		if (current != null) {
			// The old console loses its keys, screen buffer and sound, and every peripheral is
			// detached from it.
			current.setKeys(0);
			current.setScreenBuffer(null);
			current.enableSound(false);
			for (Peripheral handler : sensorHandlers.values()) {
				handler.detach();
			}
			sensorHandlers.clear();
		}
		link.currentConsole = console;
		if (console != null) {
			// Sound is on only when a track exists; the track is flushed so the old console's
			// samples are not played.
			console.enableSound(audioTrack != null);
			if (audioTrack != null) {
				audioTrack.flush();
			}
			// Only "rumble" and "tilt" make a handler here; the camera is started from the menu.
			for (String feature : console.consoleSet) {
				createPeripheral(feature, prefs);
			}
		}
	}

	private Peripheral createPeripheral(String name, SharedPreferences prefs) {
		// Any handler of the same name is detached first, so re-creating never leaves two.
		Peripheral handler = sensorHandlers.remove(name);
		if (handler != null) {
			handler.detach();
			handler = null;
		}
		if ("rumble".equals(name)) {
			// Rumble needs both the pref and a vibrator.
			if (prefs.getBoolean("enableRumble", true)) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (VibratorFactory.hasVibrator(vibrator)) {
					handler = new RumbleController(vibrator, emulator);
				}
			}
		} else if ("tilt".equals(name)) {
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// Tilt needs an accelerometer; otherwise an alert is shown and no handler is made.
			if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
				handler = new TiltController(sensorManager, getWindowManager(), emulator);
			} else {
				showAlert(R.string.no_tilt_sensor);
			}
		}
		if (handler != null) {
			sensorHandlers.put(name, handler);
			// Motion handlers start with the current sensitivity, default 5.
			if (handler instanceof SensitivityControl) {
				((SensitivityControl) handler).setSensitivity(prefs.getInt("motionSensitivity", 5));
			}
		}
		return handler;
	}

	/** While motion controls are active, the screen may be locked to its current orientation. */
	private int orientationFor(SharedPreferences prefs) {
		// Fixed landscape, portrait and reverse landscape are returned as chosen.
		int orientation = EmulatorSettings.toScreenOrientation(prefs.getString("screenOrientation", "sensor"));
		if ((orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				&& (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				&& (orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
			// Only a live motion handler (a SensitivityControl) makes the screen lock.
			boolean hasMotion = false;
			for (Peripheral handler : sensorHandlers.values()) {
				if (handler instanceof SensitivityControl) {
					hasMotion = true;
					break;
				}
			}
			if (!hasMotion) {
				return orientation;
			}
			// Locks to the current side: rotation 0 or 90 keeps plain portrait or landscape, while
			// 180 or 270 gives the reverse one.
			if (prefs.getBoolean("lockScreenOrientation", true)) {
				int current = getResources().getConfiguration().orientation;
				if (current == Configuration.ORIENTATION_PORTRAIT) {
					int rotation = getWindowManager().getDefaultDisplay().getOrientation();
					if ((rotation != Surface.ROTATION_180) && (rotation != Surface.ROTATION_270)) {
						return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					}
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else if (current == Configuration.ORIENTATION_LANDSCAPE) {
					int rotation = getWindowManager().getDefaultDisplay().getOrientation();
					if ((rotation != Surface.ROTATION_180) && (rotation != Surface.ROTATION_270)) {
						return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					}
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				} else {
					return orientation;
				}
			}
		}
		return orientation;
	}

	private static AudioTrack createAudioTrack(SharedPreferences prefs) {
		// The sample rate comes from the "soundFrequency" pref.
		int sampleRate = EmulatorSettings.parseSampleRate(prefs.getString("soundFrequency", null));
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is the larger of 8820 bytes and the platform minimum; for example, a minimum
		// of 3528 gives 8820.
		int bufferSize = 8820 < minBufferSize ? minBufferSize : 8820;
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
		// A track that failed to initialize counts as no sound.
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			return null;
		}
		VibratorFactory.setVolume(track, prefs.getInt("soundVolume", 100) / 100.0F);
		return track;
	}

	private void setAudioTrack(AudioTrack track) {
		// Volume keys control the music stream only while a track exists.
		emulator.setAudioTrack(track);
		setVolumeControlStream(track != null ? AudioManager.STREAM_MUSIC : AudioManager.USE_DEFAULT_STREAM_TYPE);
		Console current = link.currentConsole;
		if (current != null) {
			// The current console's sound follows whether a track exists.
			current.enableSound(track != null);
		}
	}

	private void releaseResources() {
		if (surfaceView != null) {
			// Called directly so the renderer release is queued on the emulator before shutdown.
			videoCallback.surfaceDestroyed(surfaceView.getHolder());
		}
		if (emulator != null) {
			// emulator is set to null here, and onWindowFocusChanged checks for that.
			emulator.shutdown();
			emulator = null;
		}
		// The track is released only after the emulator has shut down.
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	private void saveStateFile(Console console, File toFile) {
		emulator.lock();
		String fileName = toFile.getAbsolutePath();
		// A result of 0 means success; only then are the PNG preview written and an upload
		// requested.
		if (console.saveState(fileName) == 0) {
			savePng(fileName + ".png");
			requestUpload();
		}
		emulator.unlock();
	}

	void requestUpload() {
		// Uploads need both sync and sync-on-change turned on.
		if (prefs.getBoolean("enableSync", false) && prefs.getBoolean("syncOnChanges", false)) {
			Bundle args = new Bundle();
			args.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
			// The upload extra asks the sync adapter to send changes.
			ContentResolver.requestSync(SyncClientService.getAccount(),
					"com.zalvevik.gbc.sync.provider", args);
		}
	}

	private boolean savePng(String toFile) {
		Bitmap bitmap = emulator.screenshot();
		try {
			try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(toFile))) {
				// The screenshot is written as PNG and then recycled; any exception gives false.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				bitmap.recycle();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private Dialog createErrorDialog(int errorType) {
		int messageId;
		switch (errorType) {
		// A ROM mismatch and a lost peer have their own messages, and any other code counts as
		// incompatible.
		case LinkSession.ERROR_ROM_MISMATCH:
			messageId = R.string.error_rom_mismatch;
			break;
		case LinkSession.ERROR_DISCONNECTED:
			messageId = R.string.error_peer_disconnect;
			break;
		default:
			messageId = R.string.error_incompatible;
			break;
		}

		return new AlertDialog.Builder(this).setTitle(R.string.app_name_long)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(messageId).setPositiveButton(android.R.string.ok, null).create();
	}

	private Dialog createConsoleChooser() {
		// The list shows each console through its string form.
		ArrayAdapter<Console> adapter = new ArrayAdapter<>(this,
				android.R.layout.select_dialog_item, link.getConsoles());
		return new AlertDialog.Builder(this).setTitle(R.string.select_console)
				.setAdapter(adapter, this::onConsoleSelected)
				.setNeutralButton(R.string.load_other_rom, this::onPickAnotherRom)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	private void onConsoleSelected(DialogInterface dialog, int which) {
		// A duplicate of the chosen console is set up and made current.
		Console console = link.getConsoles().get(which).duplicate();
		prepareConsole(console);
		switchConsole(console);
		showConsoleNumber(console);
	}

	private void onPickAnotherRom(DialogInterface dialog, int which) {
		// The picked ROM returns as REQUEST_PICK_ROM and loads in a RomLoadTask.
		openRomPicker(REQUEST_PICK_ROM, R.string.select_console);
	}

	private Dialog createSwitchDialog() {
		ArrayAdapter<Console> adapter = new ArrayAdapter<>(this,
				android.R.layout.select_dialog_singlechoice, link.getConsoles());
		return new AlertDialog.Builder(this).setTitle(R.string.menu_link_switch)
				.setSingleChoiceItems(adapter, link.getCurrentIndex(), this::onSwitchSelected)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	private void onSwitchSelected(DialogInterface dialog, int which) {
		switchConsole(link.getConsoles().get(which));
		dialog.dismiss();
	}

	private void startCamera() {
		// The runtime camera permission applies only from Android M; the grant continues in
		// onCameraPermissionResult.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED)) {
			cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
			return;
		}

		// Stored under "camera" so that the menu toggle and onItemsRequested see it.
		CameraSource cameraHandler = new CameraSource(getWindowManager(), emulator);
		sensorHandlers.put("camera", cameraHandler);
	}

	private void stopCamera() {
		// The handler is removed from the map and detached.
		Peripheral cameraHandler = sensorHandlers.remove("camera");
		cameraHandler.detach();
	}

	private void loadStateFile(Console console, File fromFile) {
		emulator.lock();
		int result = console.loadState(fromFile.getAbsolutePath());
		// On success a linked peer gets the loaded state and stale audio is flushed; any other
		// result shows a message.
		if (result == 0) {
			if (linkSession != null) {
				try {
					linkSession.sendSave(console.saveStateToMemory());
				} catch (IOException e) {
				}
			}
			if (audioTrack != null) {
				audioTrack.flush();
			}
		} else {
			final int id = errorMessageFor(result);
			// The toast is posted to the UI thread because loadSlot also runs from RomLoadTask's
			// worker thread.
			runOnUiThread(() -> showToast(id));
		}
		emulator.unlock();
	}

	private void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_LONG).show();
	}

	private static int errorMessageFor(int errorCode) {
		int id;
		// Codes -3, -4 and -5 have their own messages; any other code gets the generic one.
		switch (errorCode) {
		case -3:
			id = R.string.error_load_random;
			break;
		case -4:
			id = R.string.error_load_newer;
			break;
		case -5:
			id = R.string.error_load_version;
			break;
		default:
			id = R.string.error_load_generic;
			break;
		}
		return id;
	}
}
