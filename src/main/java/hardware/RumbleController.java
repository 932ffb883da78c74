/*
 * Forwards the console's rumble pattern to the device vibrator. Construction registers this as the
 * session's rumble listener and turns rumble on, detach undoes both, and each applyRumble plays a
 * freshly filled pattern once.
 */
package hardware;

import android.os.Vibrator;

import com.zalvevik.gbc.Console;
import com.zalvevik.gbc.EmulatorSession;

/**
 * Output rumble pattern to Vibrator.
 */
public final class RumbleController implements Peripheral, EmulatorSession.RumbleListener {

	private final EmulatorSession emulator;
	private final Console console;
	private final Vibrator vibrator;
	private final long[] rumblePattern = new long[32];

	public RumbleController(Vibrator vibrator, EmulatorSession emulator) {
		this.vibrator = vibrator;
		this.emulator = emulator;
		emulator.setRumbleListener(this);
		console = emulator.getConsole();
		console.enableRumble(true);
	}

	@Override
	public void detach() {
		emulator.setRumbleListener(null);
		console.enableRumble(false);
	}

	@Override
	public void applyRumble() {
		// The 32-slot array is refilled in place, and vibrate runs only when getRumblePattern
		// returns true; -1 plays the pattern without repeating.
		if (console.getRumblePattern(rumblePattern)) vibrator.vibrate(rumblePattern, -1);
	}
}
