/*
 * Declares the shared texture source rectangles for the control types and the two queries that map
 * type names, plus "video", to screen rectangles.
 */
package app.input.layout;

import android.graphics.Rect;

import java.util.Map;

public interface LayoutProvider {
    /**
     * Interface fields are implicitly static and final, but Rect is mutable, so altering one of
     * these changes it for every user.
     */
    Rect dpadRect = new Rect(0, 0, 120, 120);
    Rect abRect = new Rect(144, 0, 256, 48);
    Rect aRect = new Rect(208, 0, 256, 48);
    Rect bRect = new Rect(144, 0, 192, 48);
    Rect turboAbRect = new Rect(144, 48, 256, 96);
    Rect startRect = new Rect(166, 96, 256, 128);
    Rect aPlusBRect = new Rect(0, 176, 48, 224);
    Rect ffRect = new Rect(0, 224, 32, 256);
    Rect loadRect = new Rect(32, 224, 64, 256);
    Rect saveRect = new Rect(64, 224, 96, 256);
    Rect menuRect = new Rect(96, 224, 128, 256);
    Rect ssRect = new Rect(128, 224, 160, 256);

    Map<String, Rect> getLayout(int width, int height, boolean keyboardOpen);

    Map<String, Rect> getDefaultLayout(int width, int height, boolean keyboardOpen);
}
