/*
 * Carries per-instance state for a small animated object plus a shared, lazily built material
 * cache. getVariantModel hands out one RenderBatch per variant 1 to 5, built by createVariantModel
 * on first use and retextured on every request; other variants get null. render rebuilds the body
 * matrix on each call, scaled and spun about Y by the given angle, and for the attached kind first
 * takes its position from body combined with transform, which it then clears.
 */
package app.texture;

import app.graphics.Engine;
import app.graphics.Lookup;
import app.graphics.Matrix4;
import app.graphics.RenderBatch;
import app.graphics.SceneLoader;
import app.graphics.Vector3;

public final class Sprite {
    public Vector3 position = new Vector3();
    public Vector3 velocity = new Vector3();
    public float emitTimer = 0.0f;
    public boolean finished = false;
    public Matrix4 transform = null;
    public Unit target = null;
    public Matrix4 body = null;
    public float age = 0.0f;
    public int kind;
    public int ownerFlags;
    public SceneLoader node;
    public RenderBatch model;
    public float amount;
    public float speed;
    public float ownerRate;
    public int ownerId;

    public static SceneLoader sharedNode;
    public static RenderBatch cachedModel1;
    public static RenderBatch cachedModel2;
    public static RenderBatch cachedModel3;
    public static RenderBatch cachedModel4;
    public static RenderBatch cachedModel5;

    /**
     * The texture is set again on every call, and all requests for one variant return the same
     * batch object, so every holder of that variant sees the change.
     */
    public static RenderBatch getVariantModel(int variant) {
        switch (variant) {
            case 1:
                if (cachedModel1 == null) {
                    cachedModel1 = createVariantModel();
                }
                cachedModel1.setChannel(0, TextureCache.getTexture(19, variant));
                return cachedModel1;
            case 2:
                if (cachedModel2 == null) {
                    cachedModel2 = createVariantModel();
                }
                cachedModel2.setChannel(0, TextureCache.getTexture(19, variant));
                return cachedModel2;
            case 3:
                if (cachedModel3 == null) {
                    cachedModel3 = createVariantModel();
                }
                cachedModel3.setChannel(0, TextureCache.getTexture(19, variant));
                return cachedModel3;
            case 4:
                if (cachedModel4 == null) {
                    cachedModel4 = createVariantModel();
                }
                cachedModel4.setChannel(0, TextureCache.getTexture(19, variant));
                return cachedModel4;
            case 5:
                if (cachedModel5 == null) {
                    cachedModel5 = createVariantModel();
                }
                cachedModel5.setChannel(0, TextureCache.getTexture(19, variant));
                return cachedModel5;
            default:
                return null;
        }
    }

    public static RenderBatch createVariantModel() {
        RenderBatch model = new RenderBatch();
        model.shader = Battle.lineShader;
        // Channel 0 starts empty and is filled by getVariantModel.
        model.putChannel(0, null);
        model.diffuse[1] = 1.0f;
        model.diffuse[2] = 1.0f;
        model.diffuse[3] = 1.0f;
        model.ambient[1] = 1.0f;
        model.ambient[2] = 1.0f;
        model.ambient[3] = 1.0f;
        model.specular[1] = 1.0f;
        model.specular[2] = 1.0f;
        model.specular[3] = 1.0f;
        model.shininess = 50.0f;
        return model;
    }

    /**
     * dt is used directly as the Y rotation angle. body must already hold a matrix, since it is
     * the multiply target in both cases.
     */
    public final void render(float dt) {
        switch (Lookup.ordinal(kind)) {
            case 0:
                Engine.scratchMatrix3.scale(0.06f, 0.06f, 0.06f);
                Engine.scratchMatrix2.rotateY(dt);
                Engine.scratchMatrix3.multiply(Engine.scratchMatrix2, body);
                break;
            case 1:
                // Follow the attached transform before rebuilding the body matrix
                Engine.scratchVector2.set(0.0f, 0.0f, 0.0f);
                // Uses body as left by the previous call, before it is rebuilt below, combined
                // with the attached transform.
                body.multiply(transform, Engine.scratchMatrix5);
                Engine.scratchMatrix5.transformPoint(Engine.scratchVector2, position, 1.0f);
                Engine.scratchMatrix3.scale(0.09f, 0.09f, 0.09f);
                Engine.scratchMatrix2.rotateY(dt);
                Engine.scratchMatrix3.multiply(Engine.scratchMatrix2, body);
                break;
        }
        // Because transform is cleared here, a new one must be attached before each render of kind
        // ordinal 1, which dereferences it.
        transform = null;
    }
}
