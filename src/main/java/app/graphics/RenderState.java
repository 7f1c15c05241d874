/*
 * Holds the settings that one SceneLoader.load call reads; enabled and loadNormals default to
 * true, and weightCount defaults to 0, which keeps the file's own count.
 */
package app.graphics;

/**
 * Options for SceneLoader.load (Battle.loadOptions). enabled loads skins and skinned nodes and
 * poses the nodes into skeleton; weightCount overrides the file's influences per vertex when
 * above 1; loadNormals keeps the normals of the file. Battle.setSkeleton sets the skeleton,
 * mode and dirty.
 */
public final class RenderState {

    public boolean enabled = true;
    public int weightCount;
    public boolean loadNormals = true;
    public Skeleton skeleton;
    public int mode;
    public boolean dirty;
}
