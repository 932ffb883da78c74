/*
 * Checks that PadOverlay turns hardware keys into key bits through the mapping saved for the
 * current key profile, and that it reports whether it takes the back key.
 */
package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.zalvevik.gbc.settings.KeyProfilesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PadOverlayTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final View view = new View(context);
    private final PadOverlay overlay = new PadOverlay(view);

    /**
     * Saves keyCode for the bit in the current profile's mappings, then starts the overlay again
     * so it reads them.
     */
    private void map(int bit, int keyCode) {
        KeyProfilesActivity.getKeyMappings(context, KeyProfilesActivity.getKeyProfile(prefs)).edit()
                .putInt(String.valueOf(bit), keyCode).commit();
        overlay.onStart(prefs);
    }

    @Test
    public void mappedKeyGivesItsBitAndUnmappedNone() {
        map(16, KeyEvent.KEYCODE_Q);

        // A mapped key is consumed, so dispatch returns true.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
        assertEquals(16, overlay.getKeys());
        // An unmapped key is not consumed and leaves the bits unchanged.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
        assertEquals(16, overlay.getKeys());
        // Releasing the key clears its bit.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        assertEquals(0, overlay.getKeys());
    }

    @Test
    public void handlesBackOnlyWhenMapped() {
        overlay.onStart(prefs);
        assertFalse(overlay.handlesBack());
        // Once back is mapped to a bit, the overlay takes it.
        map(0x100000, KeyEvent.KEYCODE_BACK);
        assertTrue(overlay.handlesBack());
    }
}
