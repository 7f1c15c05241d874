/*
 * Holds the static scene state for one battle level and builds it in two steps. initScene prepares
 * the ground material, the two base points and the rigged barracks model; loadLevel then spawns a
 * backdrop, the barracks and two props for the chosen level type, loads the shared terrain and
 * binds its ground textures. Spawned objects go into the shared entities list as GameState
 * records, and placeAtBase later searches that list for the barracks. loadTexture keeps a
 * per-resource cache that loadLevel's repeated texture requests reuse, and raycastGround reads the
 * terrain that loadLevel stores in levelRoot.
 */
package app.texture;

import app.graphics.Animator;
import app.graphics.AnimationClip;
import app.graphics.Engine;
import app.graphics.Matrix4;
import app.graphics.RenderBatch;
import app.graphics.SceneLoader;
import app.graphics.Skeleton;
import app.graphics.Texture;
import app.graphics.TriangleMesh;
import app.graphics.Vector3;

import com.seldedor.game.ScreenDrawer;
import com.seldedor.sheed2.R;

import java.io.InputStream;
import java.util.ArrayList;

public final class LevelManager {
    /**
     * Filled only by loadTexture, and only with textures that decoded; searched linearly by
     * resourceId.
     */
    public static ArrayList<Texture> textureCache = new ArrayList<>();
    public static SceneLoader barracksModel = null;
    /**
     * spawnEntity and spawnBarracks append to this list, and the code here never removes entries,
     * so each loadLevel call adds its entities to those already present.
     */
    public static ArrayList<GameState> entities = new ArrayList<>();
    /**
     * Set by loadLevel before the type is checked, so an unknown type is still stored.
     */
    public static int levelType;
    /**
     * initScene sets this to (20, 0, 0) and enemyBase to (-90, 0, 0).
     */
    public static Vector3 playerBase;
    public static Vector3 enemyBase;
    public static SceneLoader levelRoot;
    public static RenderBatch groundMaterial;
    public static Matrix4 terrainTransform;
    public static AnimationClip barracksFrontClip;
    public static AnimationClip barracksIdleClip;
    public static Animator barracksAnimator;
    public static float stageTime;
    /**
     * initScene sets 0 and spawnBarracks sets 2.
     */
    public static int stage;

    /**
     * Writes a spawn point into position. With reset it starts from enemyBase: reverse adds 2 on
     * z, giving (-90, 0, 2) after initScene, otherwise it becomes (-110, 0, -2). Without reset,
     * reverse copies playerBase; otherwise position becomes the barracks matrix applied to the
     * origin, and stays unchanged if no barracks entity exists.
     */
    public static void placeAtBase(boolean reset, boolean reverse, Vector3 position) {
        if (reset) {
            position.copyFrom(enemyBase);
            if (reverse) {
                position.z += 2.0f;
            } else {
                position.x -= 20.0f;
                position.z -= 2.0f;
            }
        } else {
            if (reverse) {
                position.copyFrom(playerBase);
                return;
            }

            int entityCount = entities.size();
            GameState target = null;
            // The first match wins. spawnBarracks is the only code shown that sets state to
            // 1.
            for (int i = 0; i < entityCount; i++) {
                GameState candidate = entities.get(i);
                if (candidate.state == 1) {
                    target = candidate;
                    break;
                }
            }

            // Local origin of the target; transforming it yields the target's placed location.
            Vector3 localCenter = new Vector3(0.0f, 0.0f, 0.0f);
            if (target != null) {
                target.matrix.transformPoint(localCenter, position, 1.0f);
            }
        }
    }

