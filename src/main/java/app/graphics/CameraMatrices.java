/*
 * Holds this frame's projection and view and their product, the last being the same matrix object
 * the shared render state draws with.
 */
package app.graphics;

/**
 * The camera matrices of the frame being drawn (Engine.cameraMatrices, set by Battle.render).
 */
public final class CameraMatrices {

    public Matrix4 projection = new Matrix4();
    public Matrix4 view = new Matrix4();
    /**
     * projection times view. This is the render state's view-projection matrix
     * (RenderState2.viewProjection), which RenderBatch uploads as u_mVxP and multiplies into
     * u_mTransformation, so what Battle.render computes here is what the shaders draw with.
     */
    public Matrix4 viewProjection = Engine.renderState.viewProjection;
}
