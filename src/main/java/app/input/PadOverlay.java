/*
 * Sets the view's hardware key presses and releases as bits of the button mask, through a key-code
 * table built from the current key profile. That table is rebuilt each time preferences are
 * applied. MogaController also uses it.
 */
package app.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

import com.zalvevik.gbc.settings.KeyMappingsFragment;
import com.zalvevik.gbc.settings.KeyProfilesActivity;

/** Hardware keys of the view, mapped through the current key profile. */
public class PadOverlay extends TouchOverlayBase implements View.OnKeyListener {
    private final View view;
    private SparseIntArray keyBits = new SparseIntArray();

    public PadOverlay(View view) {
        this.view = view;
        view.setOnKeyListener(this);
    }

    // Key code -> the bits it presses, from the current profile's mappings.
    static SparseIntArray loadKeyBits(Context context, SharedPreferences preferences) {
        SharedPreferences mappings = KeyProfilesActivity.getKeyMappings(context,
                KeyProfilesActivity.getKeyProfile(preferences));
        SparseIntArray keyBits = new SparseIntArray();
        // Every bit the key mappings screen can map.
        for(int bit : KeyMappingsFragment.BITS) {
            int keyCode = KeyProfilesActivity.getKeyCode(mappings, bit);
            if(keyCode != 0) {
                // A key mapped to several bits presses all of them: a key for bits 1 and 4 stores
                // 5.
                keyBits.put(keyCode, keyBits.get(keyCode) | bit);
            }
        }
        return keyBits;
    }

    @Override
    public void applyPreferences(SharedPreferences preferences) {
        this.keyBits = loadKeyBits(this.view.getContext(), preferences);
    }

    public boolean handlesBack() {
        // True when the profile maps the back key, so it presses buttons instead of leaving the
        // screen.
        return this.keyBits.get(KeyEvent.KEYCODE_BACK) != 0;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        int bits = this.keyBits.get(keyCode);
        if(bits == 0) {
            // Returning false leaves unmapped keys to the view and the system.
            return false;
        }
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            // Works from the current mask, so other keys that are held stay pressed.
            this.updateButtons(this.buttons | bits);
        } else if(event.getAction() == KeyEvent.ACTION_UP) {
            this.updateButtons(this.buttons & ~bits);
        }
        return true;
    }

    @Override
    public void release() {
        super.release();
        // Detaching the listener stops key events from reaching this object after release.
        this.view.setOnKeyListener(null);
    }
}
