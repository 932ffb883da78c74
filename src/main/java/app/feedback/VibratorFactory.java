package app.feedback;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.view.View;

/** Device capabilities and feedback helpers shared by the emulator screen and the settings. */
public final class VibratorFactory {
	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private VibratorFactory() {
	}

	/** Key-press feedback for the on-screen controls of this view. */
	public static VibratorHandle create(View view) {
		// The handle checks for a null vibrator before every buzz, so a device without the service
		// gets a silent handle.
		return new VibratorHandle((Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE));
	}

	public static boolean hasVibrator(Vibrator vibrator) {
		return (vibrator != null) && vibrator.hasVibrator();
	}

	/** The device's navigation kind: 1 without a d-pad (controls on), 2 with one (controls off). */
	public static int getInputMode(Context context) {
		// Returns the raw Configuration.navigation value, so other kinds, such as a trackball,
		// come through as their own numbers.
		return context.getResources().getConfiguration().navigation;
	}

	public static boolean isLandscape(Configuration configuration) {
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Hides the system bars until the user swipes them in. */
	public static void setImmersive(View view, boolean immersive) {
		// Passing false clears every system UI flag of the view, not only these three.
		view.setSystemUiVisibility(immersive ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
	}

	public static void setVolume(AudioTrack track, float volume) {
		track.setVolume(volume);
	}

	public static boolean hasBluetoothSupport() {
		// Null means the device has no Bluetooth at all; isBluetoothOn then reports false too.
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isBluetoothOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return (adapter != null) && adapter.isEnabled();
	}
}
