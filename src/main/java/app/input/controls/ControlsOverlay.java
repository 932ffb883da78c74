/*
 * Turns multi-touch events on a view into one combined button bitmask. loadLayout builds one
 * TouchControl for each recognised layout key. onTouch binds each new pointer to the control under
 * it or nearest to it, and on every handled event it ORs together the values of all bound controls
 * at their pointers' current positions, then passes the mask to updateButtons. applyPreferences
 * sets the vibrator and the reach used by findControl, so it should run before touches are
 * matched. Layout loading, drawing and touch handling all share the controls list and texture, and
 * unload empties both.
 */
package app.input.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.zalvevik.gbc.R;

import app.feedback.VibratorFactory;
import app.feedback.VibratorHandle;
import app.graphics.GraphicsRenderer;
import app.input.TouchOverlayBase;
import app.input.layout.LayoutProvider;

import java.util.ArrayList;
import java.util.Map;

public class ControlsOverlay extends TouchOverlayBase implements View.OnTouchListener {
    /**
     * Filled by loadLayout in the layout map's iteration order; findControl returns the first
     * control at zero distance, so this order decides overlapping hits.
     */
    private final ArrayList<TouchControl> controls = new ArrayList<>(10);
    // Pointer id -> control touched by that pointer
    private final SparseArray<TouchControl> activeControls = new SparseArray<>(4);
    private View view;
    private Context context;
    private boolean hasMenu;
    private VibratorHandle vibrator;
    private GraphicsRenderer.Texture texture;
    /**
     * Largest scaled distance findControl accepts for a near miss; it is 0 until applyPreferences
     * sets it.
     */
    private int maxDistance;
    private final SharedPreferences prefs;

