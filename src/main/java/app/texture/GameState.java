package app.texture;

import app.graphics.BoundingSphere;
import app.graphics.Matrix4;
import app.graphics.SceneLoader;
import app.graphics.Vector3;

/**
 * Per-object holder. Each instance gets its own keyframe, vector and matrix. loader starts null
 * and state starts at 0.
 */
public final class GameState {
    public BoundingSphere keyframe = new BoundingSphere();
    public SceneLoader loader;
    public Vector3 position = new Vector3();
    public Matrix4 matrix = new Matrix4();
    public int state = 0;

    public GameState() {
    }
}
