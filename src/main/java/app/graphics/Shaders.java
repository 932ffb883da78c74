package app.graphics;

import android.content.res.AssetManager;

import com.google.android.gms.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the shaders of the shader pack for the GL renderer. A shader is the asset "NAME.glsl": a
 * fragment shader reading 'varying vec2 vTexCoord' and 'uniform sampler2D uTexture'.
 */
public class Shaders {
	private final GlRenderer renderer;

	Shaders(GlRenderer renderer) {
		this.renderer = renderer;
	}

	/** Draws 'texture' through the shader 'name'; the texture keeps its plain one if that fails. */
	public void load(GraphicsRenderer.Texture texture, String name, AssetManager assets) {
		// A missing asset throws IOException, which is printed and leaves the texture as it was.
		try (InputStream in = assets.open(name + ".glsl")) {
			// Runs GL calls, so it must run on the renderer's thread. A shader that fails to
			// compile or link gives 0 and is ignored.
			int program = renderer.createProgram(new String(IOUtils.toByteArray(in), "UTF-8"));
			if (program != 0) {
				((GlRenderer.GlTexture) texture).program = program;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
