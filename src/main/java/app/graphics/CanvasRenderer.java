/*
 * Draws the console screen and the control sprites onto the holder's canvas, so textures are plain
 * bitmaps and sprites keep pixel rectangles. The first draw of a frame locks the canvas and later
 * draws reuse it. present() posts the canvas and drops it, so the next frame locks a new one.
 * Sprites draw from the texture that bindTexture last set.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

/** Draws with the surface's canvas; used when OpenGL is turned off. It runs no shaders. */
public class CanvasRenderer extends GraphicsRenderer {
	private final SurfaceHolder holder;
	/**
	 * Non-null only between a frame's first draw and present(), while the surface is locked.
	 */
	private Canvas canvas;
	private boolean letterboxed;
	private BitmapTexture bound;

	private static final class BitmapTexture implements Texture {
		final Bitmap bitmap;
		final Paint paint;

		BitmapTexture(Bitmap bitmap, boolean linearFiltering) {
			this.bitmap = bitmap;
			this.paint = new Paint();
			// A new Paint filters bitmaps by default since Android 9.
			paint.setFilterBitmap(linearFiltering);
		}
	}

	private static final class Sprite implements SpriteHandle {
		final RectF dest = new RectF();
		/**
		 * Stays in bitmap pixels, because drawBitmap takes a pixel source rectangle.
		 */
		final Rect source = new Rect();
	}

	public CanvasRenderer(SurfaceHolder holder) {
		this.holder = holder;
	}

	/** The canvas of the frame being drawn, locked on the frame's first draw; null while the surface is not there. */
	private Canvas canvas() {
		if (canvas == null) {
			canvas = holder.lockCanvas();
		}
		return canvas;
	}

	@Override
	public Texture createTexture(Bitmap bitmap, boolean linearFiltering) {
		return new BitmapTexture(bitmap, linearFiltering);
	}

	@Override
	public Texture createTexture(int width, int height, boolean linearFiltering) {
		return new BitmapTexture(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), linearFiltering);
	}

	/**
	 * Copies row by row with stride 'width' into the bitmap's top-left corner, so the bitmap must
	 * be at least width by height.
	 */
	@Override
	public void updateTexture(Texture texture, int[] pixels, int width, int height) {
		((BitmapTexture) texture).bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	@Override
	public void bindTexture(Texture texture) {
		bound = (BitmapTexture) texture;
	}

	@Override
	public void drawSprite(SpriteHandle sprite) {
		// Needs bindTexture first, because the bitmap and paint come from 'bound'.
		if ((sprite != null) && (canvas() != null)) {
			Sprite s = (Sprite) sprite;
			canvas.drawBitmap(bound.bitmap, s.source, s.dest, bound.paint);
		}
	}

	@Override
	public SpriteHandle updateSprite(SpriteHandle sprite, RectF dest, Rect source, Texture texture) {
		// Copies the rectangles, so the caller may reuse its own RectF and Rect afterwards.
		Sprite s = (sprite != null) ? (Sprite) sprite : new Sprite();
		s.dest.set(dest);
		s.source.set(source);
		return s;
	}

	@Override
	public void removeSprite(SpriteHandle sprite) {
	}

	@Override
	public void drawTexture(Texture texture, Rect dest) {
		if (canvas() == null) {
			return;
		}
		if (letterboxed) {
			// Blacks out the whole canvas so the bars outside 'dest' do not keep older pixels.
			canvas.drawColor(Color.BLACK);
		}
		BitmapTexture t = (BitmapTexture) texture;
		canvas.drawBitmap(t.bitmap, null, dest, t.paint);
	}

	@Override
	public void setSize(int width, int height) {
	}

	@Override
	public void setLetterboxed(boolean letterboxed) {
		this.letterboxed = letterboxed;
	}

	@Override
	public void present() {
		if (canvas != null) {
			holder.unlockCanvasAndPost(canvas);
			canvas = null;
		}
	}

	@Override
	public void release() {
		// Posts any canvas that is still locked, so the surface is not left locked.
		present();
	}
}
