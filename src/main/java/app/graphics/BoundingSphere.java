/*
 * Holds a center and radius that enclose a model for frustum tests.
 */
package app.graphics;

/**
 * A sphere enclosing a model, written by SceneLoader.computeBounds and tested against the view
 * frustum.
 */
public final class BoundingSphere {

    public Vector3 center = new Vector3();
    public float radius;
}
