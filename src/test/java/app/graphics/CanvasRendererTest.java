package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CanvasRendererTest {
	/** The host's canvas records draws only: this one puts the pixels into its bitmap. */
	public static final class PixelCanvas extends Canvas {
		final Bitmap target;
		boolean filtered;

		public PixelCanvas(Bitmap target) {
			super(target);
			this.target = target;
		}

		@Override
		public void drawColor(int color) {
			target.eraseColor(color);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// Forwards to the RectF overload so both draw paths copy pixels the same way.
			drawBitmap(bitmap, src, new RectF(dst), paint);
		}

		/** Copies the source rectangle (all of it when null), leaving fully transparent pixels out. */
		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			Rect s = (src != null) ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			filtered = paint.isFilterBitmap();
			Rect d = new Rect();
			dst.round(d);
			for (int y = Math.max(d.top, 0); y < Math.min(d.bottom, target.getHeight()); y++) {
				for (int x = Math.max(d.left, 0); x < Math.min(d.right, target.getWidth()); x++) {
					// Nearest-neighbour scaling. Example: with src 160 wide at x 0 and dst from 20
					// to 180, x = 179 reads source column (179 - 20) * 160 / 160 = 159.
					int color = bitmap.getPixel(s.left + (x - d.left) * s.width() / d.width(),
							s.top + (y - d.top) * s.height() / d.height());
					// Skipping transparent pixels keeps whatever was drawn under them, such as the
					// letterbox.
					if (Color.alpha(color) != 0) {
						target.setPixel(x, y, color);
					}
				}
			}
		}
	}

	@Test
	public void screenTextureIsDrawnIntoVideoRectWithBlackAround() {
		Bitmap surface = Bitmap.createBitmap(200, 144, Bitmap.Config.ARGB_8888);
		// White, so a black pixel proves the renderer drew the letterbox.
		surface.eraseColor(Color.WHITE);
		final PixelCanvas canvas = new PixelCanvas(surface);
		final Canvas[] posted = new Canvas[1];
		CanvasRenderer renderer = new CanvasRenderer(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return canvas;
			}

			@Override
			public void unlockCanvasAndPost(Canvas c) {
				posted[0] = c;
			}
		});

		GraphicsRenderer.Texture texture = renderer.createTexture(160, 144, false);
		int[] pixels = new int[160 * 144];
		Arrays.fill(pixels, Color.RED);
		// Starts at 80 * 144 = 11520 = 72 rows of 160, so rows 0 to 71 are red and rows 72 to 143
		// are green.
		Arrays.fill(pixels, 80 * 144, pixels.length, Color.GREEN);
		renderer.updateTexture(texture, pixels, 160, 144);
		renderer.setSize(200, 144);
		renderer.setLetterboxed(true);
		// 160 wide within a 200-wide surface leaves 20-pixel bars, which hold (10, 70) and (190,
		// 70).
		renderer.drawTexture(texture, new Rect(20, 0, 180, 144));
		renderer.present();

		assertEquals(canvas, posted[0]);
		// "Smooth scaling" off
		assertFalse(canvas.filtered);
		assertEquals(Color.BLACK, surface.getPixel(10, 70));
		// The video rect's corners map to the texture's first pixel (red) and its last pixel
		// (green).
		assertEquals(Color.RED, surface.getPixel(20, 0));
		assertEquals(Color.GREEN, surface.getPixel(179, 143));
		assertEquals(Color.BLACK, surface.getPixel(190, 70));
	}
}