    /**
     * Must run before loadLevel, which calls spawnBarracks and relies on barracksModel,
     * groundMaterial and enemyBase from here. The three ground channels stay empty until
     * loadLevel fills them.
     */
    public static void initScene() {
        groundMaterial = new RenderBatch();
        // Only indices 1 to 3 of ambient and diffuse are set to 1; index 0 keeps the RenderBatch
        // default.
        groundMaterial.ambient[3] = 1.0f;
        groundMaterial.ambient[2] = 1.0f;
        groundMaterial.ambient[1] = 1.0f;
        groundMaterial.diffuse[3] = 1.0f;
        groundMaterial.diffuse[2] = 1.0f;
        groundMaterial.diffuse[1] = 1.0f;
        groundMaterial.shader = Battle.terrainShader;
        groundMaterial.putChannel(0, null);
        groundMaterial.putChannel(1, null);
        groundMaterial.putChannel(2, null);
        terrainTransform = new Matrix4();
        terrainTransform.setIdentity();
        playerBase = new Vector3(20.0f, 0.0f, 0.0f);
        enemyBase = new Vector3(-90.0f, 0.0f, 0.0f);
        stage = 0;
        Skeleton skeleton = new Skeleton();
        // Installed on Battle before barracksModel loads; the same skeleton receives the barracks
        // clips and drives the animator below.
        Battle.setSkeleton(skeleton);
        barracksModel = new SceneLoader();
        barracksModel.load(Engine.openRaw(R.raw.barracks), Battle.loadOptions);

        barracksFrontClip = new AnimationClip();
        // loadClip is given the barracks_front resource and barracksFrontClip, and its return
        // value becomes barracksIdleClip, which then also loads barracks_idle.
        barracksIdleClip = GameHelpers.loadClip(R.raw.barracks_front, barracksFrontClip);
        barracksIdleClip.load(Engine.openRaw(R.raw.barracks_idle));

        skeleton.attachSource(barracksIdleClip);
        skeleton.attachSource(barracksFrontClip);
        barracksAnimator = new Animator(skeleton);
        // The first segment is sources index 0, so the attach order just above decides which clip
        // the animator starts with.
        barracksAnimator.addSegment(skeleton.sources.get(0));
    }