    public ControlsOverlay(View view) {
        this.view = view;
        view.setOnTouchListener(this);
        this.context = view.getContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Maps a layout key to a control with its bitmask, texture source rect and distance scale;
     * unknown keys such as "video" give null and are skipped. A larger scale shrinks the reach: at
     * scale 1000 a point 2 pixels away already scores 2000. "a+b" uses 48, the OR of the "a" (16)
     * and "b" (32) masks.
     */
    private static TouchControl createControl(String type, Rect bounds, SharedPreferences preferences) {
        if("dpad".equals(type)) {
            DpadControl dpad = new DpadControl(2, 1, 4, 8);
            dpad.setFourWay(preferences.getBoolean("dpad4Way", false));
            dpad.addTo(bounds, LayoutProvider.dpadRect, 10);
            return dpad;
        } else if("ab".equals(type)) {
            PairedButtonControl paired = new PairedButtonControl(32, 16);
            paired.setPressMode(preferences.getBoolean("abButtonPress", false));
            paired.addTo(bounds, LayoutProvider.abRect, 10);
            return paired;
        } else if("a".equals(type)) {
            FixedButtonControl button = new FixedButtonControl(16);
            button.addTo(bounds, LayoutProvider.aRect, 10);
            return button;
        } else if("b".equals(type)) {
            FixedButtonControl button = new FixedButtonControl(32);
            button.addTo(bounds, LayoutProvider.bRect, 10);
            return button;
        } else if("turbo_ab".equals(type)) {
            PairedButtonControl paired = new PairedButtonControl(8192, 4096);
            paired.setPressMode(preferences.getBoolean("abButtonPress", false));
            paired.addTo(bounds, LayoutProvider.turboAbRect, 10);
            return paired;
        } else if("a+b".equals(type)) {
            FixedButtonControl button = new FixedButtonControl(48);
            button.addTo(bounds, LayoutProvider.aPlusBRect, 10);
            return button;
        } else if("start".equals(type)) {
            PairedButtonControl paired = new PairedButtonControl(64, 128);
            paired.addTo(bounds, LayoutProvider.startRect, 100);
            return paired;
        } else if("load".equals(type)) {
            FixedButtonControl button = new FixedButtonControl(0x10000);
            button.addTo(bounds, LayoutProvider.loadRect, 1000);
            return button;
        } else if("save".equals(type)) {
            FixedButtonControl button = new FixedButtonControl(0x20000);
            button.addTo(bounds, LayoutProvider.saveRect, 1000);
            return button;
        } else if("ff".equals(type)) {
            FixedButtonControl button = new FixedButtonControl(0x40000);
            button.addTo(bounds, LayoutProvider.ffRect, 1000);
            return button;
        } else if("ss".equals(type)) {
            FixedButtonControl button = new FixedButtonControl(0x80000);
            button.addTo(bounds, LayoutProvider.ssRect, 1000);
            return button;
        } else if("menu".equals(type)) {
            FixedButtonControl button = new FixedButtonControl(0x100000);
            button.addTo(bounds, LayoutProvider.menuRect, 1000);
            return button;
        } else {
            return null;
        }
    }

    /**
     * Decodes the drawable unscaled as ARGB_8888. For a transparency setting t from 1 to 10 it
     * redraws the image into a new bitmap with alpha (10 - t) * 20 + 55, so 1 gives 235 and 10
     * gives 55; any other value keeps the source unchanged.
     */
    private GraphicsRenderer.Texture loadTexture(GraphicsRenderer renderer) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.controls, options);
        int transparency = this.prefs.getInt("controlsTransparency", 0);
        Bitmap result = source;
        if(transparency > 0 && transparency <= 10) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setAlpha((10 - transparency) * 20 + 55);
            canvas.drawBitmap(source, 0.0F, 0.0F, paint);
        }

        return renderer.createTexture(result, true);
    }

    // Returns the control under the point, else the nearest one within the allowed distance
    private TouchControl findControl(float x, float y) {
        TouchControl best = null;
        int minDistance = Integer.MAX_VALUE;

        // A zero distance wins at once; otherwise only a strictly smaller distance replaces best,
        // so ties go to the earlier control.
        for(TouchControl candidate : this.controls) {
            int distance = candidate.distanceTo(x, y);
            if(distance <= 0) {
                return candidate;
            }

            if(minDistance > distance) {
                best = candidate;
                minDistance = distance;
            }
        }

        // With an empty list best stays null, so null comes back even when maxDistance is
        // Integer.MAX_VALUE.
        if(minDistance <= this.maxDistance) {
            return best;
        } else {
            return null;
        }
    }

    // True if current has a bit set that previous did not
    private static boolean hasNewFlags(int previous, int current) {
        // Equals current & ~previous: previous 16 and current 48 leave 32, so true; previous 48
        // and current 16 leave 0, so false.
        return ((previous ^ current) & current) != 0;
    }

    @Override
    public void release() {
        super.release();
        this.view.setOnTouchListener(null);
    }

    @Override
    protected void updateButtons(int buttons) {
        // Compares against the inherited buttons field before the superclass call, so the vibrator
        // fires only when a bit is added, not on releases or on moves that keep the same bits.
        if(this.vibrator != null && hasNewFlags(this.buttons, buttons)) {
            this.vibrator.vibrate();
        }

        super.updateButtons(buttons);
    }

    public boolean hasMenuButton() {
        return this.hasMenu;
    }

    @Override
    public void applyPreferences(SharedPreferences preferences) {
        // The handle is created on the first enable and reused afterwards; disabling drops it.
        if(!preferences.getBoolean("enableVibrator", false)) {
            this.vibrator = null;
        } else if(this.vibrator == null) {
            this.vibrator = VibratorFactory.create(this.view);
        }

        // Sensitivity 0 or less allows only direct hits, and 10 or more accepts the nearest
        // control at any distance. Between them the reach is densityDpi * 10 / (10 - s): at 320
        // dpi and the default 7 that is 3200 / 3 = 1066, about 106 pixels for a scale-10 control
        // and about 1 pixel for a scale-1000 one.
        int sensitivity = preferences.getInt("controlsSensitivity", 7);
        if(sensitivity <= 0) {
            this.maxDistance = 0;
        } else if(sensitivity >= 10) {
            this.maxDistance = Integer.MAX_VALUE;
        } else {
            this.maxDistance = this.context.getResources().getDisplayMetrics().densityDpi * 10 / (10 - sensitivity);
        }

    }

    /**
     * Draws nothing until loadLayout has loaded a texture.
     */
    public void drawControls(GraphicsRenderer renderer) {
        if(this.texture != null) {
            renderer.bindTexture(this.texture);
            for(TouchControl control : this.controls) {
                control.draw(renderer);
            }
        }

    }

    public void onReady(GraphicsRenderer renderer) {
    }

    /**
     * The old sprites are detached before the list is cleared, so the renderer stops holding them.
     */
    public void loadLayout(GraphicsRenderer renderer, Map<String, Rect> layout) {
        for(TouchControl control : this.controls) {
            control.detach(renderer);
        }

        this.controls.clear();
        for(Map.Entry<String, Rect> entry : layout.entrySet()) {
            TouchControl control = createControl(entry.getKey(), entry.getValue(), this.prefs);
            if(control != null) {
                this.controls.add(control);
            }
        }

        this.hasMenu = layout.get("menu") != null;
        // Sprites are built only when at least one control exists and hideControls is off. The
        // texture is loaded once and kept across layouts until unload.
        if(!this.controls.isEmpty() && !this.prefs.getBoolean("hideControls", false)) {
            if(this.texture == null) {
                this.texture = this.loadTexture(renderer);
            }

            for(TouchControl control : this.controls) {
                control.updateSprite(renderer, this.texture);
            }
        }

    }

    public void unload(GraphicsRenderer renderer) {
        this.controls.clear();
        this.texture = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Down and pointer-down bind that pointer's id to a control, and pointer-up releases and
        // unbinds only that pointer. Up and cancel release every bound control. Move and outside
        // change no binding but still fall through to recompute the mask.
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
            if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                TouchControl released = this.activeControls.get(pointerId);
                if(released != null) {
                    released.onRelease();
                    this.activeControls.delete(pointerId);
                }
            } else {
                // A pointer that lands on no control within reach stays unbound and never
                // contributes, even if it later slides onto a control.
                TouchControl touched = this.findControl(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));
                if(touched != null) {
                    this.activeControls.put(pointerId, touched);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int count = this.activeControls.size();

            for(int index = 0; index < count; ++index) {
                this.activeControls.valueAt(index).onRelease();
            }

            this.activeControls.clear();
            break;
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_OUTSIDE:
            break;
        default:
            return false;
        }

        // A bound pointer keeps its control while it moves, and valueAt reads its position
        // relative to that control even outside the bounds. After pointer-up the lifted pointer is
        // still in the event but no longer bound; after up or cancel the map is empty, so the mask
        // is 0.
        int buttons = 0;

        for(int index = 0; index < MotionEventCompat.getPointerCount(event); ++index) {
            TouchControl control = this.activeControls.get(MotionEventCompat.getPointerId(event, index));
            if(control != null) {
                buttons |= control.valueAt(MotionEventCompat.getX(event, index), MotionEventCompat.getY(event, index));
            }
        }

        this.updateButtons(buttons);
        return true;
    }
}
