/*
 * Turns a MOGA controller's key and stick events into one button mask, using the bits of the
 * current key profile. Pressed keys and the stick direction are kept apart and ORed on each event.
 * Because of this, moving the stick never clears a held key, and releasing a key never clears the
 * stick.
 */
package app.input;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;

/** A MOGA controller: its keys through the current key profile, its stick as the d-pad. */
public class MogaController extends TouchOverlayBase implements ControllerListener {
    private static final float STICK_THRESHOLD = 0.5F;
    private final Activity activity;
    private final Controller controller;
    /**
     * Keys not in the profile give 0 from get(), so they change nothing.
     */
    private SparseIntArray keyBits = new SparseIntArray();
    private int keys;
    private int stick;

    public MogaController(Activity activity) {
        this.activity = activity;
        this.controller = Controller.getInstance(activity);
        this.controller.init();
        // Callbacks are posted to the main thread.
        this.controller.setListener(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void applyPreferences(SharedPreferences preferences) {
        this.keyBits = PadOverlay.loadKeyBits(this.activity, preferences);
    }

    @Override
    public void onPause() {
        this.controller.onPause();
    }

    @Override
    public void onResume() {
        this.controller.onResume();
    }

    @Override
    public void release() {
        super.release();
        this.controller.exit();
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        int bits = this.keyBits.get(event.getKeyCode());
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            this.keys |= bits;
        } else {
            // Clears only this key's bits; other held keys stay.
            this.keys &= ~bits;
        }
        this.updateButtons(this.keys | this.stick);
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        float x = event.getAxisValue(MotionEvent.AXIS_X);
        // For example, x 0.7 and y -0.2 give bit 1 (right) alone; both stick axes must pass 0.5 to
        // press a diagonal.
        float y = event.getAxisValue(MotionEvent.AXIS_Y);
        // Bits: right 1, left 2, up 4, down 8.
        this.stick = (x > STICK_THRESHOLD ? 1 : 0) | (x < -STICK_THRESHOLD ? 2 : 0)
                | (y < -STICK_THRESHOLD ? 4 : 0) | (y > STICK_THRESHOLD ? 8 : 0);
        this.updateButtons(this.keys | this.stick);
    }
}