    /**
     * Builds the level for levelType 1 to 4; any other value returns before the terrain step,
     * leaving levelRoot from any earlier call. Each case runs the same order: backdrop at the
     * origin with unit scale, the barracks, the skeleton cleared so the prop models load without
     * it, then two props sharing the prop material left in tempMaterials[0].
     */
    public static void loadLevel(int levelType) {
        SceneLoader groundObject;
        SceneLoader wallObject;
        Unit intruder;

        LevelManager.levelType = levelType;
        switch (levelType) {
            case 1:
                SceneLoader trackerFarBush = GameHelpers.createLoader(null);
                trackerFarBush.load(Engine.openRaw(R.raw.bg_trees01), Battle.loadOptions);
                Texture forestTex = loadTexture(R.raw.tex_bg_forest01);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.lineShader, forestTex);
                trackerFarBush.assignMaterials(Battle.tempMaterials);
                Engine.scratchVector4.set(1.0f, 1.0f, 1.0f);
                Engine.scratchVector3.set(0.0f, 0.0f, 0.0f);
                // spawnEntity copies the position, so the same scratch vectors can be reused for
                // the next spawn. spawnBarracks uses only scratch matrices, which keeps
                // scratchVector4 at (1, 1, 1) for the later calls.
                spawnEntity(trackerFarBush, Engine.scratchVector3, Engine.scratchVector4);
                spawnBarracks();
                Battle.setSkeleton(null);
                groundObject = new SceneLoader();
                groundObject.load(Engine.openRaw(R.raw.bush01), Battle.loadOptions);
                Texture bushMid = loadTexture(R.raw.tex_bush01);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.lineShader, bushMid);
                groundObject.assignMaterials(Battle.tempMaterials);
                // Level 1 sets the first bush 4 units below the ground, then resets to the origin
                // for the second.
                Engine.scratchVector3.set(0.0f, -4.0f, 0.0f);
                spawnEntity(groundObject, Engine.scratchVector3, Engine.scratchVector4);
                wallObject = new SceneLoader();
                wallObject.load(Engine.openRaw(R.raw.bush02), Battle.loadOptions);
                // No new material is built here; the second prop reuses the one in
                // tempMaterials[0].
                wallObject.assignMaterials(Battle.tempMaterials);
                Engine.scratchVector3.set(0.0f, 0.0f, 0.0f);
                spawnEntity(wallObject, Engine.scratchVector3, Engine.scratchVector4);
                break;
            case 2:
                SceneLoader trackerMidRocks = GameHelpers.createLoader(null);
                trackerMidRocks.load(Engine.openRaw(R.raw.bg_mountains01), Battle.loadOptions);
                Texture rockTex = loadTexture(R.raw.tex_bg_mountain01);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.lineShader, rockTex);
                trackerMidRocks.assignMaterials(Battle.tempMaterials);
                Engine.scratchVector4.set(1.0f, 1.0f, 1.0f);
                Engine.scratchVector3.set(0.0f, 0.0f, 0.0f);
                spawnEntity(trackerMidRocks, Engine.scratchVector3, Engine.scratchVector4);
                spawnBarracks();
                Battle.setSkeleton(null);
                groundObject = new SceneLoader();
                groundObject.load(Engine.openRaw(R.raw.rock01), Battle.loadOptions);
                Texture rockFront = loadTexture(R.raw.tex_rock01);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.lineShader, rockFront);
                groundObject.assignMaterials(Battle.tempMaterials);
                // scratchVector3 is still (0, 0, 0) from the backdrop spawn, so both rock props
                // sit at the origin.
                spawnEntity(groundObject, Engine.scratchVector3, Engine.scratchVector4);
                wallObject = new SceneLoader();
                wallObject.load(Engine.openRaw(R.raw.rock02), Battle.loadOptions);
                wallObject.assignMaterials(Battle.tempMaterials);
                spawnEntity(wallObject, Engine.scratchVector3, Engine.scratchVector4);
                // Spawned only in game mode 1, when storyLevel is 16 and the profile's
                // difficulty (story progress) equals it. After initScene this puts the unit at
                // (-93, 0, 7), facing π/2 about Y.
                if (Battle.mode == 1 && ScreenDrawer.storyLevel == 16) {
                    if (Battle.profile.difficulty == ScreenDrawer.storyLevel) {
                        intruder = Battle.spawnUnit(3, 1, 0, 0, 0, false);
                        intruder.aiState = 4;
                        Engine.scratchVector3.set(enemyBase.x - 3.0f, 0.0f, 7.0f);
                        intruder.position.copyFrom(Engine.scratchVector3);
                        intruder.facing = 1.570796f;
                    }
                }
                break;
            case 3:
                SceneLoader trackerMid2Bush = GameHelpers.createLoader(null);
                trackerMid2Bush.load(Engine.openRaw(R.raw.bg_mountains01), Battle.loadOptions);
                Texture midTex2 = loadTexture(R.raw.tex_bg_mountain02);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.lineShader, midTex2);
                trackerMid2Bush.assignMaterials(Battle.tempMaterials);
                Engine.scratchVector4.set(1.0f, 1.0f, 1.0f);
                Engine.scratchVector3.set(0.0f, 0.0f, 0.0f);
                spawnEntity(trackerMid2Bush, Engine.scratchVector3, Engine.scratchVector4);
                spawnBarracks();
                Battle.setSkeleton(null);
                groundObject = new SceneLoader();
                groundObject.load(Engine.openRaw(R.raw.rock01), Battle.loadOptions);
                Texture rockFront2 = loadTexture(R.raw.tex_rock02);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.lineShader, rockFront2);
                groundObject.assignMaterials(Battle.tempMaterials);
                spawnEntity(groundObject, Engine.scratchVector3, Engine.scratchVector4);
                wallObject = new SceneLoader();
                wallObject.load(Engine.openRaw(R.raw.rock02), Battle.loadOptions);
                wallObject.assignMaterials(Battle.tempMaterials);
                spawnEntity(wallObject, Engine.scratchVector3, Engine.scratchVector4);
                break;
            case 4:
                SceneLoader trackerVillage = GameHelpers.createLoader(null);
                trackerVillage.load(Engine.openRaw(R.raw.bg_mountains01), Battle.loadOptions);
                Texture villageTex = loadTexture(R.raw.tex_bg_village);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.lineShader, villageTex);
                trackerVillage.assignMaterials(Battle.tempMaterials);
                Engine.scratchVector4.set(1.0f, 1.0f, 1.0f);
                Engine.scratchVector3.set(0.0f, 0.0f, 0.0f);
                spawnEntity(trackerVillage, Engine.scratchVector3, Engine.scratchVector4);
                spawnBarracks();
                Battle.setSkeleton(null);
                groundObject = new SceneLoader();
                groundObject.load(Engine.openRaw(R.raw.bush01), Battle.loadOptions);
                Texture villageBush = loadTexture(R.raw.tex_bush01);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.lineShader, villageBush);
                // Level 4 lowers its two bushes by 2 and 1 units.
                Engine.scratchVector3.set(0.0f, -2.0f, 0.0f);
                groundObject.assignMaterials(Battle.tempMaterials);
                spawnEntity(groundObject, Engine.scratchVector3, Engine.scratchVector4);
                wallObject = new SceneLoader();
                wallObject.load(Engine.openRaw(R.raw.bush02), Battle.loadOptions);
                wallObject.assignMaterials(Battle.tempMaterials);
                Engine.scratchVector3.set(0.0f, -1.0f, 0.0f);
                spawnEntity(wallObject, Engine.scratchVector3, Engine.scratchVector4);
                break;
            default:
                return;
        }

        // A fresh skeleton is installed before land01 loads; all four level types share this
        // terrain model.
        Battle.setSkeleton(new Skeleton());
        levelRoot = new SceneLoader();
        levelRoot.load(Engine.openRaw(R.raw.land01), Battle.loadOptions);

        SceneLoader terrainMesh = levelRoot;
        int nodeCount = terrainMesh.nodes.size();
        for (int i = 0; i < nodeCount; i++) {
            SceneLoader.Node node = terrainMesh.nodes.get(i);
            TriangleMesh mesh = node.mesh;
            if (mesh != null && mesh.vertexData != null) {
                int uvOffset;
                // Only meshes whose weightsPerVertex is 2, 3 or 4 are rewritten, each with its own
                // attribute flag. All others are skipped.
                switch (mesh.weightsPerVertex) {
                    case 2:
                        uvOffset = Engine.attributeOffset(mesh.attributes, 2);
                        break;
                    case 3:
                        uvOffset = Engine.attributeOffset(mesh.attributes, 4);
                        break;
                    case 4:
                        uvOffset = Engine.attributeOffset(mesh.attributes, 8);
                        break;
                    default:
                        continue;
                }

                // Both buffers hold weightsPerVertex floats: the values, followed directly in
                // vertexData by the same number of indices.
                int vertexCount = mesh.weightsPerVertex;
                float[] swapBuffer = new float[vertexCount];
                float[] uvBuffer = new float[vertexCount];
                // The attribute offset is divided by 4 to turn it into a float position within
                // vertexData.
                int uvStart = uvOffset / 4;

                // Reorder each vertex's value/index pairs so that index q ends up in slot q
                for (int v = 0; v < mesh.vertexCount; v++) {
                    mesh.vertexData.position(uvStart + mesh.vertexStride * v);
                    mesh.vertexData.get(swapBuffer, 0, mesh.weightsPerVertex);
                    mesh.vertexData.get(uvBuffer, 0, mesh.weightsPerVertex);

                    // Selection-style swap of value and index together. Indices [2, 0, 1] with
                    // values [a, b, c]: q = 0 swaps with slot 1 giving [0, 2, 1] and [b, a, c], q
                    // = 1 swaps with slot 2 giving [0, 1, 2] and [b, c, a]. An index with no
                    // matching slot leaves that position as it was.
                    for (int q = 0; q < mesh.weightsPerVertex; q++) {
                        if (uvBuffer[q] != q) {
                            for (int r = 0; r < mesh.weightsPerVertex; r++) {
                                if (uvBuffer[r] == q) {
                                    float tmpValue = swapBuffer[q];
                                    float tmpIndex = uvBuffer[q];
                                    swapBuffer[q] = swapBuffer[r];
                                    uvBuffer[q] = uvBuffer[r];
                                    swapBuffer[r] = tmpValue;
                                    uvBuffer[r] = tmpIndex;
                                    break;
                                }
                            }
                        }
                    }

                    // Return to the vertex start so the sorted pairs overwrite the originals in
                    // place.
                    mesh.vertexData.position(uvStart + mesh.vertexStride * v);
                    mesh.vertexData.put(swapBuffer, 0, mesh.weightsPerVertex);
                    mesh.vertexData.put(uvBuffer, 0, mesh.weightsPerVertex);
                }
            }
        }
        // groundMaterial is bound to the terrain nodes here, before its three channels receive
        // this level's textures below.
        Battle.tempMaterials[0] = groundMaterial;
        levelRoot.assignMaterials(Battle.tempMaterials);

        // loadTexture caches by resource id, so a texture used in more than one case, such as
        // tex_land02 or tex_land03, is decoded only once while cached. Cases 1 and 2 put the road
        // texture in both channels 1 and 2, while cases 3 and 4 repeat the main land texture in
        // channel 2.
        switch (levelType) {
            case 1:
                Texture mainTex = loadTexture(R.raw.tex_land01);
                groundMaterial.setChannel(0, mainTex);
                Texture shadowTex = loadTexture(R.raw.tex_road01);
                groundMaterial.setChannel(1, shadowTex);
                groundMaterial.setChannel(2, shadowTex);
                break;
            case 2:
                Texture mainTex2 = loadTexture(R.raw.tex_land02);
                groundMaterial.setChannel(0, mainTex2);
                Texture shadowTex2 = loadTexture(R.raw.tex_road02);
                groundMaterial.setChannel(1, shadowTex2);
                groundMaterial.setChannel(2, shadowTex2);
                break;
            case 3:
                Texture mainTex3 = loadTexture(R.raw.tex_land03);
                groundMaterial.setChannel(0, mainTex3);
                Texture shadowTex3 = loadTexture(R.raw.tex_land02);
                groundMaterial.setChannel(1, shadowTex3);
                groundMaterial.setChannel(2, mainTex3);
                break;
            case 4:
                Texture mainTex4 = loadTexture(R.raw.tex_land04);
                groundMaterial.setChannel(0, mainTex4);
                Texture shadowTex4 = loadTexture(R.raw.tex_land03);
                groundMaterial.setChannel(1, shadowTex4);
                groundMaterial.setChannel(2, mainTex4);
                break;
        }
    }

    /**
     * Returns false when no enabled terrain mesh is hit. levelRoot must have been set by loadLevel
     * first.
     */
    public static boolean raycastGround(Vector3 origin, Vector3 direction, Vector3 result) {
        float[] rayT = new float[1];
        SceneLoader terrain = levelRoot;
        float[] candidateT = new float[1];
        // Starting distance, replaced by the first hit found.
        rayT[0] = 100000.0f;
        int nodeCount = terrain.nodes.size();
        boolean found = false;
        for (int i = 0; i < nodeCount; i++) {
            SceneLoader.Node node = terrain.nodes.get(i);
            if (node.mesh != null && node.mesh.enabled && node.mesh.intersectRay(origin, direction, node.worldTransform, candidateT, null)) {
                // The first hit is kept whatever its sign. After that a positive t replaces the
                // kept one if nearer or if the kept one is negative, and a non-positive t replaces
                // it only if larger; hits at -5, 3 and 2 keep -5, then 3, then 2.
                if (!found) {
                    rayT[0] = candidateT[0];
                    found = true;
                } else if (candidateT[0] > 0.0f) {
                    if (candidateT[0] < rayT[0] || rayT[0] < 0.0f) {
                        rayT[0] = candidateT[0];
                    }
                } else if (candidateT[0] > rayT[0]) {
                    rayT[0] = candidateT[0];
                }
            }
        }

        if (!found) {
            return false;
        }

        // Project the ray onto the y = 0 plane
        result.y = 0.0f;
        // Ray parameter t = -origin.y / direction.y; origin (0, 10, 0) with direction (1, -2, 0)
        // gives t = 5 and x = 5. A zero direction.y gives an infinite or NaN x in float arithmetic
        // rather than an exception.
        result.x = origin.x + ((-origin.y / direction.y) * direction.x);
        result.z = 0.0f;
        return true;
    }

    /**
     * Builds the matrix from scale, then translation, using the shared scratch matrices. Stage 0
     * keeps the entity out of placeAtBase's target search.
     */
    public static GameState spawnEntity(SceneLoader model, Vector3 position, Vector3 scale) {
        GameState ent = new GameState();
        Engine.scratchMatrix3.scale(scale.x, scale.y, scale.z);
        Engine.scratchMatrix1.translate(position.x, position.y, position.z);
        // Scale and translation only, with no rotation, so props keep the model's own orientation.
        Engine.scratchMatrix3.multiply(Engine.scratchMatrix1, ent.matrix);
        // Bounds come from the finished matrix, so they follow this entity's scale and offset.
        model.computeBounds(ent.bounds, ent.matrix);
        ent.model = model;
        ent.position.copyFrom(position);
        ent.state = 0;
        entities.add(ent);
        return ent;
    }

    /**
     * Adds the barracks as an entity with state 1, textured by troop progress: owning troop 8
     * gives tier 3, else troop 6 gives tier 2, else tier 1. It needs barracksModel from initScene
     * and reassigns that model's materials on each call.
     */
    public static void spawnBarracks() {
        GameState ent = new GameState();
        RenderBatch[] materials = new RenderBatch[6];
        int tier = 1;
        if (Battle.profile.getCount(Unit.getTroopId(8)) > 0) {
            tier = 3;
        } else if (Battle.profile.getCount(Unit.getTroopId(6)) > 0) {
            tier = 2;
        }

        Texture barracksTex = TextureCache.getTexture(39, tier);
        materials[0] = Battle.createMaterial(Battle.lineShader, barracksTex);
        materials[0].diffuse[1] = materials[0].diffuse[2] = materials[0].diffuse[3] = 1.0f;
        materials[0].ambient[1] = materials[0].ambient[2] = materials[0].ambient[3] = 1.0f;
        // Chained assignment sets specular indices 1 to 3 to 0.2.
        materials[0].specular[3] = (materials[0].specular[1] = materials[0].specular[2] = 0.2f);
        materials[0].shininess = 20.0f;
        // Slots 1 to 4 hold the same RenderBatch object as slot 0, so a change to one affects all
        // five.
        for (int i = 1; i < 5; i++) {
            materials[i] = materials[0];
        }

        Texture shadowTex = TextureCache.getTexture(40, 1);
        // Slot 5 alone uses the blur shader, with its own texture.
        materials[5] = Battle.createMaterial(Battle.blurShader, shadowTex);

        barracksModel.assignMaterials(materials);
        Engine.scratchMatrix3.scale(9.0f, 10.0f, 9.0f);
        Engine.scratchMatrix1.translate(15.0f, 0.0f, -30.0f);
        Engine.scratchMatrix2.rotateY(1.570796f);
        // Combined as scale (9, 10, 9), then rotation by π/2 about Y, then translation to (15, 0,
        // -30), the same point stored as position below.
        Engine.scratchMatrix3.multiply(Engine.scratchMatrix2, Engine.scratchMatrix4);
        Engine.scratchMatrix4.multiply(Engine.scratchMatrix1, ent.matrix);
        barracksModel.computeBounds(ent.bounds, ent.matrix);
        ent.model = barracksModel;
        ent.position.set(15.0f, 0.0f, -30.0f);
        // State 1 is what placeAtBase searches for.
        ent.state = 1;
        entities.add(ent);
        // Overwrites the 0 set by initScene.
        stage = 2;
    }

    /**
     * Returns the cached texture with this resource id, else decodes a new one. Only successful
     * loads enter the cache, so an id that fails returns null and is tried again on the next call.
     */
    public static Texture loadTexture(int resId) {
        int cacheSize = textureCache.size();
        for (int i = 0; i < cacheSize; i++) {
            Texture tex = textureCache.get(i);
            if (tex.resourceId == resId) {
                return tex;
            }
        }

        Texture texture = new Texture();
        texture.keepBitmaps = false;
        texture.sampleSize = 1;
        texture.resourceId = resId;
        InputStream stream = Engine.activity.getResources().openRawResource(resId);
        if (stream == null) {
            return null;
        }

        // A return of 1 or more counts as a successful decode.
        boolean loaded = texture.loadFromStream(stream) >= 1;
        if (!loaded) {
            return null;
        }

        textureCache.add(texture);
        return texture;
    }
}
