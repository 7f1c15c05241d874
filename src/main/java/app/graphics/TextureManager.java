/*
 * Creates GL textures from a bitmap or a raw resource and records each success in the static
 * textures list. reloadTextures walks that list, generates new ids and uploads each kept bitmap
 * again, and removeTexture resets a texture and drops it from the list.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.InputStream;
import java.util.ArrayList;

public final class TextureManager {

	public static ArrayList<Texture>		textures = new ArrayList<>();
	public static ArrayList<RenderBatch>		materials = new ArrayList<>();

	public static Texture createTexture(Bitmap image) {
Texture tex;
int result;

	 	tex = new Texture();

	 	tex.keepBitmaps = true;
	 	tex.sampleSize = 1;

		if (tex.frameCount > 0) result = -10;
        else {
			tex.textureIds = new int[1];
			GLES20.glGenTextures(1, tex.textureIds, 0);
			// A zero id means glGenTextures failed; the result -8 makes the method return null
			// without registering the texture.
			if (tex.textureIds[0] == 0) result = -8;
			else {
				// keepBitmaps was set true just above, so the bitmap is always kept and
				// reloadTextures can upload it again.
				if (tex.keepBitmaps) {
					tex.frames = new Bitmap[1];
					tex.frames[0] = image;
				}
				tex.uploadFrame(tex.textureIds[0], image);
				tex.frameDuration = 0;
				tex.frameCount = 1;
				result = 1;
			}
		}

		if (result < 1) return null;
		textures.add(tex);

		return tex;
	}

	public static Texture loadTexture(int resId, int sampleSize) {
Texture tex;

		textures.size();

		tex = new Texture();
		tex.keepBitmaps = true;
		tex.sampleSize = sampleSize;
		tex.resourceId = resId;

		InputStream stream = Engine.activity.getResources().openRawResource(resId);
        if (stream == null) {
			tex = null;
			return null;
		}
		// loadFromStream must return at least 1; otherwise nothing is registered and null comes
		// back.
		if (tex.loadFromStream(stream) < 1) {
			tex = null;
			return null;
		}
		textures.add(tex);

		tex.sourcePath = null;

		return tex;
	}

	 public static void reloadTextures() {
int i, j;
int size;
Texture tex;

	 	size = textures.size();
		for (i = 0; i < size; i++) {
			tex = textures.get(i);
			// Skips textures with no frames or without kept bitmaps, since there is nothing to
			// upload.
			if (tex.frameCount == 0 || !tex.keepBitmaps) continue;
			// New ids overwrite textureIds in place; if any is zero, all of them are deleted.
			GLES20.glGenTextures(tex.frameCount, tex.textureIds, 0);
			for (j = 0; j < tex.frameCount; j++) {
				if (tex.textureIds[j] == 0) {
					GLES20.glDeleteTextures(tex.frameCount, tex.textureIds, 0);
					break;
				}
			}
			// Upload only when every texture id was generated.
			if (j < tex.frameCount) continue;
			for (j = 0; j < tex.frameCount; j++) {
				tex.uploadFrame(tex.textureIds[j], tex.frames[j]);
			}
		}
	}

	 public static boolean removeTexture(Texture tex) {
int i, size;

	 	size = textures.size();
	 	for (i = 0; i < size; i++) {
			// Matches by identity, so false means this exact object was not registered.
			if (tex == textures.get(i)) {
				tex.reset();
				textures.remove(i);
				return true;
			}
		}

		return false;
	}
}
