package app.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CanvasRendererTest {
	/** The host's canvas records draws only: this one puts the pixels into its bitmap. */
	private static final class PixelCanvas extends Canvas {
		final Bitmap target;

		PixelCanvas(Bitmap target) {
			super(target);
			this.target = target;
		}

		@Override
		public void drawColor(int color) {
			target.eraseColor(color);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			for (int y = dst.top; y < dst.bottom; y++) {
				for (int x = dst.left; x < dst.right; x++) {
					target.setPixel(x, y, bitmap.getPixel((x - dst.left) * bitmap.getWidth() / dst.width(),
							(y - dst.top) * bitmap.getHeight() / dst.height()));
				}
			}
		}
	}

	@Test
	public void screenTextureIsDrawnIntoVideoRectWithBlackAround() {
		Bitmap surface = Bitmap.createBitmap(200, 144, Bitmap.Config.ARGB_8888);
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
		Arrays.fill(pixels, 80 * 144, pixels.length, Color.GREEN);
		renderer.updateTexture(texture, pixels, 160, 144);
		renderer.setSize(200, 144);
		renderer.setLetterboxed(true);
		renderer.drawTexture(texture, new Rect(20, 0, 180, 144));
		renderer.present();

		assertEquals(canvas, posted[0]);
		assertEquals(Color.BLACK, surface.getPixel(10, 70));
		assertEquals(Color.RED, surface.getPixel(20, 0));
		assertEquals(Color.GREEN, surface.getPixel(179, 143));
		assertEquals(Color.BLACK, surface.getPixel(190, 70));
	}
}
