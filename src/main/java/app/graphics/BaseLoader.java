package app.graphics;

/**
 * Common superclass of the model loader (SceneLoader) and its meshes (TriangleMesh).
 */
public abstract class BaseLoader {
}
