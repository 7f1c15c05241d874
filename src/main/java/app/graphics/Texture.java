/*
 * Wraps GL texture names and, optionally, their bitmaps. loadFromStream decodes one bitmap,
 * creates and fills one GL texture and marks the texture ready. reset deletes the GL names and
 * forgets the frames, while load clears the fields and decodes again from resourceId. A texture
 * that already holds frames refuses a second loadFromStream, so reset or load has to come first.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A GL texture made of one or more frames. Frames advance every frameDuration seconds in
 * RenderBatch.apply while initialized; frameIndex is the frame shown. Bitmaps are kept in frames only
 * with keepBitmaps, so that TextureManager.reloadTextures and reuploadSingle can upload them
 * again; other textures are reloaded from resourceId by load().
 */
public final class Texture {

    /**
     * GL names, one per frame; reset deletes frameCount of them.
     */
    public int[] textureIds;
    public int frameCount;
    public Bitmap[] frames;
    public boolean keepBitmaps;
    public boolean initialized;
    /**
     * BitmapFactory inSampleSize used when decoding: 2 loads at half width and height.
     */
    public int sampleSize = 1;
    public int resourceId;
    /**
     * Engine.frameCounter of the last frame that advanced elapsed.
     */
    public int lastCounter = -1;
    public int frameIndex;
    public String sourcePath;
    public float frameDuration;
    public float elapsed;

    /**
     * Decodes one bitmap from stream at sampleSize and uploads it as the only frame; the stream
     * is closed. Returns 1, or -1 when nothing could be decoded, -8 when no GL name was generated
     * and -10 when the texture already holds frames.
     */
    public int loadFromStream(InputStream stream) {
        if (frameCount > 0) return -10;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off scaling keeps the decoded pixel size independent of the screen density.
        options.inScaled = false;
        // Values below 1 are treated as 1, a full-size decode.
        options.inSampleSize = sampleSize < 1 ? 1 : sampleSize;
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        try {
            stream.close();
        } catch (IOException e) {
        }
        // The stream was closed before this check, so it is closed after a failed decode too.
        if (bitmap == null) return -1;

        textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        if (textureIds[0] == 0) {
            bitmap.recycle();
            return -8;
        }
        uploadFrame(textureIds[0], bitmap);
        // Without keepBitmaps the pixels live only in GL, so any later reload has to decode the
        // resource again.
        if (keepBitmaps) {
            frames = new Bitmap[]{bitmap};
        } else {
            bitmap.recycle();
            frames = null;
        }
        frameCount = 1;
        frameDuration = 0;
        elapsed = 0;
        frameIndex = 0;
        initialized = true;
        return 1;
    }

    /**
     * Uploads bitmap into the GL texture named id. Power-of-two bitmaps repeat, others are clamped
     * (OpenGL ES 2 cannot repeat them).
     */
    public void uploadFrame(int id, Bitmap bitmap) {
        // x & (x - 1) is 0 only for powers of two: 256 & 255 is 0, while 300 & 299 is not.
        boolean powerOfTwo = (bitmap.getWidth() & (bitmap.getWidth() - 1)) == 0
                && (bitmap.getHeight() & (bitmap.getHeight() - 1)) == 0;
        int wrap = powerOfTwo ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * Uploads the kept first frame again into its texture, after its bitmap was redrawn.
     */
    public void reuploadSingle() {
        // Does nothing unless the first frame's bitmap was kept, that is, unless the texture was
        // loaded with keepBitmaps.
        if (frameCount == 0 || frames == null || frames[0] == null) return;
        uploadFrame(textureIds[0], frames[0]);
    }

    /**
     * The kept bitmap of the first frame, or null when bitmaps are not kept.
     */
    public Bitmap getBitmap() {
        return frames == null ? null : frames[0];
    }

    /**
     * Loads the texture again from resourceId at sampleSize, after the GL context was lost.
     */
    public int load() {
        // The fields are cleared without deleting the old GL names, which are gone along with a
        // lost context; while those names still exist, reset() deletes them.
        frameCount = 0;
        textureIds = null;
        frames = null;
        initialized = false;
        return loadFromStream(Engine.openRaw(resourceId));
    }

    /**
     * Deletes the GL textures and drops the kept bitmaps; the texture holds no frames afterwards.
     */
    public void reset() {
        if (frameCount > 0 && textureIds != null) {
            GLES20.glDeleteTextures(frameCount, textureIds, 0);
        }
        textureIds = null;
        frames = null;
        frameCount = 0;
        frameIndex = 0;
        elapsed = 0;
        initialized = false;
    }
}
