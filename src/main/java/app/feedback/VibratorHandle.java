package app.feedback;

import android.os.Vibrator;

/** A short vibration for each press of an on-screen control. */
public final class VibratorHandle {
	private final Vibrator vibrator;

	VibratorHandle(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	public void vibrate() {
		if (VibratorFactory.hasVibrator(vibrator)) {
			// Lasts 20 milliseconds. A handle without a vibrator does nothing.
			vibrator.vibrate(20);
		}
	}
}
