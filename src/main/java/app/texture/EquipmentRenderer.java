/*
 * Builds the render state for one piece of equipment and answers static lookups on equipment parts
 * and grades. Loaded models sit in static fields that are filled on first request, so all
 * instances share one copy of each. Each instance holds its own RenderBatch, its own local
 * placement matrix and a reference to its owner's matrix. setEquipment is the entry point: it
 * records part, grade and owner matrix, loads the model if needed, builds a batch through
 * setupMaterial or setupShaded, and writes a fixed placement into localTransform. The static
 * helpers switch on part - 1 (and, for some, a grade) to return bonuses, prices and item indices,
 * and they throw on part 0.
 */
package app.texture;

import app.graphics.AnimationClip;
import app.graphics.Engine;
import app.graphics.Lookup;
import app.graphics.Matrix4;
import app.graphics.RenderBatch;
import app.graphics.SceneLoader;
import app.graphics.ShaderProgram;
import app.graphics.Skeleton;
import app.graphics.Texture;
import com.seldedor.sheed2.R;

/**
 * Instance fields hold what setEquipment produces for one piece. Static loader fields work as a
 * process-wide cache, one per model file. The static methods read no instance or static state;
 * setLevelBonus writes only into the array it is given.
 */
public final class EquipmentRenderer {
    /**
     * setEquipment creates these loaders lazily, and this class never sets them back to null. Once
     * a part and grade has been requested, later requests from any instance reuse the same loaded
     * model.
     */
    public static SceneLoader heroArmor;
    public static SceneLoader heroSword01, heroSword02, heroSword03, heroSword04, heroSword05;
    public static SceneLoader heroBelt01, heroBelt02, heroBelt03, heroBelt04;
    public static SceneLoader spearmanArmor;
    public static SceneLoader spearmanSpear01, spearmanSpear02, spearmanSpear03, spearmanSpear04;
    public static SceneLoader spearmanBelt01, spearmanBelt02;
    public static SceneLoader axemanArmor;
    public static SceneLoader axemanAxe01, axemanAxe02, axemanAxe03, axemanAxe04, axemanAxe05;
    public static SceneLoader axemanBelt01, axemanBelt02, axemanBelt03, axemanBelt04;
    public static SceneLoader archerBow01, archerBow02, archerBow03, archerBow04, archerBow05;
    /**
     * Each archer skeleton and clip is paired by number with an archerBow loader. They are
     * non-null only once the matching bow branch has run.
     */
    public static Skeleton archerSkeleton01, archerSkeleton02, archerSkeleton03, archerSkeleton04, archerSkeleton05;
    public static AnimationClip archerDraw01, archerDraw02, archerDraw03, archerDraw04, archerDraw05;
    public static SceneLoader archerBelt01, archerBelt02, archerBelt03, archerBelt04, archerBelt05;
    public static SceneLoader wizardStick01, wizardStick02, wizardStick03, wizardStick04, wizardStick05;
    public static SceneLoader wizardBelt;
    public static SceneLoader queenWeapon01, queenWeapon02, queenWeapon03, queenWeapon04, queenWeapon05;
    public static Skeleton queenSkeleton01, queenSkeleton02, queenSkeleton03, queenSkeleton04, queenSkeleton05;
    public static AnimationClip queenDraw01, queenDraw02, queenDraw03, queenDraw04, queenDraw05;
    /**
     * In setEquipment, grade 4 reuses queenBelt03, so the numbering skips 04.
     */
    public static SceneLoader queenBelt01, queenBelt02, queenBelt03, queenBelt05;
    /**
     * Each of these has a single loader. Their setEquipment branches choose the same model for
     * every grade and pass false for dimmed, though grade still selects the texture.
     */
    public static SceneLoader trollClub, beastMace;

    /**
     * This Matrix4 is created once and never reassigned. Each setEquipment call passes it to
     * Battle.composeTransform as the target, so the same object is reused across calls.
     */
    public Matrix4 localTransform = new Matrix4();
    /**
     * Points at one of the shared static loaders, not a private copy. Any change made through it
     * is seen by every instance showing the same part and grade.
     */
    public SceneLoader model;
    /**
     * Only the bow and queen-weapon branches assign skeleton and clip. Every other branch leaves
     * whatever an earlier setEquipment call stored.
     */
    public Skeleton skeleton;
    public AnimationClip clip;
    /**
     * Each setupMaterial or setupShaded call replaces this with a new RenderBatch. Batches
     * therefore belong to one instance and one call, while models are shared.
     */
    public RenderBatch batch;
    public Unit owner = null;
    /**
     * Holds the owner's matrix exactly as passed to setEquipment. The reference is stored, so
     * later changes the caller makes to that matrix are visible here.
     */
    public Matrix4 transform;
    /**
     * level and type keep the raw grade and part from the most recent setEquipment call, not the
     * Lookup index.
     */
    public int level;
    public int type;

    /**
     * Fills a fresh batch for the armor branches: Battle.flatShader, the colour texture on channel
     * 0, an optional second texture on channel 1, and diffuse and ambient entries 1 to 3 set to
     * 0.9 when dimmed or 1.0 otherwise. Entry 0 of each colour array is not written, so it keeps
     * whatever a new RenderBatch starts with.
     */
    public final void setupMaterial(Texture colorTexture, Texture normalTexture, boolean dimmed) {
        batch = new RenderBatch();
        batch.shader = Battle.flatShader;
        batch.putChannel(0, colorTexture);
        // A null normalTexture leaves channel 1 unbound. The armor branches pass null whenever
        // Battle.highDetail is false.
        if (normalTexture != null) batch.putChannel(1, normalTexture);

        // Example: dimmed true gives diffuse and ambient entries 1 to 3 of 0.9 each; false gives
        // 1.0 each. setupShaded applies the same rule.
        if (dimmed) {
            batch.diffuse[1] = 0.9f;
            batch.diffuse[2] = 0.9f;
            batch.diffuse[3] = 0.9f;
            batch.ambient[1] = 0.9f;
            batch.ambient[2] = 0.9f;
            batch.ambient[3] = 0.9f;
        } else {
            batch.diffuse[1] = 1.0f;
            batch.diffuse[2] = 1.0f;
            batch.diffuse[3] = 1.0f;
            batch.ambient[1] = 1.0f;
            batch.ambient[2] = 1.0f;
            batch.ambient[3] = 1.0f;
        }

        // Specular is 1 here but 0 in setupShaded. Apart from the fixed flatShader and the
        // optional channel 1, that is the only difference between what the two methods write.
        batch.specular[1] = 1f;
        batch.specular[2] = 1f;
        batch.specular[3] = 1f;
        batch.shininess = 50;
    }

