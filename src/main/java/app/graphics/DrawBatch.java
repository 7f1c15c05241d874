/*
 * Holds a vertex buffer, its primitive and count, and the material to draw it with. Both draw
 * methods put the model matrix and vertices into the shared render state before material.apply, so
 * that apply sees them, and then issue a single glDrawArrays call.
 */
package app.graphics;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Vertices drawn with glDrawArrays in one material: the shared UI quad (ScreenDrawer.uiQuadBatch),
 * the particle quad (BillboardBatch.drawBatch) and the dust points (app.texture.ParticleSystem).
 * stride counts floats per vertex; the material's shader binds the attributes.
 */
public final class DrawBatch {

    /**
     * Model matrix for screen-space draws, whose vertices already sit in their final positions.
     */
    private static final Matrix4 IDENTITY = new Matrix4();

    static {
        IDENTITY.setIdentity();
    }

    public RenderBatch material;
    /**
     * GL primitive: GL_TRIANGLE_STRIP (5) unless set, GL_POINTS (0) for the dust.
     */
    public int primitiveMode = GLES20.GL_TRIANGLE_STRIP;
    public int stride;
    public int vertexCount;
    public FloatBuffer vertices;
    /**
     * Screen projection used by draw(), filled by ScreenDrawer.setupProjection.
     */
    public Matrix4 projection = new Matrix4();

    /**
     * Draws in world space with the given model matrix and the camera's view-projection.
     */
    public void draw(Matrix4 model) {
        RenderState2 state = Engine.renderState;
        state.modelMatrix = model;
        state.vertexBuffer = vertices;
        material.apply();
        GLES20.glDrawArrays(primitiveMode, 0, vertexCount);
    }

    /**
     * Draws vertices already placed on the screen (UI nodes) with projection instead of the
     * camera's view-projection, which is restored afterwards.
     */
    public void draw() {
        RenderState2 state = Engine.renderState;
        Matrix4 viewProjection = state.viewProjection;
        // Only the state's field is swapped, so the matrix object that
        // CameraMatrices.viewProjection refers to is left untouched and is current again after the
        // draw.
        state.viewProjection = projection;
        draw(IDENTITY);
        state.viewProjection = viewProjection;
    }
}
