/*
 * Holds a control's screen bounds, texture source rect and distance scale, and turns raw touch
 * points into either a scaled distance for hit-testing or a normalised position for computeValue.
 * addTo must run before distanceTo or valueAt, and updateSprite before draw.
 */
package app.input.controls;

import android.graphics.Rect;
import android.graphics.RectF;

import app.graphics.GraphicsRenderer;

abstract class TouchControl {
    private RectF bounds;
    private Rect sourceRect;
    private int distanceScale;
    private GraphicsRenderer.SpriteHandle sprite;

    // Maps value from the range [min, max] to [-1, 1]
    private static float normalize(float value, float min, float max) {
        return (value - min) / (max - min) * 2.0F - 1.0F;
    }

    public final void addTo(Rect bounds, Rect sourceRect, int distanceScale) {
        this.bounds = new RectF(bounds);
        this.sourceRect = sourceRect;
        this.distanceScale = distanceScale;
    }

    public final void detach(GraphicsRenderer renderer) {
        if(this.sprite != null) {
            renderer.removeSprite(this.sprite);
            this.sprite = null;
        }

    }

    public final void draw(GraphicsRenderer renderer) {
        renderer.drawSprite(this.sprite);
    }

    protected abstract int computeValue(float x, float y);

    /**
     * Hook the overlay calls when a bound pointer lifts or the gesture ends; it does nothing here.
     */
    public void onRelease() {
    }

    public final void updateSprite(GraphicsRenderer renderer, GraphicsRenderer.Texture texture) {
        this.sprite = renderer.updateSprite(this.sprite, this.bounds, this.sourceRect, texture);
    }

    // Horizontal plus vertical distance from the point to the bounds, scaled; 0 when inside
    public final int distanceTo(float x, float y) {
        float dx = 0.0F;
        float dy = 0.0F;
        if(x < this.bounds.left) {
            dx = this.bounds.left - x;
        } else if(x > this.bounds.right) {
            dx = x - this.bounds.right;
        }

        if(y < this.bounds.top) {
            dy = this.bounds.top - y;
        } else if(y > this.bounds.bottom) {
            dy = y - this.bounds.bottom;
        }

        // The cast applies to the sum before scaling: 5.7 pixels across plus 3.2 down give (int)
        // 8.9 = 8, and at scale 10 that is 80.
        return (int)(dx + dy) * this.distanceScale;
    }

    public final int valueAt(float x, float y) {
        // Left maps to -1 and right to 1; y is negated so that top is +1 and bottom -1. Points
        // outside the bounds give values beyond that range.
        return this.computeValue(normalize(x, this.bounds.left, this.bounds.right), -normalize(y, this.bounds.top, this.bounds.bottom));
    }
}
