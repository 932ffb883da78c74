/*
 * Checks ControlsOverlay's touch handling against a layout of control rectangles, taken from the
 * default provider or from a saved layout file. The tests build MotionEvents by hand, send them
 * through the view, and read the key bits and a count of change callbacks. Each test starts the
 * overlay with the default preferences first.
 */
package app.input.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;

import app.graphics.CanvasRenderer;
import app.input.layout.CachedLayoutProvider;
import app.input.layout.DefaultLayoutProvider;
import app.storage.AppStorage;
import com.zalvevik.gbc.settings.LayoutsActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ControlsOverlayTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final SurfaceView view = new SurfaceView(context);
    private final ControlsOverlay overlay = new ControlsOverlay(view);
    /**
     * Counts calls to the overlay's listener.
     */
    private int changes;

    @Before
    public void start() {
        overlay.setListener(() -> changes++);
        overlay.onStart(prefs);
    }

    // As EmulatorActivity builds it: the saved layout of the current profile, else the default.
    private Map<String, Rect> loadLayout() {
        // Asks for an 800 by 480 layout, the size that savedLayoutFileIsUsed names its file after.
        Map<String, Rect> layout = new CachedLayoutProvider(LayoutsActivity.getLayoutProfile(prefs),
                new DefaultLayoutProvider(context)).getLayout(800, 480, false);
        // Only the control rectangles are passed to the overlay; the video area is dropped.
        layout.remove("video");
        overlay.loadLayout(new CanvasRenderer(new ShadowSurfaceView.FakeSurfaceHolder()), layout);
        return layout;
    }

    // Pointer i is at (xy[2i], xy[2i+1]).
    private void touch(int action, float... xy) {
        // Pointer ids equal their indexes, so each finger keeps its id across events.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are zero and precision is 1 on both axes; the event goes through
        // the view as a real touch would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void defaultLayoutTouchesGiveKeysSlideChangesAndReleaseClears() {
        Map<String, Rect> layout = loadLayout();
        assertTrue(overlay.hasMenuButton());
        Rect dpad = layout.get("dpad");
        Rect ab = layout.get("ab");

        // Near the right edge of the pad, vertically centred, the touch gives bit 1.
        touch(MotionEvent.ACTION_DOWN, dpad.right - 2, dpad.centerY());
        assertEquals(1, overlay.getKeys());
        // Second finger on the A half of the A/B pair.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                dpad.right - 2, dpad.centerY(), ab.right - 4, ab.centerY());
        assertEquals(1 | 16, overlay.getKeys());
        // Each of the two presses counts as one change.
        assertEquals(2, changes);

        // Moving within the same zone is no change; sliding to the upper left corner is.
        touch(MotionEvent.ACTION_MOVE, dpad.right - 4, dpad.centerY(), ab.right - 4, ab.centerY());
        assertEquals(2, changes);
        // Near the top-left corner the pad gives bits 2 and 4 together in place of 1, while A
        // stays held.
        touch(MotionEvent.ACTION_MOVE, dpad.left + 2, dpad.top + 2, ab.right - 4, ab.centerY());
        assertEquals(2 | 4 | 16, overlay.getKeys());

        // Only pointer 0 is listed, yet ACTION_UP clears every key.
        touch(MotionEvent.ACTION_UP, dpad.left + 2, dpad.top + 2);
        assertEquals(0, overlay.getKeys());
    }

    @Test
    public void savedLayoutFileIsUsed() throws Exception {
        // The file name carries the same 800x480 size that loadLayout asks for.
        File file = new File(AppStorage.getDataDirectory(), "Default-800x480.xml");
        try (FileWriter writer = new FileWriter(file)) {
            // The saved layout holds only a video area and a single A control.
            writer.write("<layout><control type=\"video\" bounds=\"0,0,533,480\"/>"
                    + "<control type=\"a\" bounds=\"300,100,400,200\"/></layout>");
        }
        loadLayout();
        // With no menu control in the file, the overlay has no menu button.
        assertFalse(overlay.hasMenuButton());

        touch(MotionEvent.ACTION_DOWN, 350, 150);
        // A point inside the saved A bounds gives bit 16.
        assertEquals(16, overlay.getKeys());
    }
}
