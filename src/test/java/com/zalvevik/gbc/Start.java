package com.zalvevik.gbc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.graphics.CanvasRendererTest.PixelCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the program under Robolectric, its host: the launcher opens, the ROM file given with
 * -Drom is added through the document picker's result, opened in the emulator with the intent the
 * launcher starts, and run for some frames; each screen is written as a PNG to -Dscreens
 * (target/screens). Not one of the tests (pom.xml leaves it out of them); README.md tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * The surface is 480 × 800. The screen is kept at the 60th frame.
	 */
	private static final int WIDTH = 480, HEIGHT = 800, FRAMES = 60;

	@Test
	public void start() throws Exception {
		File screens = new File(System.getProperty("screens", "target/screens"));
		screens.mkdirs();
		RomListActivity launcher = Robolectric.buildActivity(RomListActivity.class).setup().get();
		// -Drom is required. Without it getProperty returns null and the File constructor throws.
		File rom = new File(System.getProperty("rom")).getAbsoluteFile();
		RomListActivityTest.pick(launcher, Uri.fromFile(rom));
		int position = RomListActivityTest.await(launcher, rom.getName(), true);

		// Legacy graphics draw no text: the launcher's picture is its title and list texts, drawn by java.awt.
		ListView list = RomListActivityTest.list(launcher);
		// 40 px for the title and 30 px per row. For 3 rows the image is 130 px high and the last
		// baseline is at 120.
		BufferedImage image = new BufferedImage(WIDTH, 40 + 30 * list.getChildCount(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.drawString(launcher.getTitle().toString(), 10, 25);
		for (int i = 0; i < list.getChildCount(); i++) {
			g.drawString(((TextView) list.getChildAt(i)).getText().toString(), 20, 60 + 30 * i);
		}
		ImageIO.write(image, "png", new File(screens, "launcher.png"));

		// This makes the emulator draw through a Canvas. commit() writes it before the click
		// starts the emulator.
		PreferenceManager.getDefaultSharedPreferences(launcher).edit().putBoolean("enableGl", false).commit();
		list.performItemClick(null, position, position);
		// Robolectric does not start the emulator, so it is built from the intent the launcher
		// started.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		EmulatorActivity emulator = Robolectric.buildActivity(EmulatorActivity.class, intent).setup().get();

		// The surface's canvas puts real pixels into a bitmap; the frame is kept once FRAMES have run.
		Bitmap surface = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new PixelCanvas(surface);
		AtomicInteger frames = new AtomicInteger();
		int[] pixels = new int[WIDTH * HEIGHT];
		// Every frame is drawn into the same canvas and bitmap.
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return canvas;
			}

			@Override
			public void unlockCanvasAndPost(Canvas c) {
				// Pixels are copied only when frame 59, the 60th, is posted. Frames drawn while
				// the loop is still idling do not overwrite them.
				if (frames.get() == FRAMES - 1) {
					surface.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
				}
				frames.incrementAndGet();
			}
		};
		SurfaceView view = (SurfaceView) ((ViewGroup) emulator.findViewById(android.R.id.content)).getChildAt(0);
		// The emulator registered its callbacks on the view's own holder. Calling them with this
		// holder makes it draw into the bitmap.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, WIDTH, HEIGHT);
		}
		// Waits up to 3000 × 10 ms, about 30 s, for the frames.
		for (int i = 0; (i < 3000) && (frames.get() < FRAMES); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (frames.get() < FRAMES) {
			throw new AssertionError("the emulator drew " + frames.get() + " frames");
		}
		// getPixels gave ARGB ints, so the image keeps alpha.
		image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, WIDTH, HEIGHT, pixels, 0, WIDTH);
		ImageIO.write(image, "png", new File(screens, "emulator.png"));
	}
}
