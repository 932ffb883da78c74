/*
 * Checks that a button press sent through the controller library reaches MogaController as its key
 * bit.
 */
package app.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.bda.controller.Controller;
import com.bda.controller.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MogaControllerTest {
    @Test
    public void keyEventGivesItsBit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MogaController moga = new MogaController(activity);
        // The controller gets the preferences and is resumed before any event is sent.
        moga.onStart(PreferenceManager.getDefaultSharedPreferences(activity));
        moga.onResume();

        Controller.dispatch(new KeyEvent(KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BUTTON_A));
        // Runs the work queued on the main looper, so the event is handled before the keys are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, moga.getKeys());
        moga.release();
    }
}
