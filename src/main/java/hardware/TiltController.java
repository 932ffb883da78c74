/*
 * Turns accelerometer readings into console tilt values. onStart resets the last sent tilt and
 * registers for sensor events, and onStop unregisters. Each event is remapped to the screen's
 * current rotation, scaled by the sensitivity, clamped to ±150, and sent only when either axis has
 * changed.
 */
package hardware;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvevik.gbc.Console;
import com.zalvevik.gbc.EmulatorSession;

/**
 * Passes accelerometer tilt to the console.
 */
public final class TiltController implements Peripheral, SensitivityControl, EmulatorSession.LifecycleListener, SensorEventListener {


	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final EmulatorSession emulator;
	private final Console console;
	private final Display display;
	/**
	 * Multiplier from m/s² to tilt units; setSensitivity maps a setting to value * 3 + 5, so a
	 * setting of 5 gives the starting value of 20.
	 */
	private float sensitivity = 20;
	private int tiltX, tiltY;

	public TiltController(SensorManager sensorManager, WindowManager windowManager, EmulatorSession emulator) {
		this.sensorManager = sensorManager;
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		display = windowManager.getDefaultDisplay();
		this.emulator = emulator;
		emulator.setLifecycleListener(this);
		console = emulator.getConsole();
	}

	private int scaleTilt(float value) {
		// The cast truncates toward zero; for example, 9.81 at sensitivity 20 gives 196, which is
		// then clamped to 150.
		int tilt = (int)(sensitivity * value);
		if (tilt < -150) tilt = -150;
		else if (tilt > 150) tilt = 150;
		return tilt;
	}

	@Override
	public void detach() {
		emulator.setLifecycleListener(null);
	}

	@Override
	public void setSensitivity(int value) {
		sensitivity = value * 3 + 5;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x, y;
		// Sensor axes are fixed to the device body, so they are swapped and negated to follow the
		// screen as displayed; the default case covers ROTATION_0.
		switch (display.getOrientation()) {
			case Surface.ROTATION_90:
				x = -event.values[1];
				y = -event.values[0];
				break;
			case Surface.ROTATION_180:
				x = -event.values[0];
				y = event.values[1];
				break;
			case Surface.ROTATION_270:
				x = event.values[1];
				y = event.values[0];
				break;
			default:
				x = event.values[0];
				y = -event.values[1];
				break;
		}
		int tx = scaleTilt(x);
		int ty = scaleTilt(y);
		// Only changes are sent, so a device held still makes no console calls.
		if (tx != tiltX || ty != tiltY) {
			console.setTiltValue(tx, ty);
			tiltX = tx;
			tiltY = ty;
		}
	}

	@Override
	public void onStart() {
		// Reset so the next reading is compared against zero rather than against values from
		// before the stop.
		tiltY = tiltX = 0;
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onStop() {
		sensorManager.unregisterListener(this);
	}


}