    /**
     * Fills a fresh batch for weapons, belts and other non-armor parts. It uses the caller's
     * shader, a single texture on channel 0, the same dimmed rule as setupMaterial and zero
     * specular. It never binds channel 1, so these parts get no second texture even when
     * Battle.highDetail is set.
     */
    public final void setupShaded(Texture texture, boolean dimmed, ShaderProgram program) {
        batch = new RenderBatch();
        batch.shader = program;
        batch.putChannel(0, texture);

        if (dimmed) {
            batch.diffuse[1] = 0.9f;
            batch.diffuse[2] = 0.9f;
            batch.diffuse[3] = 0.9f;
            batch.ambient[1] = 0.9f;
            batch.ambient[2] = 0.9f;
            batch.ambient[3] = 0.9f;
        } else {
            batch.diffuse[1] = 1.0f;
            batch.diffuse[2] = 1.0f;
            batch.diffuse[3] = 1.0f;
            batch.ambient[1] = 1.0f;
            batch.ambient[2] = 1.0f;
            batch.ambient[3] = 1.0f;
        }

        // Specular entries 1 to 3 are zeroed, so the shininess of 50 written below is paired with
        // a zero specular colour.
        batch.specular[1] = 0f;
        batch.specular[2] = 0f;
        batch.specular[3] = 0f;
        batch.shininess = 50;
    }

