/*
 * Builds a layout from screen size and display density: a 160:144 video area centred at the top,
 * plus "dpad", "ab", "start" and "menu" entries inside a margin-inset area. Those four are left
 * out when the keyboard is open on a device matched by EmulatorSettings. getDefaultLayout returns
 * the same result as getLayout.
 */
package app.input.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.zalvevik.gbc.settings.EmulatorSettings;

import java.util.HashMap;
import java.util.Map;

public class DefaultLayoutProvider implements LayoutProvider {
    /**
     * Public, static and mutable, so a change affects every instance and every later layout.
     */
    public static int edgeMarginDp = 10;
    public static float scaleFactor = 1.2F;
    private final DisplayMetrics metrics;

    public DefaultLayoutProvider(Context context) {
        this.metrics = context.getResources().getDisplayMetrics();
    }

    @Override
    public Map<String, Rect> getDefaultLayout(int width, int height, boolean keyboardOpen) {
        return this.getLayout(width, height, keyboardOpen);
    }

    // Gravity flags: 1 left, 2 right, 8 top, 16 bottom; otherwise centered on that axis
    private Rect placeControl(Rect area, Rect source, float scale, int gravity) {
        // Source sizes are scaled and truncated: with density 2 and scaleFactor 1.2 the 120-pixel
        // dpad source becomes 288 pixels.
        int width = (int)(source.width() * scale);
        int height = (int)(source.height() * scale);
        int left;
        if((gravity & 1) != 0) {
            left = area.left;
        } else if((gravity & 2) != 0) {
            left = area.right - width;
        } else {
            left = area.centerX() - width / 2;
        }

        int top;
        if((gravity & 8) != 0) {
            top = area.top;
        } else if((gravity & 16) != 0) {
            top = area.bottom - height;
        } else {
            top = area.centerY() - height / 2;
        }

        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public Map<String, Rect> getLayout(int width, int height, boolean keyboardOpen) {
        HashMap<String, Rect> layout = new HashMap<>();
        Rect video = videoRect(width, height);
        // Centres horizontally: for an 800-wide screen and 533-wide video the offset is (800 -
        // 533) / 2 = 133.
        video.offsetTo((width - video.width()) / 2, 0);
        layout.put("video", video);
        if(!keyboardOpen || !EmulatorSettings.isSonyR800Device()) {
            Rect area = this.controlArea(width, height);
            // Gravity 17 puts the dpad bottom-left and 18 puts ab bottom-right. Start uses 20, and
            // bit 4 is not a horizontal flag, so start is centred across and sits at the bottom.
            Rect dpad = this.placeControl(area, dpadRect, scaleFactor * this.metrics.density, 17);
            Rect ab = this.placeControl(area, abRect, scaleFactor * this.metrics.density, 18);
            Rect start = this.placeControl(area, startRect, scaleFactor * this.metrics.density, 20);
            // If the dpad reaches into the centred start control, start moves to the right edge
            // just above the dpad's top. Otherwise it shifts right by area.right - start.left -
            // gap, but only when that amount is positive.
            if(dpad.right > start.left) {
                start.offsetTo(area.right - start.width(), dpad.top - start.height());
            } else {
                int gap = (int)(edgeMarginDp * 32 * this.metrics.density);
                int shift = area.right - start.left - gap;
                if(shift > 0) {
                    start.offset(shift, 0);
                }
            }

            layout.put("dpad", dpad);
            layout.put("ab", ab);
            layout.put("start", start);
            // Gravity 9 places the menu top-left.
            layout.put("menu", this.placeControl(area, menuRect, this.metrics.density * scaleFactor, 9));
        }

        return layout;
    }

    private Rect controlArea(int width, int height) {
        // Only the left, right and bottom sides are inset; the top stays at 0.
        Rect area = new Rect(0, 0, width, height);
        int margin = (int)(edgeMarginDp * this.metrics.density);
        area.left += margin;
        area.right -= margin;
        area.bottom -= margin;
        return area;
    }

    // Largest 160:144 rectangle that fits the given size
    private static Rect videoRect(int width, int height) {
        // 800x480 gives scaledWidth 533, which fits, so the result is 533x480. 480x800 gives 888,
        // which is too wide, so height becomes 432 and the result is 480x432.
        int scaledWidth = height * 160 / 144;
        if(scaledWidth > width) {
            height = width * 144 / 160;
        } else {
            width = scaledWidth;
        }

        return new Rect(0, 0, width, height);
    }
}
