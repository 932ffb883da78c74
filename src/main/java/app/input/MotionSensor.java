package app.input;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Tilting the device presses the d-pad: the accelerometer ("useSensor") is read against the
 * position held when the emulator resumed, turned to the screen's rotation.
 */
public class MotionSensor extends TouchOverlayBase implements SensorEventListener {
    // About 12 degrees of tilt, in m/s^2.
    private static final float THRESHOLD = 2.0F;
    private final Activity activity;
    private final SensorManager sensorManager;
    private int rotation;
    /**
     * The reading taken as level; it is null until the first event after resume.
     */
    private float[] center;

    public MotionSensor(Activity activity) {
        this.activity = activity;
        this.sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onResume() {
        Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, nothing is registered and this source never presses.
        if(sensor != null) {
            // Read once per resume, so turning the screen while running keeps the old mapping
            // until the next resume.
            this.rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
            // The next reading becomes the new rest position.
            this.center = null;
            this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onPause() {
        this.sensorManager.unregisterListener(this);
        // Releases any direction held by tilt, so nothing stays pressed while paused.
        this.updateButtons(0);
    }

    @Override
    public void release() {
        this.onPause();
        super.release();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(this.center == null) {
            // Cloned because the framework may reuse the event and its values array.
            this.center = event.values.clone();
        }
        float dx = event.values[0] - this.center[0];
        float dy = event.values[1] - this.center[1];
        // Screen axes from the device's: x to the right, y up.
        float x, y;
        // Example: at ROTATION_90, a device dy of 3 gives a screen x of -3, which presses bit 1.
        switch(this.rotation) {
        case Surface.ROTATION_90:
            x = -dy;
            y = dx;
            break;
        case Surface.ROTATION_180:
            x = -dx;
            y = -dy;
            break;
        case Surface.ROTATION_270:
            x = dy;
            y = -dx;
            break;
        default:
            x = dx;
            y = dy;
            break;
        }
        // The reading points away from the lowered edge: right edge down gives negative x.
        int buttons = 0;
        // Same bits as MogaController: right 1, left 2, up 4, down 8. Each reading presses at most
        // one of left/right and one of up/down.
        if(x < -THRESHOLD) {
            buttons |= 1;
        } else if(x > THRESHOLD) {
            buttons |= 2;
        }
        if(y < -THRESHOLD) {
            buttons |= 4;
        } else if(y > THRESHOLD) {
            buttons |= 8;
        }
        this.updateButtons(buttons);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
