package app.input;

import android.content.SharedPreferences;

/**
 * One source of pressed keys (on-screen controls, hardware keys, motion, controllers). Its mask
 * uses the bits of ControlsOverlay; the listener hears of every change of it.
 */
public abstract class TouchOverlayBase {
    public interface Listener {
        void onInputChanged();
    }

    /**
     * Subclasses read the current mask here; writes go through updateButtons.
     */
    protected int buttons;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getKeys() {
        return this.buttons;
    }

    // Tells the listener only when the mask really changes.
    protected void updateButtons(int buttons) {
        if(this.buttons != buttons) {
            this.buttons = buttons;
            if(this.listener != null) {
                this.listener.onInputChanged();
            }
        }
    }

    public void applyPreferences(SharedPreferences preferences) {
    }

    public void onStart(SharedPreferences preferences) {
        // onStart loads the preferences, so subclasses need override only applyPreferences.
        this.applyPreferences(preferences);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void release() {
        // Once released, a source never reports to the listener again.
        this.listener = null;
    }
}
