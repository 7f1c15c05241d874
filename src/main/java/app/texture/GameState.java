package app.texture;

import app.graphics.BoundingSphere;
import app.graphics.Matrix4;
import app.graphics.SceneLoader;
import app.graphics.Vector3;

/**
 * Per-object holder. Each instance gets its own bounds, vector and matrix. model starts null
 * and state starts at 0.
 */
public final class GameState {
    public BoundingSphere bounds = new BoundingSphere();
    public SceneLoader model;
    public Vector3 position = new Vector3();
    public Matrix4 matrix = new Matrix4();
    public int state = 0;

    public GameState() {
    }
}
