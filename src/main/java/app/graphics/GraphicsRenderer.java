package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/** Draws the emulator screen and the on-screen controls into a surface. */
public abstract class GraphicsRenderer {
	/** Opaque texture handle. */
	public interface Texture {
	}

	/** Opaque sprite handle. */
	public interface SpriteHandle {
	}

	public abstract Texture createTexture(Bitmap bitmap, boolean linearFiltering);

	public abstract Texture createTexture(int width, int height, boolean linearFiltering);

	/** Replaces the texture's pixels with 'pixels' (ARGB, width * height). */
	public abstract void updateTexture(Texture texture, int[] pixels, int width, int height);

	public abstract void bindTexture(Texture texture);

	/** Draws the sprite from the bound texture. */
	public abstract void drawSprite(SpriteHandle sprite);

	/** Creates the sprite when 'sprite' is null, otherwise moves it; returns the sprite. */
	public abstract SpriteHandle updateSprite(SpriteHandle sprite, RectF dest, Rect source, Texture texture);

	public abstract void removeSprite(SpriteHandle sprite);

	/** Draws the whole texture (the console screen) into 'dest'. */
	public abstract void drawTexture(Texture texture, Rect dest);

	public abstract void setSize(int width, int height);

	public abstract void setLetterboxed(boolean letterboxed);

	public abstract void present();

	public abstract void release();
}
