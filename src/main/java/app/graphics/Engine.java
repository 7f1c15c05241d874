/*
 * Gathers process-wide state in static fields: the activity that raw resources are opened through,
 * per-frame timing, the shared render state and camera matrices, and scratch matrices and vectors
 * that callers reuse instead of allocating. It also works out vertex layouts from format bit
 * masks. activity must be set before openRaw or readRawText are used.
 */
package app.graphics;

import com.seldedor.game.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static hub shared by the renderer, the loaders and the game logic: the running activity, raw
 * resource access, frame timing, the render state and shared scratch matrices and vectors.
 */
public final class Engine {

    public static MainActivity activity;

    public static float deltaTime;
    public static long lastFrameTime;
    /**
     * Counts rendered frames; an animated texture advances at most once per value.
     */
    public static int frameCounter;
    /**
     * Distance a dragged list springs back per frame once released.
     */
    public static float scrollSpeed = 0.02f;

    public static RenderState2 renderState = new RenderState2();
    /**
     * Must stay after renderState: the CameraMatrices constructor reads
     * Engine.renderState.viewProjection while this class is still initialising, and would read
     * null if the two lines were swapped.
     */
    public static CameraMatrices cameraMatrices = new CameraMatrices();

    public static Matrix4 modelMatrix = new Matrix4();
    public static Matrix4 rotationMatrix = new Matrix4();
    public static Matrix4 scaleMatrix = new Matrix4();
    public static Matrix4 tempMatrix = new Matrix4();
    public static Matrix4 translationMatrix = new Matrix4();
    public static Matrix4 scratchMatrix1 = new Matrix4();
    public static Matrix4 scratchMatrix2 = new Matrix4();
    public static Matrix4 scratchMatrix3 = new Matrix4();
    public static Matrix4 scratchMatrix4 = new Matrix4();
    public static Matrix4 scratchMatrix5 = new Matrix4();
    public static Vector3 scratchVector1 = new Vector3();
    public static Vector3 scratchVector2 = new Vector3();
    public static Vector3 scratchVector3 = new Vector3();
    public static Vector3 scratchVector4 = new Vector3();

    public static InputStream openRaw(int id) {
        return activity.getResources().openRawResource(id);
    }

    /**
     * Reads the whole raw resource as UTF-8 text in 4 KB chunks; the stream is closed either way,
     * and null is returned when reading fails.
     */
    public static String readRawText(int id) {
        try (InputStream in = openRaw(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Seconds since the previous call; the first call counts from onSurfaceCreated.
     */
    public static void updateDeltaTime() {
        long now = System.currentTimeMillis();
        // Example: frames 16 ms apart give a deltaTime of 0.016.
        deltaTime = (now - lastFrameTime) / 1000.0f;
        lastFrameTime = now;
    }

    /**
     * Byte offset of the attribute given by bit in a vertex of the given format. A vertex holds,
     * in this order: position (1), 2/3/4 blend weights (2/4/8), as many bone indices (0x10),
     * normal (0x20), two texture coordinate sets (0x100, 0x200) and the two vectors that
     * TriangleMesh.buildNormals appends (0x400, 0x800).
     */
    public static int attributeOffset(int format, int bit) {
        int weights = (format & 8) != 0 ? 4 : (format & 4) != 0 ? 3 : (format & 2) != 0 ? 2 : 0;
        // 14 is the mask of the three weight bits 2, 4 and 8, so the weights slot counts when any
        // of them is set; bone indices take as many floats as there are weights.
        int[] bits = {1, 14, 0x10, 0x20, 0x100, 0x200, 0x400, 0x800};
        int[] sizes = {3, weights, weights, 3, 2, 2, 3, 3};
        int offset = 0;
        // Sums the sizes of the present attributes that come before bit. Example: format
        // 1|2|0x10|0x100 gives 0x100 the offset 12 + 8 + 8 = 28 bytes.
        for (int i = 0; i < bits.length && (bits[i] & bit) == 0; i++) {
            if ((format & bits[i]) != 0) offset += sizes[i] * 4;
        }
        return offset;
    }

    /**
     * Bytes per vertex of the given format.
     */
    public static int vertexSize(int format) {
        // 0x1000 matches no attribute, so the loop sums every present one; the format above gives
        // 36 bytes.
        return attributeOffset(format, 0x1000);
    }
}
