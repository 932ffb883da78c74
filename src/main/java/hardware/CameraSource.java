/*
 * Feeds frames from a device camera to the console as small pictures. onStart picks the front
 * camera, or camera 0 if none faces front, and opens it on an AsyncTask. onPostExecute then sets
 * up a preview of at least 128x128 with two rotating YUV callback buffers and registers with the
 * console. onPreviewFrame flips the current buffer under the object lock, and takePicture converts
 * the other buffer to ARGB, then rotates, mirrors and crops it to 128x112 or 112x128. onStop
 * cancels a pending open and releases the camera.
 */
package hardware;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvevik.gbc.Console;
import com.zalvevik.gbc.EmulatorSession;

import java.io.IOException;
import java.util.List;

/**
 * Supplies camera preview frames to the console as pictures.
 */
public class CameraSource implements Peripheral, EmulatorSession.LifecycleListener, Camera.PreviewCallback {

	private final EmulatorSession emulator;
	private final Console console;
	private final Display display;
	/**
	 * Filled by findCameraFacing; takePicture reads its orientation and facing.
	 */
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	private AsyncTask<Integer, Void, Camera> openTask;
	private Camera camera;
	// Two preview buffers: one is filled by the camera while the other is read by takePicture
	private final byte[][] buffers = new byte[2][];
	/**
	 * ARGB output of convertYuvToRgb, sized to the preview and reused for every picture.
	 */
	private int[] pixels;
	private Camera.Size previewSize;
	/**
	 * Index of the buffer last handed back to the camera; takePicture reads the other one. Guarded
	 * by this object's lock.
	 */
	private int bufferIndex;
	private SurfaceTexture surfaceTexture;

	public CameraSource(WindowManager windowManager, EmulatorSession emulator) {
		this.emulator = emulator;
		emulator.setLifecycleListener(this);
		console = emulator.getConsole();
		display = windowManager.getDefaultDisplay();
	}

