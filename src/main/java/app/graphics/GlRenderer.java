/*
 * Renders the console screen and the sprites with OpenGL ES 2 on an EGL window surface made from
 * the holder. Each is drawn as a textured quad, a four-vertex triangle strip. The constructor
 * makes the context current, links the default program and turns on blending, so every later GL
 * call must run on that same thread. Each texture carries its own program, which Shaders can
 * replace with one from the shader pack. setSize must give the surface size before drawing, since
 * quads are placed by turning surface pixels into clip space, and present() ends each frame by
 * swapping buffers.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Draws with OpenGL ES 2 on the holder's surface, on the thread that creates it. When no GL
 * context can be made, isUnsupported() tells so and nothing is drawn.
 */
public class GlRenderer extends GraphicsRenderer {
	/**
	 * Positions arrive already in clip space (-1..1), so the shader passes them through unchanged.
	 */
	private static final String VERTEX_SHADER = "attribute vec2 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = vec4(aPosition, 0.0, 1.0);\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";
	/** Shader pack shaders read the same varying and sampler. */
	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform sampler2D uTexture;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
			+ "}\n";

	/**
	 * These start as EGL's "none" values so that release() can tell whether a display was
	 * obtained.
	 */
	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLSurface surface = EGL14.EGL_NO_SURFACE;
	private boolean unsupported;
	/**
	 * The default program for new textures; it is 0 when linking fails.
	 */
	private final int program;
	private final Shaders shaders = new Shaders(this);
	/**
	 * Holds 4 vertices of 4 floats each (x, y, u, v), 64 bytes in all, in a direct buffer as the
	 * client-side glVertexAttribPointer needs.
	 */
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private static final RectF WHOLE = new RectF(0, 0, 1, 1);
	/**
	 * These start at 1 so drawQuad never divides by zero before setSize is called.
	 */
	private int width = 1, height = 1;
	private boolean letterboxed;
	private GlTexture bound;

	static final class GlTexture implements Texture {
		final int id, width, height;
		/**
		 * Not final, because Shaders.load swaps in a shader-pack program.
		 */
		int program;
		/**
		 * A staging buffer reused from frame to frame and reallocated only when a frame needs more
		 * room.
		 */
		IntBuffer pixels;

		GlTexture(int id, int width, int height, int program) {
			this.id = id;
			this.width = width;
			this.height = height;
			this.program = program;
		}
	}

	private static final class Sprite implements SpriteHandle {
		final RectF dest = new RectF();
		final RectF source = new RectF();
	}

	public GlRenderer(SurfaceHolder holder) {
		unsupported = !createContext(holder);
		program = createProgram(FRAGMENT_SHADER);
		GLES20.glEnable(GLES20.GL_BLEND);
		// Bitmaps are uploaded with premultiplied alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	private boolean createContext(SurfaceHolder holder) {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// eglInitialize writes the major version to version[0] and the minor to version[1]. Only
		// the first RGB 565 ES 2 config is taken, and count 0 means none matched.
		if ((display == EGL14.EGL_NO_DISPLAY) || !EGL14.eglInitialize(display, version, 0, version, 1)
				|| !EGL14.eglChooseConfig(display, new int[] {
						EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_RED_SIZE, 5, EGL14.EGL_GREEN_SIZE, 6, EGL14.EGL_BLUE_SIZE, 5,
						EGL14.EGL_NONE }, 0, configs, 0, 1, count, 0)
				|| (count[0] == 0)) {
			return false;
		}
		context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		if (context == EGL14.EGL_NO_CONTEXT) {
			return false;
		}
		surface = EGL14.eglCreateWindowSurface(display, configs[0], holder, new int[] { EGL14.EGL_NONE }, 0);
		// Making the context current is what sends this thread's later GLES20 calls to this
		// surface.
		return (surface != EGL14.EGL_NO_SURFACE) && EGL14.eglMakeCurrent(display, surface, surface, context);
	}

