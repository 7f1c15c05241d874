/*
 * Holds a textured UI rectangle and builds its screen vertices. updateMatrix rotates the four
 * corners of a width by height rectangle by ry about pivot and writes them, with texture
 * coordinates, into a direct buffer that the quad batch draws. It must be run again after width,
 * height, pivot or ry change.
 */
package app.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A screen-space quad node of the UI, built by the ScreenDrawer.add*Node methods and drawn with
 * the shared quad batch. pivot is its centre (pivot.z its depth) and ry its rotation in radians;
 * updateMatrix turns them into the four vertices the batch draws.
 * z, sx, sy, sz, rx, baseX and baseY hold the open and close animation of buttons, dirty is set
 * while the node is open, state holds its flags and kind its action id.
 */
public final class Joint {

    public float width, height, z;
    public float sx, sy, sz;
    public float rx, ry;
    public float baseX, baseY;
    public Vector3 pivot = new Vector3();
    public boolean visible;
    public boolean dirty;
    /**
     * The node owns the texture of mesh, which is freed when the node is removed.
     */
    public boolean locked;
    public int kind;
    public int state;
    public RenderBatch mesh;
    public DrawBatch batch;
    /**
     * Four vertices of x, y, z, u, v in triangle-strip order: top left, top right, bottom left,
     * bottom right.
     */
    public FloatBuffer vertices;

    public void updateMatrix() {
        if (vertices == null) {
            // 80 bytes hold four vertices of five 4-byte floats; the buffer is made once and then
            // refilled on each call.
            vertices = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        float cos = (float) Math.cos(ry);
        float sin = (float) Math.sin(ry);
        float halfW = width * 0.5f;
        float halfH = height * 0.5f;
        float[] corners = {-halfW, halfH, 0, 0, halfW, halfH, 1, 0, -halfW, -halfH, 0, 1, halfW, -halfH, 1, 1};
        vertices.position(0);
        for (int i = 0; i < 16; i += 4) {
            float cx = corners[i];
            float cy = corners[i + 1];
            // A 2D rotation about the pivot. Example: ry = π/2 moves the top-right corner (halfW,
            // halfH) to (pivot.x - halfH, pivot.y + halfW).
            vertices.put(pivot.x + cx * cos - cy * sin);
            vertices.put(pivot.y + cx * sin + cy * cos);
            vertices.put(pivot.z);
            vertices.put(corners[i + 2]);
            vertices.put(corners[i + 3]);
        }
        // Rewound so the draw reads from the first vertex.
        vertices.position(0);
    }
}