	/**
	 * Returns the first camera id with the requested facing and leaves its info in result. If none
	 * matches, it falls back to id 0 and reloads that camera's info, so result never describes
	 * whichever camera was scanned last.
	 */
	private static int findCameraFacing(int facing, Camera.CameraInfo result) {
		for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
			Camera.getCameraInfo(i, result);
			if (result.facing == facing) return i;
		}
		Camera.getCameraInfo(0, result);
		return 0;
	}

	/**
	 * Picks the range with the lowest maximum, keeping the first one on ties because the
	 * comparison is strict; returns null when there is no list. Values are frames per second times
	 * 1000, as the log's division by 1e3 shows.
	 */
	private static int[] chooseFpsRange(Camera.Parameters params) {
		List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
		int[] result = null;
		if (fpsRanges != null) {
			int bestMax = Integer.MAX_VALUE;
			for (int[] range : fpsRanges) {
				if (bestMax > range[1]) {
					result = range;
					bestMax = range[1];
				}
			}
		}
		return result;
	}

	/**
	 * Picks the size, at least 128 on each side, with the smallest width plus height. For example,
	 * 176x144 (dt 64) beats 320x240 (dt 304). Returns null when no size qualifies.
	 */
	private static Camera.Size choosePreviewSize(Camera.Parameters params) {
		Camera.Size result = null;
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size s : params.getSupportedPreviewSizes()) {
			if (s.width >= 128 && s.height >= 128) {
				int dt = s.width + s.height - 256;
				if (bestDiff > dt) {
					result = s;
					bestDiff = dt;
				}
			}
		}
		return result;
	}

	// Converts a semi-planar YUV 4:2:0 frame (luma plane, then interleaved chroma) to ARGB pixels
	private static void convertYuvToRgb(int[] rgb, byte[] yuv, int width, int height) {
		// The chroma plane starts right after the width*height luma bytes; one chroma row serves
		// two luma rows, hence (y >> 1) * width.
		int nextUV = width * height;
		for (int rgbIndex = 0, y = 0; y < height; y++) {
			for (int uvIndex = nextUV + (y >> 1) * width, u = 0, v = 0, x = 0; x < width; x++) {
				int c = (yuv[rgbIndex] & 0xFF) - 16;
				if (c < 0) c = 0;
				// Each chroma pair covers two adjacent pixels, so it is read only on even x.
				if ((x & 1) == 0) {
					u = (yuv[uvIndex++] & 0xFF) - 128;
					v = (yuv[uvIndex++] & 0xFF) - 128;
				}
				// Values are fixed point with 10 fraction bits, so clamping to 262143 (2^18 - 1)
				// limits each channel to 8 integer bits.
				int c1192 = 1192 * c, r = c1192 + 1634 * u, g = c1192 - 833 * u - 400 * v, b = c1192 + 2066 * v;
				if (r < 0) r = 0; else if (r > 262143) r = 262143;
				if (g < 0) g = 0; else if (g > 262143) g = 262143;
				if (b < 0) b = 0; else if (b > 262143) b = 262143;
				// Shifts move bits 10 to 17 of each channel into place: r << 6 to bits 16 to 23, g
				// >> 2 to 8 to 15, b >> 10 to 0 to 7, with alpha set opaque.
				rgb[rgbIndex++] = (r << 6 & 0xFF0000) | (g >> 2 & 0xFF00) | (b >> 10 & 0xFF) | 0xFF000000;
			}
		}
	}

	private void startPreview(Camera camera) {
		Camera.Parameters params = camera.getParameters();
		previewSize = choosePreviewSize(params);
		// Without a usable size the camera is released and this.camera stays unset, so no preview
		// starts and the console gets no camera.
		if (previewSize == null) {
			Log.w("myoldboy-camera", "No appropriate preview size!");
			camera.release();
			return;
		} else {
			params.setPreviewSize(previewSize.width, previewSize.height);
			Log.d("myoldboy-camera", "Preview size: " + previewSize.width + ", " + previewSize.height);
		}

		this.camera = camera;
		int[] range = chooseFpsRange(params);
		if (range != null) {
			Log.d("myoldboy-camera", "Preview FPS: " + (range[0] / 1e3f) + " => " + (range[1] / 1e3f));
			params.setPreviewFpsRange(range[0], range[1]);
		}
		this.camera.setParameters(params);
		// A preview needs a target surface; an offscreen texture lets frames arrive without being
		// shown.
		surfaceTexture = new SurfaceTexture(0);
		try {
			this.camera.setPreviewTexture(surfaceTexture);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		pixels = new int[previewSize.width * previewSize.height];
		// A YUV 4:2:0 frame takes 1.5 bytes per pixel; for example, 176x144 is 25344 pixels and
		// 38016 bytes.
		int bufSize = pixels.length * 3 / 2;
		buffers[0] = new byte[bufSize];
		buffers[1] = new byte[bufSize];
		bufferIndex = 0;
		// Only buffers[0] is queued at first. onPreviewFrame queues the other buffer as each frame
		// arrives, so the camera fills the two in turn.
		this.camera.addCallbackBuffer(buffers[0]);
		this.camera.setPreviewCallbackWithBuffer(this);
		this.camera.startPreview();

		// Registered last, once pixels, buffers and previewSize exist, because takePicture reads
		// them.
		console.setCamera(this);
	}

	@Override
	public void detach() {
		emulator.setLifecycleListener(null);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		int index;
		synchronized (this) {
			// After the flip, the buffer just filled is the one takePicture reads; the lock keeps
			// the flip and the conversion from overlapping.
			index = bufferIndex ^= 1;
		}
		camera.addCallbackBuffer(buffers[index]);
	}

	@Override
	public void onStart() {
		int cameraId = findCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo);
		openTask = new CameraOpenTask().execute(cameraId);
	}

	@Override
	public void onStop() {
		if (openTask != null) {
			// cancel(false) lets an open already in progress finish; onCancelled then releases
			// that camera.
			openTask.cancel(false);
			openTask = null;
		}
		if (camera != null) {
			console.setCamera(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public Bitmap takePicture() {
		synchronized (this) {
			convertYuvToRgb(pixels, buffers[bufferIndex ^ 1], previewSize.width, previewSize.height);
		}
		Bitmap frame = Bitmap.createBitmap(pixels, previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		int cameraRotation = cameraInfo.orientation;
		int deviceRotation = display.getOrientation();
		// The device's turn is added to the sensor orientation of a front camera, taken off that of
		// a back camera.
		int sign = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 1 : -1;
		switch (deviceRotation) {
			case Surface.ROTATION_90: cameraRotation += sign * 90; break;
			case Surface.ROTATION_180: cameraRotation += sign * 180; break;
			case Surface.ROTATION_270: cameraRotation += sign * 270; break;
		}
		matrix.postRotate(cameraRotation);
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) matrix.postScale(-1, 1);

		int w, h;
		// The crop box is taken before the matrix is applied, so on a quarter turn a 112-wide,
		// 128-tall source comes out 128x112.
		if ((cameraRotation % 180) != 0) {
			w = 112;
			h = 128;
		} else {
			w = 128;
			h = 112;
		}
		// Centres the crop in the preview; choosePreviewSize's 128-pixel minimum keeps both
		// offsets non-negative.
		frame = Bitmap.createBitmap(frame, (frame.getWidth() - w) / 2, (frame.getHeight() - h) / 2, w, h, matrix, false);
		return frame;
	}

	private class CameraOpenTask extends AsyncTask<Integer, Void, Camera> {

		@Override
		protected Camera doInBackground(Integer... params) {
			try {
				// Opening runs off the main thread; a failure is logged and gives null, so no
				// preview starts.
				return Camera.open(params[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Camera result) {
			if (result != null) startPreview(result);
		}

		@Override
		protected void onCancelled(Camera result) {
			// A camera that finishes opening after onStop cancelled the task is released here
			// instead of being started.
			if (result != null) result.release();
		}
	}
}