    /**
     * Records part, grade and the owner's matrix, then picks the cached model, a batch and a local
     * placement for that kind and grade. dimmed reaches the setup methods, so true gives the 0.9
     * colours.
     */
    public final void setEquipment(int part, int grade, Matrix4 ownerTransform, boolean dimmed) {
        // These three assignments come before the switch. An unmatched part or grade therefore
        // still updates type, level and transform, leaving them out of step with model and batch
        // from an earlier call.
        type = part;
        level = grade;
        transform = ownerTransform;

        // The case labels are the values returned by Lookup.ordinal, not raw part numbers.
        // An index with no case leaves model, batch and localTransform as they were.
        switch (Lookup.ordinal(part)) {
            // The armor branches are the only ones that use setupMaterial and the only ones that
            // call updateBuffers(2) after loading. Grade picks the colour texture, while the
            // second texture is always fetched with grade 1.
            case 1: { // hero armor
                // Lazy load: the field is assigned before load runs. If load throws, the field
                // stays non-null and later calls skip loading.
                if (heroArmor == null) {
                    heroArmor = GameHelpers.createLoader(null);
                    // Every model load in this method passes the shared Battle.loadOptions. The
                    // clip loads in the skinned branches take only the opened resource.
                    heroArmor.load(Engine.openRaw(R.raw.hero_armor), Battle.loadOptions);
                    // Runs once per loader, inside the guard right after load. Later setEquipment
                    // calls for this part do not repeat it.
                    heroArmor.updateBuffers(2);
                }
                // With Battle.highDetail the second texture goes to channel 1; without it only
                // channel 0 is bound. Example: grade 3 binds getTexture(4, 3) either way.
                if (Battle.highDetail) setupMaterial(TextureCache.getTexture(4, grade), TextureCache.getTexture(5, 1), dimmed);
                else setupMaterial(TextureCache.getTexture(4, grade), null, dimmed);
                // localTransform is rewritten in place rather than replaced. Every armor grade
                // shares this one placement, so only the texture changes with grade.
                Battle.composeTransform(0, -12.32f, -1.53f, 0.156f, 0, 0, 1, 1, 1, localTransform);
                model = heroArmor;
                break;
            }
            // One loader per grade from 1 to 5. A grade outside that range matches no inner case,
            // so the outer break runs with model, batch and localTransform untouched. Each weapon
            // and belt branch below follows the same rule for the grades it lists.
            case 2: { // hero sword
                switch (grade) {
                    case 1: {
                        if (heroSword01 == null) {
                            heroSword01 = GameHelpers.createLoader(null);
                            heroSword01.load(Engine.openRaw(R.raw.hero_sword01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(3, grade), dimmed, Battle.lineShader);
                        // Sword placements differ by grade. Grades 2 to 4 share the first three
                        // values 0.7, 0.98, 0.19, while grades 1 and 5 use their own, and grade 5
                        // also uses 3.61 for the fourth. The last three values run 1.1, 1.2, 1.3,
                        // 1.2, 1.3 for grades 1 to 5.
                        Battle.composeTransform(0.89f, 1.0f, 0.20f, 3.59f, 1.505f, -1.13f, 1.1f, 1.1f, 1.1f, localTransform);
                        model = heroSword01;
                        break;
                    }
                    case 2: {
                        if (heroSword02 == null) {
                            heroSword02 = GameHelpers.createLoader(null);
                            heroSword02.load(Engine.openRaw(R.raw.hero_sword02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(3, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0.7f, 0.98f, 0.19f, 3.59f, 1.505f, -1.13f, 1.2f, 1.2f, 1.2f, localTransform);
                        model = heroSword02;
                        break;
                    }
                    case 3: {
                        if (heroSword03 == null) {
                            heroSword03 = GameHelpers.createLoader(null);
                            heroSword03.load(Engine.openRaw(R.raw.hero_sword03), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(3, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0.7f, 0.98f, 0.19f, 3.59f, 1.505f, -1.13f, 1.3f, 1.3f, 1.3f, localTransform);
                        model = heroSword03;
                        break;
                    }
                    case 4: {
                        if (heroSword04 == null) {
                            heroSword04 = GameHelpers.createLoader(null);
                            heroSword04.load(Engine.openRaw(R.raw.hero_sword04), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(3, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0.7f, 0.98f, 0.19f, 3.59f, 1.505f, -1.13f, 1.2f, 1.2f, 1.2f, localTransform);
                        model = heroSword04;
                        break;
                    }
                    case 5: {
                        if (heroSword05 == null) {
                            heroSword05 = GameHelpers.createLoader(null);
                            heroSword05.load(Engine.openRaw(R.raw.hero_sword05), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(3, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0.94f, 0.92f, 0.21f, 3.61f, 1.505f, -1.13f, 1.3f, 1.3f, 1.3f, localTransform);
                        model = heroSword05;
                        break;
                    }
                }
                break;
            }
            // Grades 1 and 5 share the heroBelt01 model, but the texture still uses the raw grade.
            // Grade 5 therefore draws belt01 geometry with getTexture(6, 5).
            case 3: { // hero belt
                switch (grade) {
                    case 1:
                    case 5: {
                        if (heroBelt01 == null) {
                            heroBelt01 = GameHelpers.createLoader(null);
                            heroBelt01.load(Engine.openRaw(R.raw.hero_belt01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(6, grade), dimmed, Battle.lineShader);
                        // All hero belt grades use this one placement, so only model and texture
                        // vary between them.
                        Battle.composeTransform(0, -9.5f, 0.05f, 0, 0, 0, 1, 1, 1, localTransform);
                        model = heroBelt01;
                        break;
                    }
                    case 2: {
                        if (heroBelt02 == null) {
                            heroBelt02 = GameHelpers.createLoader(null);
                            heroBelt02.load(Engine.openRaw(R.raw.hero_belt02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(6, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0, -9.5f, 0.05f, 0, 0, 0, 1, 1, 1, localTransform);
                        model = heroBelt02;
                        break;
                    }
                    case 3: {
                        if (heroBelt03 == null) {
                            heroBelt03 = GameHelpers.createLoader(null);
                            heroBelt03.load(Engine.openRaw(R.raw.hero_belt03), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(6, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0, -9.5f, 0.05f, 0, 0, 0, 1, 1, 1, localTransform);
                        model = heroBelt03;
                        break;
                    }
                    case 4: {
                        if (heroBelt04 == null) {
                            heroBelt04 = GameHelpers.createLoader(null);
                            heroBelt04.load(Engine.openRaw(R.raw.hero_belt04), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(6, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0, -9.5f, 0.05f, 0, 0, 0, 1, 1, 1, localTransform);
                        model = heroBelt04;
                        break;
                    }
                }
                break;
            }
            // Only grades 1 to 4 have cases. Grade 5 matches nothing and keeps the previous model,
            // batch and placement.
            case 7: { // spearman spear
                switch (grade) {
                    case 1: {
                        if (spearmanSpear01 == null) {
                            spearmanSpear01 = GameHelpers.createLoader(null);
                            spearmanSpear01.load(Engine.openRaw(R.raw.spearman_spear01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(15, grade), dimmed, Battle.lineShader);
                        // Grade 1 differs from grades 3 and 4 in its first three values and in its
                        // last three, which are 1.155 each.
                        Battle.composeTransform(-66.06f, -14.13f, -0.51f, 0.12f, -1.34f, -1.35f, 1.155f, 1.155f, 1.155f, localTransform);
                        model = spearmanSpear01;
                        break;
                    }
                    case 2: {
                        if (spearmanSpear02 == null) {
                            spearmanSpear02 = GameHelpers.createLoader(null);
                            spearmanSpear02.load(Engine.openRaw(R.raw.spearman_spear02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(15, grade), dimmed, Battle.lineShader);
                        // Grade 2 has a placement of its own with a positive second and third
                        // value. Grades 3 and 4 share one set of values, so changing one of them
                        // means editing both branches.
                        Battle.composeTransform(-65.6f, 2.74f, 6.83f, -0.29f, -1.36f, -1.18f, 1.3f, 1.5f, 1.3f, localTransform);
                        model = spearmanSpear02;
                        break;
                    }
                    case 3: {
                        if (spearmanSpear03 == null) {
                            spearmanSpear03 = GameHelpers.createLoader(null);
                            spearmanSpear03.load(Engine.openRaw(R.raw.spearman_spear03), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(15, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-65.88f, -14.36f, -0.72f, 0.12f, -1.34f, -1.35f, 1.3f, 1.5f, 1.3f, localTransform);
                        model = spearmanSpear03;
                        break;
                    }
                    case 4: {
                        if (spearmanSpear04 == null) {
                            spearmanSpear04 = GameHelpers.createLoader(null);
                            spearmanSpear04.load(Engine.openRaw(R.raw.spearman_spear04), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(15, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-65.88f, -14.36f, -0.72f, 0.12f, -1.34f, -1.35f, 1.3f, 1.5f, 1.3f, localTransform);
                        model = spearmanSpear04;
                        break;
                    }
                }
                break;
            }
            // The case labels appear out of numeric order here and below. Java matches a switch by
            // value, so the order of the cases has no effect.
            case 6: { // spearman armor
                if (spearmanArmor == null) {
                    spearmanArmor = GameHelpers.createLoader(null);
                    spearmanArmor.load(Engine.openRaw(R.raw.spearman_armor), Battle.loadOptions);
                    spearmanArmor.updateBuffers(2);
                }
                // Same rule as the hero armor: grade picks the colour texture from getTexture(13,
                // grade), and the second texture is fetched with grade 1 only when
                // Battle.highDetail is set.
                if (Battle.highDetail) setupMaterial(TextureCache.getTexture(13, grade), TextureCache.getTexture(14, 1), dimmed);
                else setupMaterial(TextureCache.getTexture(13, grade), null, dimmed);
                Battle.composeTransform(0, -136.80f, -18.90f, 0.183f, 0, 0, 1, 1, 1, localTransform);
                model = spearmanArmor;
                break;
            }
            // Grade 1 has its own model. Grades 2, 3 and 4 share spearmanBelt02, each with its own
            // texture, and grade 5 matches nothing. All listed grades use the same placement.
            case 8: { // spearman belt
                switch (grade) {
                    case 1: {
                        if (spearmanBelt01 == null) {
                            spearmanBelt01 = GameHelpers.createLoader(null);
                            spearmanBelt01.load(Engine.openRaw(R.raw.spearman_belt01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(16, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0, -105.79f, 0.36f, 0, 0, 0, 1, 1, 1, localTransform);
                        model = spearmanBelt01;
                        break;
                    }
                    // Falling through from case 2 and case 3 sends all three grades to this one
                    // block, which loads spearmanBelt02 at most once.
                    case 2:
                    case 3:
                    case 4: {
                        if (spearmanBelt02 == null) {
                            spearmanBelt02 = GameHelpers.createLoader(null);
                            spearmanBelt02.load(Engine.openRaw(R.raw.spearman_belt02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(16, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(0, -105.79f, 0.36f, 0, 0, 0, 1, 1, 1, localTransform);
                        model = spearmanBelt02;
                        break;
                    }
                }
                break;
            }
            // All five axe grades pass identical placement values, so they differ only in model
            // and texture.
            case 11: { // axeman axe
                switch (grade) {
                    case 1: {
                        if (axemanAxe01 == null) {
                            axemanAxe01 = GameHelpers.createLoader(null);
                            axemanAxe01.load(Engine.openRaw(R.raw.axeman_axe01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(23, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.123f, 0.947f, 0.55f, 0.151f, -0.037f, -1.115f, 1, 1, 1, localTransform);
                        model = axemanAxe01;
                        break;
                    }
                    case 2: {
                        if (axemanAxe02 == null) {
                            axemanAxe02 = GameHelpers.createLoader(null);
                            axemanAxe02.load(Engine.openRaw(R.raw.axeman_axe02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(23, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.123f, 0.947f, 0.55f, 0.151f, -0.037f, -1.115f, 1, 1, 1, localTransform);
                        model = axemanAxe02;
                        break;
                    }
                    case 3: {
                        if (axemanAxe03 == null) {
                            axemanAxe03 = GameHelpers.createLoader(null);
                            axemanAxe03.load(Engine.openRaw(R.raw.axeman_axe03), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(23, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.123f, 0.947f, 0.55f, 0.151f, -0.037f, -1.115f, 1, 1, 1, localTransform);
                        model = axemanAxe03;
                        break;
                    }
                    case 4: {
                        if (axemanAxe04 == null) {
                            axemanAxe04 = GameHelpers.createLoader(null);
                            axemanAxe04.load(Engine.openRaw(R.raw.axeman_axe04), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(23, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.123f, 0.947f, 0.55f, 0.151f, -0.037f, -1.115f, 1, 1, 1, localTransform);
                        model = axemanAxe04;
                        break;
                    }
                    case 5: {
                        if (axemanAxe05 == null) {
                            axemanAxe05 = GameHelpers.createLoader(null);
                            axemanAxe05.load(Engine.openRaw(R.raw.axeman_axe05), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(23, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.123f, 0.947f, 0.55f, 0.151f, -0.037f, -1.115f, 1, 1, 1, localTransform);
                        model = axemanAxe05;
                        break;
                    }
                }
                break;
            }
            // Like the other armors, this loads once, calls updateBuffers(2), and picks
            // setupMaterial with or without the second texture.
            case 12: { // axeman armor
                if (axemanArmor == null) {
                    axemanArmor = GameHelpers.createLoader(null);
                    axemanArmor.load(Engine.openRaw(R.raw.axeman_armor), Battle.loadOptions);
                    axemanArmor.updateBuffers(2);
                }
                if (Battle.highDetail) setupMaterial(TextureCache.getTexture(25, grade), TextureCache.getTexture(26, 1), dimmed);
                else setupMaterial(TextureCache.getTexture(25, grade), null, dimmed);
                Battle.composeTransform(0, -16.3f, -1.48f, 0.121f, 0, 0, 1, 1, 1, localTransform);
                model = axemanArmor;
                break;
            }
            // Four belt grades share one placement. Grade 5 has no case and leaves the previous
            // state in place.
            case 13: { // axeman belt
                switch (grade) {
                    case 1: {
                        if (axemanBelt01 == null) {
                            axemanBelt01 = GameHelpers.createLoader(null);
                            axemanBelt01.load(Engine.openRaw(R.raw.axeman_belt01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(24, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.007f, -11.39f, -0.11f, 0f, 0f, -0.001f, 1, 1, 1, localTransform);
                        model = axemanBelt01;
                        break;
                    }
                    case 2: {
                        if (axemanBelt02 == null) {
                            axemanBelt02 = GameHelpers.createLoader(null);
                            axemanBelt02.load(Engine.openRaw(R.raw.axeman_belt02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(24, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.007f, -11.39f, -0.11f, 0f, 0f, -0.001f, 1, 1, 1, localTransform);
                        model = axemanBelt02;
                        break;
                    }
                    case 3: {
                        if (axemanBelt03 == null) {
                            axemanBelt03 = GameHelpers.createLoader(null);
                            axemanBelt03.load(Engine.openRaw(R.raw.axeman_belt03), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(24, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.007f, -11.39f, -0.11f, 0f, 0f, -0.001f, 1, 1, 1, localTransform);
                        model = axemanBelt03;
                        break;
                    }
                    case 4: {
                        if (axemanBelt04 == null) {
                            axemanBelt04 = GameHelpers.createLoader(null);
                            axemanBelt04.load(Engine.openRaw(R.raw.axeman_belt04), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(24, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.007f, -11.39f, -0.11f, 0f, 0f, -0.001f, 1, 1, 1, localTransform);
                        model = axemanBelt04;
                        break;
                    }
                }
                break;
            }
            // Like every other branch, these bow branches overwrite batch and localTransform. They
            // are also the only branches, with the queen weapons, that replace skeleton and clip.
            case 9: { // archer bow, skinned with a draw animation
                switch (grade) {
                    case 1: {
                        // The guard tests only the model field, so the skeleton and clip are
                        // created exactly when the model is. The skeleton must exist first because
                        // GameHelpers.createLoader receives it. The clip is loaded and attached only
                        // after the model has loaded.
                        if (archerBow01 == null) {
                            archerSkeleton01 = new Skeleton();
                            archerBow01 = GameHelpers.createLoader(archerSkeleton01);
                            archerBow01.load(Engine.openRaw(R.raw.archer_bow01), Battle.loadOptions);
                            archerDraw01 = new AnimationClip();
                            archerDraw01.load(Engine.openRaw(R.raw.archer_draw_bow));
                            archerSkeleton01.attachSource(archerDraw01);
                        }
                        // Skinned weapons use Battle.glowShader instead of Battle.lineShader.
                        setupShaded(TextureCache.getTexture(19, grade), dimmed, Battle.glowShader);
                        // Bow grades 1, 3 and 5 share this placement, and grades 2 and 4 share
                        // another. A change to one placement must be repeated in each branch that
                        // uses it.
                        Battle.composeTransform(62.12f, 6.40f, 102.150f, -2.00f, 0.76f, 0.11f, 1, 1, 1, localTransform);
                        model = archerBow01;
                        // skeleton and clip are assigned together with model so that all three
                        // refer to the same grade's assets. If only model were updated, the
                        // previous grade's skeleton and clip would remain.
                        skeleton = archerSkeleton01;
                        clip = archerDraw01;
                        break;
                    }
                    case 2: {
                        if (archerBow02 == null) {
                            archerSkeleton02 = new Skeleton();
                            archerBow02 = GameHelpers.createLoader(archerSkeleton02);
                            archerBow02.load(Engine.openRaw(R.raw.archer_bow02), Battle.loadOptions);
                            archerDraw02 = new AnimationClip();
                            // Grades 2 to 5 each load a clip resource with a numeric suffix; grade
                            // 1 reads archer_draw_bow.
                            archerDraw02.load(Engine.openRaw(R.raw.archer_draw_bow02));
                            archerSkeleton02.attachSource(archerDraw02);
                        }
                        setupShaded(TextureCache.getTexture(19, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(-2.65f, -74.93f, 161.39f, -1.53f, 0f, 1.571f, 1, 1, 1, localTransform);
                        model = archerBow02;
                        skeleton = archerSkeleton02;
                        clip = archerDraw02;
                        break;
                    }
                    case 3: {
                        if (archerBow03 == null) {
                            archerSkeleton03 = new Skeleton();
                            archerBow03 = GameHelpers.createLoader(archerSkeleton03);
                            archerBow03.load(Engine.openRaw(R.raw.archer_bow03), Battle.loadOptions);
                            archerDraw03 = new AnimationClip();
                            archerDraw03.load(Engine.openRaw(R.raw.archer_draw_bow03));
                            archerSkeleton03.attachSource(archerDraw03);
                        }
                        setupShaded(TextureCache.getTexture(19, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(62.12f, 6.40f, 102.150f, -2.00f, 0.76f, 0.11f, 1, 1, 1, localTransform);
                        model = archerBow03;
                        skeleton = archerSkeleton03;
                        clip = archerDraw03;
                        break;
                    }
                    case 4: {
                        if (archerBow04 == null) {
                            archerSkeleton04 = new Skeleton();
                            archerBow04 = GameHelpers.createLoader(archerSkeleton04);
                            archerBow04.load(Engine.openRaw(R.raw.archer_bow04), Battle.loadOptions);
                            archerDraw04 = new AnimationClip();
                            archerDraw04.load(Engine.openRaw(R.raw.archer_draw_bow04));
                            archerSkeleton04.attachSource(archerDraw04);
                        }
                        setupShaded(TextureCache.getTexture(19, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(-2.65f, -74.93f, 161.39f, -1.53f, 0f, 1.571f, 1, 1, 1, localTransform);
                        model = archerBow04;
                        skeleton = archerSkeleton04;
                        clip = archerDraw04;
                        break;
                    }
                    case 5: {
                        if (archerBow05 == null) {
                            archerSkeleton05 = new Skeleton();
                            archerBow05 = GameHelpers.createLoader(archerSkeleton05);
                            archerBow05.load(Engine.openRaw(R.raw.archer_bow05), Battle.loadOptions);
                            archerDraw05 = new AnimationClip();
                            archerDraw05.load(Engine.openRaw(R.raw.archer_draw_bow05));
                            archerSkeleton05.attachSource(archerDraw05);
                        }
                        setupShaded(TextureCache.getTexture(19, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(62.12f, 6.40f, 102.150f, -2.00f, 0.76f, 0.11f, 1, 1, 1, localTransform);
                        model = archerBow05;
                        skeleton = archerSkeleton05;
                        clip = archerDraw05;
                        break;
                    }
                }
                break;
            }
            case 10:
            // The texture slot 20 and the five archerBelt loaders are shared by both outer case
            // labels. Only the placement chosen below depends on which part was passed.
            case 15: { // archer belt, placed differently for part 11
                switch (grade) {
                    case 1: {
                        if (archerBelt01 == null) {
                            archerBelt01 = GameHelpers.createLoader(null);
                            archerBelt01.load(Engine.openRaw(R.raw.archer_belt01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(20, grade), dimmed, Battle.lineShader);

                        // This tests the raw part argument, not the Lookup index the outer
                        // switch used. Both case labels reach this branch, and only part 11 gets
                        // the first placement.
                        if (part == 11) {
                            Battle.composeTransform(0, -124.74f, -16.02f, 0.146f, 0, 0, 1, 1, 1, localTransform);
                        } else {
                            // Example: a raw part of 11 gets the branch above, whose last three
                            // values are 1. Any other part reaching this case gets -110.19,
                            // -20.21, 0.218 and 0.9 for the last three values.
                            Battle.composeTransform(0, -110.19f, -20.21f, 0.218f, 0, 0, 0.9f, 0.9f, 0.9f, localTransform);
                        }
                        model = archerBelt01;

                        break;
                    }
                    case 2: {
                        if (archerBelt02 == null) {
                            archerBelt02 = GameHelpers.createLoader(null);
                            archerBelt02.load(Engine.openRaw(R.raw.archer_belt02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(20, grade), dimmed, Battle.lineShader);
                        if (part == 11) {
                            Battle.composeTransform(0, -124.74f, -16.02f, 0.146f, 0, 0, 1, 1, 1, localTransform);
                        } else {
                            Battle.composeTransform(0, -110.19f, -20.21f, 0.218f, 0, 0, 0.9f, 0.9f, 0.9f, localTransform);
                        }
                        model = archerBelt02;
                        break;
                    }
                    case 3: {
                        if (archerBelt03 == null) {
                            archerBelt03 = GameHelpers.createLoader(null);
                            archerBelt03.load(Engine.openRaw(R.raw.archer_belt03), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(20, grade), dimmed, Battle.lineShader);
                        if (part == 11) {
                            Battle.composeTransform(0, -124.74f, -16.02f, 0.146f, 0, 0, 1, 1, 1, localTransform);
                        } else {
                            Battle.composeTransform(0, -110.19f, -20.21f, 0.218f, 0, 0, 0.9f, 0.9f, 0.9f, localTransform);
                        }
                        model = archerBelt03;
                        break;
                    }
                    case 4: {
                        if (archerBelt04 == null) {
                            archerBelt04 = GameHelpers.createLoader(null);
                            archerBelt04.load(Engine.openRaw(R.raw.archer_belt04), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(20, grade), dimmed, Battle.lineShader);
                        if (part == 11) {
                            Battle.composeTransform(0, -124.74f, -16.02f, 0.146f, 0, 0, 1, 1, 1, localTransform);
                        } else {
                            Battle.composeTransform(0, -110.19f, -20.21f, 0.218f, 0, 0, 0.9f, 0.9f, 0.9f, localTransform);
                        }
                        model = archerBelt04;
                        break;
                    }
                    case 5: {
                        if (archerBelt05 == null) {
                            archerBelt05 = GameHelpers.createLoader(null);
                            archerBelt05.load(Engine.openRaw(R.raw.archer_belt05), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(20, grade), dimmed, Battle.lineShader);
                        if (part == 11) {
                            Battle.composeTransform(0, -124.74f, -16.02f, 0.146f, 0, 0, 1, 1, 1, localTransform);
                        } else {
                            Battle.composeTransform(0, -110.19f, -20.21f, 0.218f, 0, 0, 0.9f, 0.9f, 0.9f, localTransform);
                        }
                        model = archerBelt05;
                        break;
                    }
                }
                break;
            }
            // One model for all grades, while grade still selects the texture. Passing false means
            // this part never gets the 0.9 colours, whatever dimmed says.
            case 16: { // beast mace
                if (beastMace == null) {
                    beastMace = GameHelpers.createLoader(null);
                    beastMace.load(Engine.openRaw(R.raw.beast_mace), Battle.loadOptions);
                }
                // The dimmed argument is not used here; false is passed directly.
                setupShaded(TextureCache.getTexture(38, grade), false, Battle.lineShader);
                Battle.composeTransform(3.66f, -97.69f, 156.69f, -1.5f, 0.0f, 1.57f, 1.0f, 1.0f, 1.0f, localTransform);
                model = beastMace;
                break;
            }
            // Wizard stick grades 1, 2 and 5 share one placement; -1.470 and -1.47 are the same
            // float. Grades 3 and 4 raise the third value to 0.25, and grade 3 also uses -0.02 for
            // the second.
            case 17: { // wizard stick
                switch (grade) {
                    case 1: {
                        if (wizardStick01 == null) {
                            wizardStick01 = GameHelpers.createLoader(null);
                            wizardStick01.load(Engine.openRaw(R.raw.wizard_stick01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(31, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-10.5f, -0.03f, 0.04f, 0.003f, -0.081f, -1.470f, 1, 1, 1, localTransform);
                        model = wizardStick01;
                        break;
                    }
                    case 2: {
                        if (wizardStick02 == null) {
                            wizardStick02 = GameHelpers.createLoader(null);
                            wizardStick02.load(Engine.openRaw(R.raw.wizard_stick02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(31, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-10.5f, -0.03f, 0.04f, 0.003f, -0.081f, -1.470f, 1, 1, 1, localTransform);
                        model = wizardStick02;
                        break;
                    }
                    case 3: {
                        if (wizardStick03 == null) {
                            wizardStick03 = GameHelpers.createLoader(null);
                            wizardStick03.load(Engine.openRaw(R.raw.wizard_stick03), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(31, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-10.5f, -0.02f, 0.25f, 0.003f, -0.081f, -1.470f, 1, 1, 1, localTransform);
                        model = wizardStick03;
                        break;
                    }
                    case 4: {
                        if (wizardStick04 == null) {
                            wizardStick04 = GameHelpers.createLoader(null);
                            wizardStick04.load(Engine.openRaw(R.raw.wizard_stick04), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(31, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-10.5f, -0.03f, 0.25f, 0.003f, -0.081f, -1.470f, 1, 1, 1, localTransform);
                        model = wizardStick04;
                        break;
                    }
                    case 5: {
                        if (wizardStick05 == null) {
                            wizardStick05 = GameHelpers.createLoader(null);
                            wizardStick05.load(Engine.openRaw(R.raw.wizard_stick05), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(31, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-10.5f, -0.03f, 0.04f, 0.003f, -0.081f, -1.47f, 1.0f, 1.0f, 1.0f, localTransform);
                        model = wizardStick05;
                        break;
                    }
                }
                break;
            }
            // A single belt model serves all grades. Like the troll club and beast mace, it
            // ignores dimmed by passing false.
            case 18: { // wizard belt
                if (wizardBelt == null) {
                    wizardBelt = GameHelpers.createLoader(null);
                    wizardBelt.load(Engine.openRaw(R.raw.wizard_belt), Battle.loadOptions);
                }
                // Grade still reaches the texture lookup, so the single belt model can show
                // different textures per grade.
                setupShaded(TextureCache.getTexture(32, grade), false, Battle.lineShader);
                Battle.composeTransform(0, -9.676f, 0.343f, 0, 0, 0, 1, 1, 1, localTransform);
                model = wizardBelt;
                break;
            }
            // Follows the same skeleton, loader, clip and attachSource order as the bows. All five
            // grades share one placement.
            case 4: { // queen weapon, skinned with a draw animation
                switch (grade) {
                    case 1: {
                        if (queenWeapon01 == null) {
                            queenSkeleton01 = new Skeleton();
                            queenWeapon01 = GameHelpers.createLoader(queenSkeleton01);
                            queenWeapon01.load(Engine.openRaw(R.raw.queen_weapon01), Battle.loadOptions);
                            queenDraw01 = new AnimationClip();
                            queenDraw01.load(Engine.openRaw(R.raw.queen_draw_weapon01));
                            queenSkeleton01.attachSource(queenDraw01);
                        }
                        setupShaded(TextureCache.getTexture(9, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(-7.42f, -50.16f, 109.26f, -1.47f, 0, -1.57f, 1, 1, 1, localTransform);
                        model = queenWeapon01;
                        skeleton = queenSkeleton01;
                        clip = queenDraw01;
                        break;
                    }
                    case 2: {
                        if (queenWeapon02 == null) {
                            queenSkeleton02 = new Skeleton();
                            queenWeapon02 = GameHelpers.createLoader(queenSkeleton02);
                            queenWeapon02.load(Engine.openRaw(R.raw.queen_weapon02), Battle.loadOptions);
                            queenDraw02 = new AnimationClip();
                            queenDraw02.load(Engine.openRaw(R.raw.queen_draw_weapon02));
                            queenSkeleton02.attachSource(queenDraw02);
                        }
                        setupShaded(TextureCache.getTexture(9, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(-7.42f, -50.16f, 109.26f, -1.47f, 0, -1.57f, 1, 1, 1, localTransform);
                        model = queenWeapon02;
                        skeleton = queenSkeleton02;
                        clip = queenDraw02;
                        break;
                    }
                    case 3: {
                        if (queenWeapon03 == null) {
                            queenSkeleton03 = new Skeleton();
                            queenWeapon03 = GameHelpers.createLoader(queenSkeleton03);
                            queenWeapon03.load(Engine.openRaw(R.raw.queen_weapon03), Battle.loadOptions);
                            queenDraw03 = new AnimationClip();
                            queenDraw03.load(Engine.openRaw(R.raw.queen_draw_weapon03));
                            queenSkeleton03.attachSource(queenDraw03);
                        }
                        setupShaded(TextureCache.getTexture(9, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(-7.42f, -50.16f, 109.26f, -1.47f, 0, -1.57f, 1, 1, 1, localTransform);
                        model = queenWeapon03;
                        skeleton = queenSkeleton03;
                        clip = queenDraw03;
                        break;
                    }
                    case 4: {
                        if (queenWeapon04 == null) {
                            queenSkeleton04 = new Skeleton();
                            queenWeapon04 = GameHelpers.createLoader(queenSkeleton04);
                            queenWeapon04.load(Engine.openRaw(R.raw.queen_weapon04), Battle.loadOptions);
                            queenDraw04 = new AnimationClip();
                            queenDraw04.load(Engine.openRaw(R.raw.queen_draw_weapon04));
                            queenSkeleton04.attachSource(queenDraw04);
                        }
                        setupShaded(TextureCache.getTexture(9, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(-7.42f, -50.16f, 109.26f, -1.47f, 0, -1.57f, 1, 1, 1, localTransform);
                        model = queenWeapon04;
                        skeleton = queenSkeleton04;
                        clip = queenDraw04;
                        break;
                    }
                    case 5: {
                        if (queenWeapon05 == null) {
                            queenSkeleton05 = new Skeleton();
                            queenWeapon05 = GameHelpers.createLoader(queenSkeleton05);
                            queenWeapon05.load(Engine.openRaw(R.raw.queen_weapon05), Battle.loadOptions);
                            queenDraw05 = new AnimationClip();
                            queenDraw05.load(Engine.openRaw(R.raw.queen_draw_weapon05));
                            queenSkeleton05.attachSource(queenDraw05);
                        }
                        setupShaded(TextureCache.getTexture(9, grade), dimmed, Battle.glowShader);
                        Battle.composeTransform(-7.42f, -50.16f, 109.26f, -1.47f, 0, -1.57f, 1, 1, 1, localTransform);
                        model = queenWeapon05;
                        skeleton = queenSkeleton05;
                        clip = queenDraw05;
                        break;
                    }
                }
                break;
            }
            // Grades 3 and 4 fall through to one block sharing queenBelt03. All four blocks use
            // the same placement, so only model and texture vary.
            case 5: { // queen belt
                switch (grade) {
                    case 1: {
                        if (queenBelt01 == null) {
                            queenBelt01 = GameHelpers.createLoader(null);
                            queenBelt01.load(Engine.openRaw(R.raw.queen_belt01), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(10, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.003f, -82.145f, -7.11f, 0.097f, 0, 0, 1, 1, 1, localTransform);
                        model = queenBelt01;
                        break;
                    }
                    case 2: {
                        if (queenBelt02 == null) {
                            queenBelt02 = GameHelpers.createLoader(null);
                            queenBelt02.load(Engine.openRaw(R.raw.queen_belt02), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(10, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.003f, -82.145f, -7.11f, 0.097f, 0, 0, 1, 1, 1, localTransform);
                        model = queenBelt02;
                        break;
                    }
                    case 3:
                    case 4: {
                        if (queenBelt03 == null) {
                            queenBelt03 = GameHelpers.createLoader(null);
                            queenBelt03.load(Engine.openRaw(R.raw.queen_belt03), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(10, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.003f, -82.145f, -7.11f, 0.097f, 0, 0, 1, 1, 1, localTransform);
                        model = queenBelt03;
                        break;
                    }
                    case 5: {
                        if (queenBelt05 == null) {
                            queenBelt05 = GameHelpers.createLoader(null);
                            queenBelt05.load(Engine.openRaw(R.raw.queen_belt05), Battle.loadOptions);
                        }
                        setupShaded(TextureCache.getTexture(10, grade), dimmed, Battle.lineShader);
                        Battle.composeTransform(-0.003f, -82.145f, -7.11f, 0.097f, 0, 0, 1, 1, 1, localTransform);
                        model = queenBelt05;
                        break;
                    }
                }
                break;
            }
            // A single model for all grades, with dimmed ignored. Its placement uses 2.43 for the
            // last three values, where most other branches use 1.
            case 14: { // troll club
                if (trollClub == null) {
                    trollClub = GameHelpers.createLoader(null);
                    trollClub.load(Engine.openRaw(R.raw.troll_club), Battle.loadOptions);
                }
                setupShaded(TextureCache.getTexture(35, grade), false, Battle.lineShader);
                // localTransform is written here as in every other branch. A caller that needs the
                // previous placement must read it before calling setEquipment again.
                Battle.composeTransform(-14.67f, 14.85f, 6.43f, -0.095f, 0, -1.57f, 2.43f, 2.43f, 2.43f, localTransform);
                model = trollClub;
                break;
            }
        }
    }

    // Part types start at 1; 0 is rejected with a NullPointerException.
    public static void setLevelBonus(int type, int grade, float[] modifiers) {
        // The three slots are cleared before the type check. A rejected type 0 therefore still
        // leaves them at zero, and a null array throws on this line instead. modifiers needs at
        // least three entries. Any type or grade that no case matches returns all zeros.
        modifiers[0] = 0;
        modifiers[1] = 0;
        modifiers[2] = 0;
        if (type == 0) {
            throw null;
        }

        // The switch is on type - 1, so case 1 is type 2 and type 1 matches nothing. Each case
        // writes just one slot, so at most one of the three is non-zero on return.
        switch (type - 1) {
            // Type 2 writes slot 1 with 30, 60, 100, 160, 240 for grades 1 to 5. Example:
            // setLevelBonus(2, 4, m) leaves m as {0, 160, 0}.
            case 1: {
                switch (grade) {
                    case 1: {
                        modifiers[1] = 30;
                        break;
                    }
                    case 2: {
                        modifiers[1] = 60;
                        break;
                    }
                    case 3: {
                        modifiers[1] = 100;
                        break;
                    }
                    case 4: {
                        modifiers[1] = 160;
                        break;
                    }
                    case 5: {
                        modifiers[1] = 240;
                        break;
                    }
                }
                break;
            }
            // Types 3, 5, 8 and 10 share this slot 0 table. Example: type 8 at grade 3 gives m[0]
            // = 110, with slots 1 and 2 left at 0.
            case 2:
            case 4:
            case 7:
            case 9: {
                switch (grade) {
                    case 1: {
                        modifiers[0] = 10;
                        break;
                    }
                    case 2: {
                        modifiers[0] = 50;
                        break;
                    }
                    case 3: {
                        modifiers[0] = 110;
                        break;
                    }
                    case 4: {
                        modifiers[0] = 220;
                        break;
                    }
                    case 5: {
                        modifiers[0] = 340;
                        break;
                    }
                }

                break;
            }
            // Types 4, 6, 9, 11, 14, 16 and 19 share slot 2, which grows by 6 per grade from 6 at
            // grade 1 to 30 at grade 5. A grade of 0 or 6 leaves it at 0.
            case 3:
            case 5:
            case 8:
            case 10:
            case 13:
            case 15:
            case 18: {
                switch (grade) {
                    case 1: {
                        modifiers[2] = 6;
                        break;
                    }
                    case 2: {
                        modifiers[2] = 12;
                        break;
                    }
                    case 3: {
                        modifiers[2] = 18;
                        break;
                    }
                    case 4: {
                        modifiers[2] = 24;
                        break;
                    }
                    case 5: {
                        modifiers[2] = 30;
                        break;
                    }
                }
                break;
            }
            // Type 7 writes slot 1 like type 2 for grades 1 and 2, then rises faster: 110, 200,
            // 300 for grades 3 to 5.
            case 6: {
                switch (grade) {
                    case 1: {
                        modifiers[1] = 30;
                        break;
                    }
                    case 2: {
                        modifiers[1] = 60;
                        break;
                    }
                    case 3: {
                        modifiers[1] = 110;
                        break;
                    }
                    case 4: {
                        modifiers[1] = 200;
                        break;
                    }
                    case 5: {
                        modifiers[1] = 300;
                        break;
                    }
                }
                break;
            }
            // Type 12 writes slot 0 with 20, 80, 160, 300, 450. Every grade is above the shared
            // slot 0 table used by types 3, 5, 8 and 10.
            case 11: {
                switch (grade) {
                    case 1: {
                        modifiers[0] = 20;
                        break;
                    }
                    case 2: {
                        modifiers[0] = 80;
                        break;
                    }
                    case 3: {
                        modifiers[0] = 160;
                        break;
                    }
                    case 4: {
                        modifiers[0] = 300;
                        break;
                    }
                    case 5: {
                        modifiers[0] = 450;
                        break;
                    }
                }
                break;
            }
            // Type 13 writes slot 1 with 50, 100, 160, 290, 400. Example: grade 4 gives m = {0,
            // 290, 0}.
            case 12: {
                switch (grade) {
                    case 1: {
                        modifiers[1] = 50;
                        break;
                    }
                    case 2: {
                        modifiers[1] = 100;
                        break;
                    }
                    case 3: {
                        modifiers[1] = 160;
                        break;
                    }
                    case 4: {
                        modifiers[1] = 290;
                        break;
                    }
                    case 5: {
                        modifiers[1] = 400;
                        break;
                    }
                }

                break;
            }
            // Type 15 ignores grade: slot 0 becomes 50 for any grade, including values outside 1
            // to 5.
            case 14: {
                modifiers[0] = 50;
                break;
            }
            // Type 17 also ignores grade and sets slot 0 to 120 for any grade.
            case 16: {
                modifiers[0] = 120;
                break;
            }
            // Type 18 has the largest slot 0 values here: 50, 160, 260, 400, 560 for grades 1 to
            // 5.
            case 17: {
                switch (grade) {
                    case 1: {
                        modifiers[0] = 50;
                        break;
                    }
                    case 2: {
                        modifiers[0] = 160;
                        break;
                    }
                    case 3: {
                        modifiers[0] = 260;
                        break;
                    }
                    case 4: {
                        modifiers[0] = 400;
                        break;
                    }
                    case 5: {
                        modifiers[0] = 560;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps part 2 to 2, part 4 to 7 and part 6 to 13. Any other non-zero part, negatives included,
     * returns 1. Part 0 throws a NullPointerException through throw null, as the other static
     * lookups do.
     */
    public static int getOffhandItem(int part) {
        if (part == 0) {
            throw null;
        }
        switch (part - 1) {
            case 1:
                return 2;
            case 3:
                return 7;
            case 5:
                return 13;
        }

        return 1;
    }

    /**
     * Parts 2 to 4 map to 1 to 3, and parts 5 and 6 map to 17 and 18. Parts 7 to 19 map to part -
     * 3; for example, part 10 gives 7. Part 1, negatives and anything above 19 fall through to 0.
     */
    public static int getItemIndex(int part) {
        if (part == 0) {
            throw null;
        }
        switch (part - 1) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 17;
            case 5:
                return 18;
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
                return 6;
            case 9:
                return 7;
            case 10:
                return 8;
            case 11:
                return 9;
            case 12:
                return 10;
            case 13:
                return 11;
            case 14:
                return 12;
            case 15:
                return 13;
            case 16:
                return 14;
            case 17:
                return 15;
            case 18:
                return 16;
        }
        return 0;
    }

    /**
     * Parts 2 to 8 map in order to 4, 6, 9, 11, 14, 16, 19. Every other non-zero part returns 1.
     * Example: part 5 takes case 4 and returns 11.
     */
    public static int getAccessoryItem(int part) {
        if (part == 0) {
            throw null;
        }
        switch (part - 1) {
            case 1:
                return 4;
            case 2:
                return 6;
            case 3:
                return 9;
            case 4:
                return 11;
            case 5:
                return 14;
            case 6:
                return 16;
            case 7:
                return 19;
        }

        return 1;
    }

    /**
     * Parts 2 to 6 map to 3, 5, 8, 10, 12; part 8 maps to 18; parts 9 and 10 to 15; parts 11 and
     * 12 to 17. Part 7 has no case and returns 1, like any other unmatched part.
     */
    public static int getMainItem(int part) {
        if (part == 0) {
            throw null;
        }
        switch (part - 1) {
            case 1:
                return 3;
            case 2:
                return 5;
            case 3:
                return 8;
            case 4:
                return 10;
            case 5:
                return 12;
            case 7:
                return 18;
            case 8:
            case 9:
                return 15;
            case 10:
            case 11:
                return 17;
        }

        return 1;
    }

    /**
     * Returns a price for a part group and a level from 1 to 5. An unmatched level breaks out of
     * its group and returns 0, and so does part 1, 15, 17 or any part above 19. Example:
     * getPrice(4, 3) takes case 3 and returns 3000.
     */
    public static int getPrice(int part, int level) {
        if (part == 0) {
            throw null;
        }
        switch (part - 1) {
            // Parts 2, 3 and 5 cost 400, 1000, 2000, 4000, 8000, doubling at each level after
            // level 2.
            case 1:
            case 2:
            case 4: {
                switch (level) {
                    case 1: {
                        return 400;
                    }
                    case 2: {
                        return 1000;
                    }
                    case 3: {
                        return 2000;
                    }
                    case 4: {
                        return 4000;
                    }
                    case 5: {
                        return 8000;
                    }
                }
                break;
            }
            // Parts 4 and 6 cost 1.5 times the group above at every level. For example, level 2 is
            // 1500 against 1000.
            case 3:
            case 5: {
                switch (level) {
                    case 1: {
                        return 600;
                    }
                    case 2: {
                        return 1500;
                    }
                    case 3: {
                        return 3000;
                    }
                    case 4: {
                        return 6000;
                    }
                    case 5: {
                        return 12000;
                    }
                }
                break;
            }
            // Parts 7, 8 and 10 start lowest, at 30, and reach 2000 at level 5.
            case 6:
            case 7:
            case 9: {
                switch (level) {
                    case 1: {
                        return 30;
                    }
                    case 2: {
                        return 100;
                    }
                    case 3: {
                        return 300;
                    }
                    case 4: {
                        return 800;
                    }
                    case 5: {
                        return 2000;
                    }
                }
                break;
            }
            // Parts 9 and 11 cost 60, 200, 600, 1500, 4000. Every level is at least double the
            // group above.
            case 8:
            case 10: {
                switch (level) {
                    case 1: {
                        return 60;
                    }
                    case 2: {
                        return 200;
                    }
                    case 3: {
                        return 600;
                    }
                    case 4: {
                        return 1500;
                    }
                    case 5: {
                        return 4000;
                    }
                }
                break;
            }
            // Parts 12 and 13 cost 50, 150, 500, 1200, 3000.
            case 11:
            case 12: {
                switch (level) {
                    case 1: {
                        return 50;
                    }
                    case 2: {
                        return 150;
                    }
                    case 3: {
                        return 500;
                    }
                    case 4: {
                        return 1200;
                    }
                    case 5: {
                        return 3000;
                    }
                }
                break;
            }
            // Parts 14 and 16 cost 100, 300, 1000, 2500, 6000. Part 18, below, matches this table
            // except at level 5.
            case 13:
            case 15: {
                switch (level) {
                    case 1: {
                        return 100;
                    }
                    case 2: {
                        return 300;
                    }
                    case 3: {
                        return 1000;
                    }
                    case 4: {
                        return 2500;
                    }
                    case 5: {
                        return 6000;
                    }
                }
                break;
            }
            // Part 18 has the same prices as parts 14 and 16 for levels 1 to 4, but 5000 rather
            // than 6000 at level 5.
            case 17: {
                switch (level) {
                    case 1: {
                        return 100;
                    }
                    case 2: {
                        return 300;
                    }
                    case 3: {
                        return 1000;
                    }
                    case 4: {
                        return 2500;
                    }
                    case 5: {
                        return 5000;
                    }
                }
                break;
            }
            // Part 19 costs 150, 400, 1200, 3000, 6000. Its level 5 price equals that of parts 14
            // and 16.
            case 18: {
                switch (level) {
                    case 1: {
                        return 150;
                    }
                    case 2: {
                        return 400;
                    }
                    case 3: {
                        return 1200;
                    }
                    case 4: {
                        return 3000;
                    }
                    case 5: {
                        return 6000;
                    }
                }
                break;
            }
        }

        // Reached by unmatched parts, and by matched parts whose level lies outside 1 to 5,
        // because each group ends in break rather than return.
        return 0;
    }
}
