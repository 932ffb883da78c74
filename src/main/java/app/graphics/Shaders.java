package app.graphics;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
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
		try (InputStream in = assets.open(name + ".glsl")) {
			ByteArrayOutputStream source = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				source.write(buffer, 0, n);
			}
			int program = renderer.createProgram(source.toString("UTF-8"));
			if (program != 0) {
				((GlRenderer.GlTexture) texture).program = program;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