	/** True when no GL context could be made on the surface. */
	public boolean isUnsupported() {
		return unsupported;
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// On a failed compile the shader is deleted and 0 is returned, which createProgram treats
		// as failure.
		if (status[0] == 0) {
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/** Links the fragment shader with the renderer's vertex shader; 0 when it fails. */
	int createProgram(String fragmentShader) {
		int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		if ((vertex == 0) || (fragment == 0)) {
			return 0;
		}
		int p = GLES20.glCreateProgram();
		GLES20.glAttachShader(p, vertex);
		GLES20.glAttachShader(p, fragment);
		// The locations are bound before linking so that 0 and 1 match the attribute pointers in
		// drawQuad.
		GLES20.glBindAttribLocation(p, 0, "aPosition");
		GLES20.glBindAttribLocation(p, 1, "aTexCoord");
		GLES20.glLinkProgram(p);
		// After attaching, deleting only marks the shaders; the linked program keeps working.
		GLES20.glDeleteShader(vertex);
		GLES20.glDeleteShader(fragment);
		int[] status = new int[1];
		GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			GLES20.glDeleteProgram(p);
			return 0;
		}
		return p;
	}

	private GlTexture newTexture(int width, int height, boolean linearFiltering) {
		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
		int filter = linearFiltering ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Leaves the texture bound, so the caller's upload goes into it; the texture starts with
		// the default program.
		return new GlTexture(id[0], width, height, program);
	}

	@Override
	public Texture createTexture(Bitmap bitmap, boolean linearFiltering) {
		GlTexture texture = newTexture(bitmap.getWidth(), bitmap.getHeight(), linearFiltering);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		return texture;
	}

	@Override
	public Texture createTexture(int width, int height, boolean linearFiltering) {
		GlTexture texture = newTexture(width, height, linearFiltering);
		// With null data this only allocates storage, which updateTexture fills later.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		return texture;
	}

	@Override
	public void updateTexture(Texture texture, int[] pixels, int width, int height) {
		GlTexture t = (GlTexture) texture;
		int count = width * height;
		if ((t.pixels == null) || (t.pixels.capacity() < count)) {
			// Little-endian order makes each int write land in memory as the bytes that GL reads.
			t.pixels = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		}
		t.pixels.clear();
		for (int i = 0; i < count; i++) {
			int argb = pixels[i];
			// Stored little-endian, ABGR reads as the bytes R, G, B, A.
			t.pixels.put((argb & 0xff00ff00) | ((argb >> 16) & 0xff) | ((argb & 0xff) << 16));
		}
		// flip() sets the limit to 'count' and the position to 0, so only this frame's pixels are
		// read.
		t.pixels.flip();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t.id);
		GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, t.pixels);
	}

	@Override
	public void bindTexture(Texture texture) {
		bound = (GlTexture) texture;
	}

	/** Draws the texture's 'source' (0..1) into 'dest' (surface pixels). */
	private void drawQuad(GlTexture texture, float left, float top, float right, float bottom, RectF source) {
		// Converts pixels to clip space with y flipped: with width 800, left 200 gives -0.5; with
		// height 600, top 0 gives y 1.
		float x0 = left * 2 / width - 1, x1 = right * 2 / width - 1;
		float y0 = 1 - top * 2 / height, y1 = 1 - bottom * 2 / height;
		vertices.clear();
		// Top-left, bottom-left, top-right, bottom-right: the order a strip needs for two
		// triangles that cover the rectangle.
		vertices.put(new float[] {
				x0, y0, source.left, source.top,
				x0, y1, source.left, source.bottom,
				x1, y0, source.right, source.top,
				x1, y1, source.right, source.bottom });
		GLES20.glUseProgram(texture.program);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.id);
		vertices.position(0);
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, vertices);
		// Each vertex is 16 bytes; the texture coordinate starts at float 2, after the position.
		vertices.position(2);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	public void drawSprite(SpriteHandle sprite) {
		if (sprite != null) {
			Sprite s = (Sprite) sprite;
			// Uses 'bound', so bindTexture must come first.
			drawQuad(bound, s.dest.left, s.dest.top, s.dest.right, s.dest.bottom, s.source);
		}
	}

	@Override
	public SpriteHandle updateSprite(SpriteHandle sprite, RectF dest, Rect source, Texture texture) {
		GlTexture t = (GlTexture) texture;
		Sprite s = (sprite != null) ? (Sprite) sprite : new Sprite();
		s.dest.set(dest);
		// Scales the pixel source into 0..1: a left edge of 64 on a 256-wide texture gives 0.25.
		s.source.set((float) source.left / t.width, (float) source.top / t.height,
				(float) source.right / t.width, (float) source.bottom / t.height);
		return s;
	}

	@Override
	public void removeSprite(SpriteHandle sprite) {
	}

	@Override
	public void drawTexture(Texture texture, Rect dest) {
		if (letterboxed) {
			GLES20.glClearColor(0, 0, 0, 1);
			// Clears the whole framebuffer black so the letterbox bars stay black.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}
		drawQuad((GlTexture) texture, dest.left, dest.top, dest.right, dest.bottom, WHOLE);
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void setLetterboxed(boolean letterboxed) {
		this.letterboxed = letterboxed;
	}

	@Override
	public void present() {
		EGL14.eglSwapBuffers(display, surface);
	}

	@Override
	public void release() {
		if (display != EGL14.EGL_NO_DISPLAY) {
			// The context is unbound before the surface and context are destroyed.
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroySurface(display, surface);
			EGL14.eglDestroyContext(display, context);
			EGL14.eglTerminate(display);
			// Resetting the display makes a second release() do nothing.
			display = EGL14.EGL_NO_DISPLAY;
		}
	}

	@Override
	public Shaders getShaders() {
		return shaders;
	}
}
