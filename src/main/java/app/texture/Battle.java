/*
 * Runs a real-time battle between player and enemy units and builds the main menu, keeping all of
 * its state in static fields that the setup, per-frame and drawing code share. startStage resets
 * counters, loads the level for the chosen mode, spawns the leaders and lays out the HUD, and then
 * the game loop calls update and render each frame. update moves the camera, either through an
 * intro script driven by phase and waveKind or by touch input, and refills player and AI energy.
 * It also lets the AI pick and equip units against a gear budget, runs the unit state machine,
 * flies projectiles and checks for the end of the battle. render builds the view matrix and four
 * frustum planes from the camera, then draws terrain, culled entities, units with shadows,
 * equipment and props, and particles. camera and cameraTarget have no initializer here and must be
 * set before startStage or update runs, and the remaining methods are formatting, pricing, rating
 * and random helpers.
 */
package app.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;

import app.graphics.Animator;
import app.graphics.BillboardBatch;
import app.graphics.BillingHelper;
import app.graphics.Bone;
import app.graphics.BoundingSphere;
import app.graphics.CameraMatrices;
import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Lookup;
import app.graphics.Matrix4;
import app.graphics.ParticleParams;
import app.graphics.SceneLoader;
import app.graphics.Particle;
import app.graphics.Plane;
import app.graphics.RenderBatch;
import app.graphics.RenderState;
import app.graphics.ShaderProgram;
import app.graphics.Skeleton;
import app.graphics.Texture;
import app.graphics.TextureManager;
import app.graphics.Transform;
import app.graphics.Joint;
import app.graphics.Vector3;

import com.seldedor.game.GameRenderer;
import com.seldedor.game.ScreenDrawer;
import com.seldedor.game.ServerProtocol;

import java.util.ArrayList;

public final class Battle {
    /**
     * Camera x that the phase 1 sweep moves toward. It is set from cameraBound with zoom 35 in
     * each place it is assigned, so it lies a zoom-35 span inside enemyBase or playerBase.
     */
    public static float targetX;
    public static ShaderProgram terrainShader;
    public static ShaderProgram textureShader;
    public static ShaderProgram flatShader;
    public static ShaderProgram blurShader;
    public static ShaderProgram glowShader;
    public static ShaderProgram particleShader;
    /**
     * Shader that createMaterial receives for every sprite material built in this class.
     */
    public static ShaderProgram spriteShader;
    public static ShaderProgram lineShader;
    public static int particleUvLocation;
    public static int particlePointSizeLocation;
    public static int particleDataLocation;
    /**
     * Reciprocal lengths of the four frustum plane normals, recomputed in render each frame.
     * Multiplying a raw plane distance by one of them gives a distance in world units, which is
     * then compared with a bounding sphere radius.
     */
    public static float clipInvLeft;
    public static float clipInvRight;
    public static float clipInvBottom;
    public static float clipInvTop;
    // Made here, not only by the load, as clearBattle may run before it (button 522 at the start).
    public static BillboardBatch renderer = new BillboardBatch();
    /**
     * White texture behind the energy bar material; the material's emissive color supplies the
     * tint.
     */
    public static Texture whiteTexture;
    /**
     * Saved player data. Difficulty, coins, gems, energy, wins, hero and companion gear and troop
     * counts are read here, and startStage resets tutorialStep.
     */
    public static SaveProfile profile;
    public static Texture healthBarTexture;
    /**
     * Battle mode passed to startStage. Some checks use the raw value (1, 2 or 3) and others use
     * the value Lookup.ordinal returns for it.
     */
    public static int mode;
    /**
     * Intro camera phase: 0 is normal play, 1 sweeps toward targetX, 2 holds while a voice line
     * plays until chargeTime passes chargeLimit, and 3 zooms back out to 56 before play starts.
     * Energy gain, HUD refresh and AI spawning run only in phase 0.
     */
    public static int phase;
    public static boolean gameDataLoaded;
    /**
     * Mesh drawn flat under each unit that is not in aiState 4, scaled 7 by 1 by 7 at height 0.5.
     */
    public static SceneLoader shadowMesh;
    public static boolean initialized;
    public static boolean highDetail = true;
    /**
     * Chooses the accessories button image in startStage. A saved difficulty of 1 turns it off and
     * 2 turns it on; other values keep the last setting.
     */
    public static boolean useLeftPanel = true;
    public static int textureDivisor = 1;
    /**
     * Reset to 1 at each stage start.
     */
    public static int nextUnitId;
    /**
     * Step of the scripted intro. update picks chargeLimit and the next step from it, and
     * checkBattleEnd replays a sweep when it holds 13 or 22 and the result is 2.
     */
    public static int waveKind;
    /**
     * Seconds spent in phase 2, compared with chargeLimit, which is the hold length chosen for the
     * current waveKind.
     */
    public static float chargeTime;
    public static float chargeLimit;
    /**
     * Player energy from 0 to 12. It gains 0.9 per second in phase 0 before a result, and the unit
     * buttons and the 13 energy cells are refreshed against it.
     */
    public static float playerEnergy;
    /**
     * Seconds counted while the mode's category is 1. Past 30 it sends request 7 if the player's
     * hero is alive.
     */
    public static float idleTimer;
    /**
     * Width that turns a horizontal drag in pixels into a fraction of the screen.
     */
    public static float screenWidth;
    public static float screenHeight;
    /**
     * Dead zone for horizontal drags, as a fraction of screenWidth. Smaller offsets leave the
     * camera still.
     */
    public static float dragEpsilon = 0.005F;
    /**
     * update pans the camera only while dragging is set and pinching is not.
     */
    public static boolean dragging;
    public static boolean dragHorizontal;
    /**
     * Camera whose pose update sets from cameraTarget, cameraPitch and zoomDistance. render reads
     * its position, target, axis, view and projection.
     */
    public static Transform camera;
    /**
     * Point the camera is posed around. update clamps its x to the field and ties its y to the
     * zoom.
     */
    public static Vector3 cameraTarget;
    /**
     * touchX and prevTouchX hold two x values, one per pointer. touchY and prevTouchY
     * hold the matching y values.
     */
    public static float[] touchX = new float[2];
    public static float[] touchY = new float[2];
    public static float[] prevTouchX = new float[2];
    public static float[] prevTouchY = new float[2];
    /**
     * Light whose direction render first sets straight down for the terrain and then to the
     * camera's look direction for everything else.
     */
    public static Bone light = new Bone();
    /**
     * Camera distance. clampZoom keeps it within 35 to 70 during the sweep and pinch, and the
     * intro zooms out to 56.
     */
    public static float zoomDistance = 60.0F;
    public static float cameraPitch = -0.5F;
    /**
     * Pinching takes priority over dragging in phase 0, and the zoom changes only while pinchReady
     * is also set.
     */
    public static boolean pinching = false;
    public static boolean pinchReady = false;
    /**
     * Left, right, bottom and top clip planes rebuilt in render. No near or far plane is kept, so
     * culling tests only these four.
     */
    public static Plane frustumLeft = new Plane();
    public static Plane frustumRight = new Plane();
    public static Plane frustumBottom = new Plane();
    public static Plane frustumTop = new Plane();
    /**
     * Floating +1 and +10 label textures. startStage draws them in its modeIndex 1 branch, and the
     * null check keeps them from being drawn again in later battles.
     */
    public static Texture plusOneTexture = null;
    public static Texture plusTenTexture = null;
    /**
     * Load settings passed when the arrow mesh is loaded; setSkeleton rewrites them.
     */
    public static RenderState loadOptions = new RenderState();
    /**
     * One-element array reused for every assignMaterials call, so each call sees only the material
     * stored just before it.
     */
    public static RenderBatch[] tempMaterials = new RenderBatch[1];
    /**
     * Base matrix for type 5 particles in render.
     */
    public static Matrix4 tmpMatrix = new Matrix4();
    /**
     * Every unit on the field, both sides. updateUnits removes units that fall below y -3, and
     * findUnit returns the first match in this order.
     */
    public static ArrayList<Unit> units = new ArrayList<>();
    /**
     * Projectiles in flight or held by a unit. update drops each finished sprite on the frame
     * after it is marked.
     */
    public static ArrayList<Sprite> projectiles = new ArrayList<>();

    /**
     * Tears down a battle: HUD nodes and hints, level textures and entities, units, projectiles
     * and all particle lists. exitToMenu calls it when the menu is not showing.
     */
    public static void clearBattle() {
        ScreenDrawer.removeHandHint();
        ScreenDrawer.energyBar = null;
        ScreenDrawer.removeNodesByFlag(0x29);
        ScreenDrawer.activeMenu = 0;
        // Each cached texture is passed to TextureManager.removeTexture before the cache list is
        // cleared; clearing first would lose the references.
        for (int index = 0, size = LevelManager.textureCache.size(); index < size; ++index) {
            TextureManager.removeTexture(LevelManager.textureCache.get(index));
        }
        LevelManager.textureCache.clear();
        LevelManager.entities.clear();
        // With stage 0, update stops driving the barracks animator, which it only advances in
        // stages 1 and 2.
        LevelManager.stage = 0;
        projectiles.clear();
        units.clear();
        // Particles from both particle stores are dropped so that no effect carries into the next
        // battle.
        renderer.particles.clear();
        ParticleSystem.sparks.clear();
        ParticleSystem.bubbles.clear();
        ParticleSystem.embers.clear();
        ParticleSystem.debris.clear();
    }

    // AI state machine per unit.
    public static void updateUnits() {
        // Walks backward because a unit can be removed at idx below. Later units have already been
        // visited, so the removal shifts no index that is still to be visited.
        for (int idx = units.size() - 1; idx >= 0; --idx) {
            Unit entry = units.get(idx);
            // Value given to animState when a case leaves the switch with a plain break. Breaking
            // to stateMachine keeps whatever the case set, and breaking to idle only zeroes flags.
            int nextState = 10;
            stateMachine:
            {
                // Units in aiState 4 skip the state machine entirely but are still updated and
                // checked for falling below.
                if (entry.aiState != 4) {
                    // The cases switch on the Lookup.ordinal result for animState, while the
                    // assignments below write raw animState values.
                    int state = Lookup.ordinal(entry.animState);
                    idle:
                    {
                        switch (state) {
                            case 0:
                                break idle;
                            case 1: {
                                // Across the cases, flags is 8 while steering toward a point or
                                // approaching a found unit, 16 while following the current target,
                                // and 0 while standing or searching.
                                entry.flags = 8;
                                // getDirectionTo writes the direction into Engine.scratchVector3
                                // and returns the distance. steer must read that vector before any
                                // other call reuses it.
                                float distance = entry.getDirectionTo(entry.targetPoint, Engine.scratchVector3);
                                entry.steer(Engine.scratchVector3);
                                // Within 2 of its targetPoint, the unit switches to animState 3.
                                if (distance < 2.0F) {
                                    entry.animState = 3;
                                }
                                break stateMachine;
                            }
                            case 2: {
                                entry.flags = 0;
                                // The result of findTarget(true) is stored as the target even when
                                // it is null, and a null target leaves animState unchanged.
                                Unit other = entry.findTarget(true);
                                entry.target = other;
                                if (other != null) {
                                    // Mutual means the other unit already targets this one with
                                    // animState 7. A ranged opponent switches this unit to 6, and
                                    // a melee one falls through to 4.
                                    boolean mutual = other.target == entry && other.animState == 7;
                                    if (mutual) {
                                        if (other.isRanged) {
                                            entry.animState = 6;
                                            // Unless this unit is kind 3, the first kind-3 unit on
                                            // its side gets a null target.
                                            if (entry.kind != 3) {
                                                Unit companion = findUnit(3, entry.isEnemy);
                                                if (companion != null) {
                                                    companion.setTarget(null);
                                                }
                                            }
                                            break stateMachine;
                                        }
                                    } else if (!(entry.getDirectionTo(other.position, Engine.scratchVector3) < entry.attackRange)) {
                                        // Out of attack range: if the unit is more than about 1.87
                                        // from targetPoint (squared distance 3.5), animState is
                                        // set to 2 through nextState; if it is closer, nothing
                                        // changes.
                                        if (BillingHelper.distanceSquared(entry.position, entry.targetPoint) > 3.5F) {
                                            nextState = 2;
                                            break;
                                        }
                                        break stateMachine;
                                    }
                                    // In range, or mutual with a melee opponent, the unit moves to
                                    // animState 4.
                                    entry.animState = 4;
                                }
                                break stateMachine;
                            }
                            case 3: {
                                // Follows the current target. With no target, or once the target
                                // is more than 2 past attackRange, animState is set to 3.
                                Unit other = entry.target;
                                if (other == null) {
                                    entry.flags = 0;
                                    entry.animState = 3;
                                    break stateMachine;
                                }
                                entry.flags = 16;
                                float distance = entry.getDirectionTo(other.position, Engine.scratchVector3);
                                entry.steer(Engine.scratchVector3);
                                // Example: with attackRange 10, a target 12.5 away sets animState
                                // 3, and one 11.9 away keeps the chase going.
                                if (distance > entry.attackRange + 2.0F) {
                                    entry.animState = 3;
                                }
                                break stateMachine;
                            }
                            case 4:
                                entry.flags = 0;
                                // Any target found by findTarget(false) moves the unit to
                                // animState 6.
                                if ((entry.target = entry.findTarget(false)) != null) {
                                    entry.animState = 6;
                                }
                                break stateMachine;
                            case 5: {
                                entry.flags = 8;
                                Unit other = entry.findTarget(false);
                                entry.target = other;
                                // With no target, the case ends in animState 5 through nextState.
                                if (other == null) {
                                    nextState = 5;
                                    break;
                                }
                                if (!(entry.getDirectionTo(other.position, Engine.scratchVector3) < entry.attackRange)) {
                                    Unit current = entry.target;
                                    // Out of range, the unit keeps steering toward the target. The
                                    // exception is a melee target that already aims at this unit
                                    // and is in aiState 3: then, as when in range, the unit goes
                                    // to animState 7.
                                    if (current.isRanged || current.target != entry || current.aiState != 3) {
                                        entry.steer(Engine.scratchVector3);
                                        break stateMachine;
                                    }
                                }
                                entry.animState = 7;
                                // Steers with the direction from the range check at the top of
                                // this case, which is still held in Engine.scratchVector3.
                                entry.steer(Engine.scratchVector3);
                                break stateMachine;
                            }
                            case 6: {
                                // Same as case 3, but the fallback animState is 6.
                                Unit other = entry.target;
                                if (other == null) {
                                    entry.flags = 0;
                                    entry.animState = 6;
                                    break stateMachine;
                                }
                                entry.flags = 16;
                                float distance = entry.getDirectionTo(other.position, Engine.scratchVector3);
                                entry.steer(Engine.scratchVector3);
                                if (distance > entry.attackRange + 2.0F) {
                                    entry.animState = 6;
                                }
                                break stateMachine;
                            }
                            case 7: {
                                entry.flags = 8;
                                float distance = entry.getDirectionTo(entry.targetPoint, Engine.scratchVector3);
                                entry.steer(Engine.scratchVector3);
                                // Within 7 of targetPoint, kind 7 takes nextState (10) through the
                                // plain break, and other kinds go to animState 6.
                                if (distance < 7.0F) {
                                    if (entry.kind == 7) {
                                        break;
                                    }
                                    entry.animState = 6;
                                }
                                break stateMachine;
                            }
                            case 8: {
                                entry.flags = 0;
                                // An ally found by findAlly becomes the target, and animState
                                // becomes 10 through nextState. Otherwise isTargetNear is called
                                // and its result is not used.
                                if ((entry.target = entry.findAlly()) != null) {
                                    break;
                                }
                                entry.isTargetNear();
                                break stateMachine;
                            }
                            case 9: {
                                entry.flags = 0;
                                Unit other = entry.findAlly();
                                entry.target = other;
                                if (other == null) {
                                    entry.animState = 9;
                                    break stateMachine;
                                }
                                // Within attackRange of the ally, a damaged ally sends the unit to
                                // animState 11, and an undamaged one only triggers isTargetNear.
                                // Farther away, the unit steers toward the ally with flags 8.
                                if (entry.getDirectionTo(other.position, Engine.scratchVector3) < entry.attackRange) {
                                    if (entry.target.isDamaged()) {
                                        nextState = 11;
                                        break;
                                    }
                                    entry.isTargetNear();
                                    break stateMachine;
                                }
                                entry.flags = 8;
                                entry.steer(Engine.scratchVector3);
                                break stateMachine;
                            }
                            case 10: {
                                // With no target, the unit drops back to animState 9.
                                Unit other = entry.target;
                                if (other == null) {
                                    entry.flags = 0;
                                    entry.animState = 9;
                                    break stateMachine;
                                }
                                entry.flags = 16;
                                // The steer call below uses the direction that this check wrote
                                // into Engine.scratchVector3.
                                if (entry.getDirectionTo(other.position, Engine.scratchVector3) > entry.attackRange + 2.0F) {
                                    entry.animState = 10;
                                }
                                entry.steer(Engine.scratchVector3);
                                break stateMachine;
                            }
                            case 11: {
                                // timer grows by the frame time and is not reset in this case.
                                // Past 1 second, animState returns to 9.
                                if ((entry.timer += Engine.deltaTime) > 1.0F) {
                                    entry.animState = 9;
                                    break stateMachine;
                                }
                                entry.flags = 8;
                                // Enemy units head for LevelManager.enemyBase and player
                                // units for playerBase. Coming within 0.5 sets 9 and clears
                                // flags through the idle block.
                                float distance = entry.getDirectionTo(
                                        entry.isEnemy ? LevelManager.enemyBase : LevelManager.playerBase,
                                        Engine.scratchVector3);
                                entry.steer(Engine.scratchVector3);
                                if (distance < 0.5F) {
                                    entry.animState = 9;
                                    break idle;
                                }
                                break stateMachine;
                            }
                            default:
                                break stateMachine;
                        }
                        // Reached only through a plain break out of the switch, so nextState is 10
                        // unless a case set it.
                        entry.animState = nextState;
                        break stateMachine;
                    }
                    // Reached from case 0, and from case 11 when the unit arrives at its base.
                    entry.flags = 0;
                }
            }
            // Every unit is updated each frame, whatever its state.
            entry.update();
            // A unit below y -3 is taken off the list. The backward loop keeps the remaining
            // indexes valid.
            if (entry.position.y < -3.0F) {
                units.remove(idx);
            }
        }
    }

    // Place a unit on the field and announce its arrival.
    public static Unit spawnUnit(int kind, int level, int mainLevel, int offhandLevel, int accessoryLevel,
            boolean isEnemy) {
        // Builds a unit, gives it gear in three slots, places it at its side's base and sets where
        // it heads. It then adds the unit to units and reports the spawn.
        Unit unit = new Unit();
        unit.setUnitType(kind, level, isEnemy);
        unit.addEquipment(EquipmentRenderer.getMainItem(kind), mainLevel);
        unit.addEquipment(EquipmentRenderer.getOffhandItem(kind), offhandLevel);
        unit.addEquipment(EquipmentRenderer.getAccessoryItem(kind), accessoryLevel);

        // Passive kinds get a targetPoint, and other kinds get a target point through setTarget.
        boolean passive = Unit.isPassive(kind);
        LevelManager.placeAtBase(isEnemy, passive, unit.position);
        // Kind 3 starts 3 further along x (minus for enemies, plus for the player) and 5 along z.
        // Example: a player kind 3 placed at x 10, z 0 moves to x 13, z 5.
        if (kind == 3) {
            Vector3 position = unit.position;
            float x = position.x;
            position.x = isEnemy ? x - 3.0F : x + 3.0F;
            position.z += 5.0F;
        }

        // Passive units get a targetPoint 2 from their spawn point in x: x + 2 for enemies, x - 2
        // for the player.
        if (passive) {
            // Engine.scratchVector2 serves only as scratch here. Its value is copied into
            // targetPoint, so later reuse of the scratch vector does not move the point.
            Vector3 point = Engine.scratchVector2;
            point.copyFrom(unit.position);
            float x = point.x;
            point.x = isEnemy ? x + 2.0F : x - 2.0F;
            unit.targetPoint.copyFrom(point);
        }

        if (!Unit.isPassive(kind)) {
            // A new vector is made for setTarget, so the target does not share storage with
            // position.
            Vector3 target = new Vector3();
            target.copyFrom(unit.position);
            // The target keeps the spawn x and y, with z set to 0.
            target.z = 0.0F;
            unit.setTarget(target);
        }

        units.add(unit);
        // Spawns are queued to the server, except a kind-3 unit with mainLevel 0.
        if (kind != 3 || mainLevel != 0) {
            ServerProtocol.queueSpawnCommand(kind, unit.id, level, mainLevel, offhandLevel, accessoryLevel, isEnemy);
        }
        // Returned so that callers can keep the unit; the calls in this class ignore it.
        return unit;
    }

    /**
     * The sprite fields carry the owner's data: scale holds the total score and is used as the hit
     * or heal amount, ownerId holds the owner id, ownerRate the total rate, ownerFlags the owner's flags and
     * speed the flight speed.
     */
    public static Sprite spawnProjectile(int kind, int variant, Matrix4 transform, Unit owner) {
        // Creates a projectile carrying its owner's stats. It gives kinds 1 and 2 the shared arrow
        // mesh, sets speed by kind and adds the sprite to projectiles.
        Sprite sprite = new Sprite();
        sprite.kind = kind;
        // amount is taken from the owner's total score. On arrival, kind 3 adds it as healing, and
        // other kinds pass it to takeDamage.
        sprite.amount = owner.stats.getTotalScore();
        sprite.ownerId = owner.id;
        sprite.ownerRate = owner.stats.getTotalRate();
        sprite.ownerFlags = owner.getFlags();
        if (kind == 0) {
            throw new NullPointerException();
        }
        // index 0 or 1 (kinds 1 and 2) uses the arrow mesh at speed 60. index 2 or 3 (kinds 3 and
        // 4) only sets speed 50, and any other kind keeps the sprite's default speed.
        int index = kind - 1;
        if (index != 0 && index != 1) {
            if (index == 2 || index == 3) {
                sprite.speed = 50.0F;
            }
        } else {
            // The arrow mesh is loaded on first need and then shared by every arrow sprite.
            if (Sprite.sharedNode == null) {
                Sprite.sharedNode = GameHelpers.createLoader(null);
                Sprite.sharedNode.load(Engine.openRaw(com.seldedor.sheed2.R.raw.archer_arrow), loadOptions);
            }
            sprite.node = Sprite.sharedNode;
            sprite.model = Sprite.getVariantModel(variant);
            Matrix4 body = sprite.body = new Matrix4();
            // Kind 2 gets a fixed body transform: offset (-0.33, 12.6, 2.39), rotation (-4.88,
            // 0.05, -2.65) and scale 2. Kind 1 keeps the matrix as constructed.
            if (kind == 2) {
                composeTransform(-0.33F, 12.6F, 2.39F, -4.88F, 0.05F, -2.65F, 2.0F, 2.0F, 2.0F, body);
            }
            sprite.speed = 60.0F;
        }
        // A non-null transform marks a held projectile, which update does not move. A null
        // transform lets update fly the sprite and lets render draw it in flight.
        sprite.transform = transform;
        projectiles.add(sprite);
        return sprite;
    }

    /**
     * Places a spell unit (update calls it for kinds 13, 14 and 15) at a given point and applies
     * its effect to nearby units before adding it.
     */
    public static void spawnUnitAtPosition(int kind, int level, boolean isEnemy, Vector3 position) {
        Unit newUnit = new Unit();
        newUnit.setUnitType(kind, level, isEnemy);
        newUnit.position.copyFrom(position);
        // The sound volume depends on the spawn position.
        SoundManager.playWeaponSound(newUnit.kind, SoundManager.volumeFor(newUnit.position));

        // The size is read before the new unit is added, so the unit never affects itself.
        for (int listIndex = 0, listSize = units.size(); listIndex < listSize; ++listIndex) {
            Unit other = units.get(listIndex);
            // Only units within 12 (squared distance under 144) that are not in aiState 4 are
            // affected.
            if (other.aiState != 4 && BillingHelper.distanceSquared(newUnit.position, other.position) < 144.0F) {
                // Kind 13 damages each opposing unit in range by its score. The hit is queued with
                // side 4 for an enemy caster and 0 for the player, and then the unit dies or shows
                // its health bar.
                if (newUnit.kind == 13 && other.isEnemy != newUnit.isEnemy) {
                    int side = newUnit.isEnemy ? 4 : 0;
                    ServerProtocol.queueHitCommand(-1, other.id,
                            (int) other.stats.effectiveValue(newUnit.stats.score), 0, side);
                    if (other.stats.takeDamage(newUnit.stats.score)) {
                        other.die();
                    } else {
                        other.showHealthBar();
                    }
                    // Skips the scale and tint step for units that were just hit.
                    continue;
                }
                if (!Unit.isPassive(other.kind)) {
                    float[] diffuse;
                    float[] ambient;
                    // Kind 14 shrinks opposing non-passive units to scale 1 - score and sets skin
                    // channels 1 and 2 to 0.6 and channel 3 to 1.
                    if (newUnit.kind == 14 && other.isEnemy != newUnit.isEnemy) {
                        other.scale = 1.0F - newUnit.stats.score;
                        diffuse = other.skin.diffuse;
                        diffuse[3] = 1.0F;
                        diffuse[2] = 0.6F;
                        diffuse[1] = 0.6F;
                        ambient = other.skin.ambient;
                        ambient[3] = 1.0F;
                        ambient[2] = 0.6F;
                        ambient[1] = 0.6F;
                    } else if (newUnit.kind == 15 && other.isEnemy == newUnit.isEnemy) {
                        // Kind 15 sets allied non-passive units to scale = score, channel 1 to 1
                        // and channels 2 and 3 to 0.6. Channel 0 is untouched in both branches.
                        other.scale = newUnit.stats.score;
                        diffuse = other.skin.diffuse;
                        diffuse[1] = 1.0F;
                        diffuse[2] = 0.6F;
                        diffuse[3] = 0.6F;
                        ambient = other.skin.ambient;
                        ambient[1] = 1.0F;
                        ambient[2] = 0.6F;
                        ambient[3] = 0.6F;
                    }
                }
            }
        }

        units.add(newUnit);
        // Reported with unit id 0 and no gear levels.
        ServerProtocol.queueSpawnCommand(kind, 0, level, 0, 0, 0, isEnemy);
    }

    /**
     * Returns the first unit of the given kind on the given side, in list order, or null.
     */
    public static Unit findUnit(int kind, boolean isEnemy) {
        for (int listIndex = 0, listSize = units.size(); listIndex < listSize; ++listIndex) {
            Unit unit = units.get(listIndex);
            if (unit.kind == kind && unit.isEnemy == isEnemy) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Starts a battle. It resets server buffers, statistics, camera and energy, sets up the level
     * and AI for the mode, builds the HUD, and finally spawns the player's hero and companion.
     */
    public static void startStage(int newMode) {
        mode = newMode;
        // Text left over from a previous battle is dropped before the start command is queued.
        ServerProtocol.queuedCommands = "";
        ServerProtocol.pendingReports = "";
        if (newMode == 1) {
            int category = Lookup.ordinal(mode);
            // Maps the category to a battle start code: 0 gives 2, 1 gives 1, 2 gives 3, and anything
            // else gives 0. Only mode 1 sends storyLevel.
            ServerProtocol.queueBattleStartCommand(category != 0 ? category != 1 ? category != 2 ? 0 : 3 : 1 : 2,
                    ScreenDrawer.storyLevel);
        } else {
            int category = Lookup.ordinal(mode);
            ServerProtocol.queueBattleStartCommand(category != 0 ? category != 1 ? category != 2 ? 0 : 3 : 1 : 2, 0);
        }
        // Per-battle counters in BillingHelper restart at zero, with reportStep at 1.
        BillingHelper.battleResultSent = false;
        BillingHelper.battleResult = 0;
        BillingHelper.killCount = 0;
        BillingHelper.coinsEarned = 0;
        BillingHelper.unitsTrained = 0;
        BillingHelper.coinsSpent = 0;
        BillingHelper.reportStep = 1;
        BillingHelper.spearmenTrained = 0;
        BillingHelper.wizardsTrained = 0;
        BillingHelper.archersTrained = 0;
        BillingHelper.axemenTrained = 0;
        BillingHelper.healersTrained = 0;
        BillingHelper.thunderSpellsUsed = 0;
        BillingHelper.speedSpellsUsed = 0;
        BillingHelper.freezeSpellsUsed = 0;
        BillingHelper.battleTime = 0.0F;
        // The music check timer restarts from now with a 3 second interval.
        SoundManager.lastMusicCheck = ServerProtocol.getAdjustedTime();
        SoundManager.musicCheckInterval = 3000L;
        // x is set to -20 twice, and y is replaced by 0.25 * zoom on the first update.
        cameraTarget.set(-20.0F, 4.0F, 15.0F);
        zoomDistance = 60.0F;
        // Unit ids restart at 1, and idle time and energy restart at 0.
        nextUnitId = 1;
        idleTimer = 0.0F;
        playerEnergy = 0.0F;
        cameraTarget.x = -20.0F;
        if (newMode == 0) {
            throw new NullPointerException();
        }
        // modeIndex 0, 1 and 2 correspond to newMode 1, 2 and 3.
        int modeIndex = newMode - 1;
        if (modeIndex == 0) {
            SaveProfile saved = profile;
            // A saved difficulty of 1 hides the left panel and 2 shows it.
            if (saved.hasProfile) {
                int savedLevel = saved.difficulty;
                if (savedLevel == 1) {
                    useLeftPanel = false;
                } else if (savedLevel == 2) {
                    useLeftPanel = true;
                }
            }
            // Eight story levels per group, capped at group 4: levels 1-8 load level 1, 9-16 level
            // 2, 17-24 level 3, and 25 and above level 4. Example for storyLevel 13: (13 - 1) / 8
            // + 1 = 2.
            int levelGroup = (ScreenDrawer.storyLevel - 1) / 8 + 1;
            LevelManager.loadLevel(levelGroup > 4 ? 4 : levelGroup);
            int level = ScreenDrawer.storyLevel;
            // SpawnTable is reset before the per-level switch adds its entries, so entries from
            // the last battle do not stay.
            SpawnTable.decisionTimer = 0.0F;
            SpawnTable.statusTimer = 10.0F;
            SpawnTable.spawnDelay = 0.0F;
            SpawnTable.gearBudget = 0;
            SpawnTable.spawnEntries.clear();
            SpawnTable.spawnRate = 120.0F;
            SpawnTable.waveNumber = 0;
            SpawnTable.paused = false;
            SpawnTable.started = false;
            // Each level sets the starting enemy leader (kind 10 or 12, its level, main item 1),
            // its spawn entries, and the AI's starting pool (aiEnergy) and gain per second (aiEnergyRate).
            // Levels outside 1..32 get none of these.
            switch (level) {
                case 1:
                    spawnUnit(10, 1, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 1, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.49999997F;
                    break;
                case 2:
                    spawnUnit(10, 2, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 1, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.59999996F;
                    break;
                case 3:
                    spawnUnit(10, 4, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 1, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.7F;
                    break;
                case 4:
                    spawnUnit(10, 5, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 2, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 5:
                    spawnUnit(10, 6, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 3, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 6:
                    spawnUnit(10, 6, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 4, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 7:
                    spawnUnit(10, 6, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 5, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 8:
                    spawnUnit(10, 8, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 5, 1);
                    SpawnTable.aiEnergy = 5.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 9:
                    spawnUnit(10, 7, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 5, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 10:
                    spawnUnit(10, 8, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 6, 1);
                    SpawnTable.aiEnergy = 2.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 11:
                    spawnUnit(10, 9, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 6, 1);
                    SpawnTable.aiEnergy = 3.0F;
                    SpawnTable.aiEnergyRate = 1.0F;
                    break;
                case 12:
                    spawnUnit(10, 9, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 6, 1);
                    SpawnTable.aiEnergy = 4.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 13:
                    spawnUnit(12, 3, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 7, 1);
                    SpawnTable.aiEnergy = 5.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 14:
                    spawnUnit(10, 10, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 6, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 1.5F;
                    break;
                case 15:
                    spawnUnit(10, 10, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 7, 1);
                    SpawnTable.aiEnergy = 3.0F;
                    SpawnTable.aiEnergyRate = 1.1F;
                    break;
                case 16:
                    spawnUnit(12, 5, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 7, 1);
                    SpawnTable.aiEnergy = 5.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 17:
                    spawnUnit(10, 11, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 7, 1);
                    SpawnTable.aiEnergy = 2.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 18:
                    spawnUnit(10, 12, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 8, 1);
                    SpawnTable.aiEnergy = 3.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 19:
                    spawnUnit(10, 12, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 9, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 1.1F;
                    break;
                case 20:
                    spawnUnit(12, 4, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 10, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 21:
                    spawnUnit(12, 5, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 10, 2);
                    SpawnTable.addEntry(11, 4, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 22:
                    spawnUnit(12, 5, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 11, 2);
                    SpawnTable.addEntry(11, 5, 1);
                    SpawnTable.aiEnergy = 2.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 23:
                    spawnUnit(12, 6, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 12, 2);
                    SpawnTable.addEntry(11, 5, 1);
                    SpawnTable.aiEnergy = 2.0F;
                    SpawnTable.aiEnergyRate = 0.9F;
                    break;
                case 24:
                    spawnUnit(12, 9, 1, 0, 0, true);
                    SpawnTable.addEntry(9, 12, 2);
                    SpawnTable.addEntry(11, 5, 1);
                    SpawnTable.aiEnergy = 6.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 25:
                    spawnUnit(12, 7, 1, 0, 0, true);
                    SpawnTable.addEntry(11, 5, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 26:
                    spawnUnit(12, 7, 1, 0, 0, true);
                    SpawnTable.addEntry(11, 6, 1);
                    SpawnTable.aiEnergy = 3.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 27:
                    spawnUnit(12, 8, 1, 0, 0, true);
                    SpawnTable.addEntry(11, 7, 1);
                    SpawnTable.aiEnergy = 0.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 28:
                    spawnUnit(12, 8, 1, 0, 0, true);
                    SpawnTable.addEntry(11, 8, 1);
                    SpawnTable.aiEnergy = 6.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 29:
                    spawnUnit(12, 9, 1, 0, 0, true);
                    SpawnTable.addEntry(11, 8, 1);
                    SpawnTable.aiEnergy = 10.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 30:
                    spawnUnit(12, 9, 1, 0, 0, true);
                    SpawnTable.addEntry(11, 9, 1);
                    SpawnTable.aiEnergy = 2.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 31:
                    spawnUnit(12, 9, 1, 0, 0, true);
                    SpawnTable.addEntry(11, 9, 1);
                    SpawnTable.aiEnergy = 3.0F;
                    SpawnTable.aiEnergyRate = 1.2F;
                    break;
                case 32:
                    spawnUnit(12, 20, 1, 0, 0, true);
                    SpawnTable.addEntry(11, 9, 1);
                    SpawnTable.aiEnergy = 10.0F;
                    SpawnTable.aiEnergyRate = 1.5F;
                    break;
                default:
                    break;
            }
            // Runs after the table is filled and before spawning starts. update calls it again
            // after each AI spawn.
            SpawnTable.pickEntry();
            int currentLevel = ScreenDrawer.storyLevel;
            // The intro plays only when sound is on and the story level equals profile.difficulty.
            if (profile.difficulty == currentLevel && SoundManager.soundEnabled) {
                // Levels with an intro camera sweep over the incoming wave.
                int wave;
                boolean towardPlayer;
                switch (currentLevel) {
                    case 1:
                        wave = 1;
                        towardPlayer = true;
                        break;
                    case 2:
                        wave = 4;
                        towardPlayer = true;
                        break;
                    case 3:
                        wave = 6;
                        towardPlayer = false;
                        break;
                    case 8:
                        wave = 7;
                        towardPlayer = false;
                        break;
                    case 13:
                        wave = 9;
                        towardPlayer = true;
                        break;
                    case 16:
                        wave = 10;
                        towardPlayer = false;
                        break;
                    case 20:
                        wave = 14;
                        towardPlayer = true;
                        break;
                    case 24:
                        wave = 16;
                        towardPlayer = true;
                        break;
                    case 25:
                        wave = 18;
                        towardPlayer = false;
                        break;
                    case 32:
                        wave = 20;
                        towardPlayer = true;
                        break;
                    default:
                        wave = 0;
                        towardPlayer = false;
                        break;
                }
                // A scripted level loads its voice line, enters phase 1 and aims the sweep.
                // Example: at aspect 1.5 toward the player, targetX = enemyBase.x + 17.5. Other
                // levels start at once with the attack sound.
                if (wave != 0) {
                    waveKind = wave;
                    SoundManager.loadVoice(wave);
                    phase = 1;
                    targetX = cameraBound(towardPlayer, 35.0F);
                } else {
                    phase = 0;
                    SoundManager.play(SoundManager.startAttackSound, 1.0F, 1);
                }
            } else {
                phase = 0;
                SoundManager.play(SoundManager.startAttackSound, 1.0F, 1);
            }
        } else if (modeIndex == 1) {
            // Mode 2 plays on level 4 against a kind-10 leader. The AI starts with 4 energy at 0.5
            // per second and wave 1 already built.
            LevelManager.loadLevel(4);
            spawnUnit(10, 4, 1, 0, 0, true);
            SpawnTable.statusTimer = 10.0F;
            SpawnTable.aiEnergy = 4.0F;
            SpawnTable.aiEnergyRate = 0.5F;
            SpawnTable.waveNumber = 1;
            SpawnTable.gearBudget = 0;
            SpawnTable.paused = false;
            SpawnTable.started = false;
            SpawnTable.buildWave();
            // tutorialStep restarts at 0 for this mode.
            profile.tutorialStep = 0;
            // Both textures are 128 by 128 transparent bitmaps with centred text at baseline 100,
            // size 100 for +1 and size 110 for +10.
            if (plusOneTexture == null) {
                Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                bitmap.eraseColor(Color.TRANSPARENT);
                BitmapCanvas.paint.setColor(-2842813);
                BitmapCanvas.paint.setTextAlign(Paint.Align.CENTER);
                BitmapCanvas.paint.setFakeBoldText(false);
                BitmapCanvas.paint.setTextSize(100.0F);
                BitmapCanvas.paint.setTextSkewX(0.0F);
                BitmapCanvas.paint.setStyle(Paint.Style.FILL);
                canvas.drawText("+1", 64.0F, 100.0F, BitmapCanvas.paint);
                plusOneTexture = TextureManager.createTexture(bitmap);
                Bitmap tenBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                Canvas tenCanvas = new Canvas(tenBitmap);
                tenBitmap.eraseColor(Color.TRANSPARENT);
                BitmapCanvas.paint.setColor(-2842813);
                BitmapCanvas.paint.setTextAlign(Paint.Align.CENTER);
                BitmapCanvas.paint.setFakeBoldText(false);
                BitmapCanvas.paint.setTextSize(110.0F);
                BitmapCanvas.paint.setTextSkewX(0.0F);
                BitmapCanvas.paint.setStyle(Paint.Style.FILL);
                tenCanvas.drawText("+10", 64.0F, 100.0F, BitmapCanvas.paint);
                plusTenTexture = TextureManager.createTexture(tenBitmap);
            }
            phase = 0;
            SoundManager.play(SoundManager.startAttackSound, 1.0F, 1);
        } else if (modeIndex == 2) {
            // Mode 3 plays on level 1 against the opponent's troops from
            // ServerProtocol.leagueInfo, using its gear budget and energy refills.
            LevelManager.loadLevel(1);
            LeagueInfo leagueInfo = ServerProtocol.leagueInfo;
            int gearBudget = leagueInfo.gearBudget;
            int energyRefills = leagueInfo.energyRefills;
            SpawnTable.statusTimer = 10.0F;
            SpawnTable.spawnDelay = 0.0F;
            SpawnTable.gearBudget = gearBudget;
            SpawnTable.energyRefills = energyRefills;
            SpawnTable.aiEnergy = 0.0F;
            SpawnTable.aiEnergyRate = 0.9F;
            SpawnTable.spawnRate = 80.0F;
            SpawnTable.maxEnemies = 2;
            SpawnTable.waveNumber = 0;
            SpawnTable.spawnEntries.clear();
            // randomInt(1, 4) gives 1 to 4, so the AI starts paused half of the time.
            SpawnTable.paused = randomInt(1, 4) < 3;
            SpawnTable.started = false;
            for (int size = ServerProtocol.leagueInfo.heroes.size(), i = 0; i < size; ++i) {
                Slot slot = ServerProtocol.leagueInfo.heroes.get(i);
                int soundKey = Unit.getKindForTroop(slot.id);
                // The Lookup.ordinal result for the troop's kind decides what happens. 1 spawns an
                // enemy kind 2 with the league hero gear, 2 spawns kind 3 with no offhand, 13 to
                // 16 are skipped, and the rest become spawn entries.
                switch (Lookup.ordinal(soundKey)) {
                    case 1: {
                        LeagueInfo league = ServerProtocol.leagueInfo;
                        spawnUnit(2, slot.count, league.heroMain, league.heroOffhand, league.heroAccessory, true);
                        break;
                    }
                    case 2: {
                        LeagueInfo league = ServerProtocol.leagueInfo;
                        spawnUnit(3, slot.count, league.companionMain, 0, league.companionAccessory, true);
                        break;
                    }
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        break;
                    default:
                        SpawnTable.addEntry(soundKey, slot.count, slot.level);
                        break;
                }
            }
            // Finds the entry with the highest y among those whose x is neither 13 nor 7. It also
            // sums z over all entries and keeps the z of the last entry with x 13.
            Coordinate strongest = null;
            int total = 0;
            int specialCount = 0;
            int bestLevel = 0;
            for (int size2 = SpawnTable.spawnEntries.size(), j = 0; j < size2; ++j) {
                Coordinate coordinate = SpawnTable.spawnEntries.get(j);
                total += coordinate.z;
                if (coordinate.x == 13) {
                    specialCount = coordinate.z;
                }
                if (coordinate.y > bestLevel && coordinate.x != 13 && coordinate.x != 7) {
                    bestLevel = coordinate.y;
                    strongest = coordinate;
                }
            }
            // When x-13 entries hold more than half of the total z, the strongest entry's z
            // becomes twice that count. Example: z 3 for x 13 plus 1 and 1 elsewhere gives a total
            // of 5; 5 / 2 = 2 and 3 > 2, so strongest.z becomes 6.
            if (specialCount > total / 2 && strongest != null) {
                strongest.z = specialCount * 2;
            }
            SpawnTable.pickEntry();
            phase = 0;
            SoundManager.play(SoundManager.startAttackSound, 1.0F, 1);
        }

        // Energy bar material: createMaterial sets the emissive channels to 1, and then channels 1
        // to 3 become 1, 0.55 and 0.
        RenderBatch barMaterial = createMaterial(spriteShader, whiteTexture);
        float[] barColor = barMaterial.emissive;
        barColor[1] = 1.0F;
        barColor[2] = 0.55F;
        barColor[3] = 0.0F;
        ScreenDrawer.energyBar = ScreenDrawer.addSpriteNode(0.0F, 0.03F, 0.0F, -0.47F, 4.5F, 32, 0, barMaterial, false);
        // Thirteen cells spread evenly from 0.07 inside the left edge to 0.07 inside the right
        // edge. At aspect 1.5 they run from -0.68 to 0.68 in steps of about 0.113.
        float cellX = -GameRenderer.aspectRatio * 0.5F + 0.07F;
        ScreenDrawer.energyCells = new Joint[13];
        for (int i = 0; i < 13; i++) {
            float energy = playerEnergy;
            float threshold = i;
            // Flag 32 draws a lit cell, and 48 adds the 0x10 bit that update treats as unlit.
            int flags = energy >= threshold ? 32 : 48;
            ScreenDrawer.energyCells[i] = ScreenDrawer.addSpriteNode(0.1F, 0.1F, cellX, -0.47F, 4.0F, flags, 0,
                    ScreenDrawer.buildEnergyCell(null, i, energy >= threshold), true);
            cellX += (GameRenderer.aspectRatio - 0.14F) / 12.0F;
        }
        // Pause button with id 16, shown only above difficulty 1.
        if (profile.difficulty > 1) {
            ScreenDrawer.addSpriteNode(0.11F, 0.11F, 0.0F, 0.42499998F, 4.5F, 32, 16,
                    createMaterial(spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_btn_pause, 1)),
                    true);
        }
        float buttonSize;
        float buttonGap;
        // Button size shrinks as owned slots grow: 0.18 while (slots + 1) * 0.21 fits the aspect,
        // then 0.165 while (slots + 1) * 0.185 fits, else 0.15. Example: 7 slots at aspect 1.5
        // give 8 * 0.21 = 1.68 > 1.5 and 8 * 0.185 = 1.48, so size 0.165 with gap 0.02.
        if ((ScreenDrawer.countOwnedSlots() + 1) * 0.21F > GameRenderer.aspectRatio) {
            if ((ScreenDrawer.countOwnedSlots() + 1) * 0.185F > GameRenderer.aspectRatio) {
                buttonGap = 0.015F;
                buttonSize = 0.15F;
            } else {
                buttonGap = 0.02F;
                buttonSize = 0.165F;
            }
        } else {
            buttonGap = 0.03F;
            buttonSize = 0.18F;
        }
        float halfSize = buttonSize * 0.5F;
        // Buttons sit a half size plus a gap above the bottom at -0.45, and the row starts a half
        // size plus a gap from the left edge.
        float buttonY = -0.45F + halfSize + buttonGap;
        float buttonX = -GameRenderer.aspectRatio * 0.5F + halfSize + buttonGap;
        // addItemButton returns the next x. Ids 101 to 108 are the ones update() refreshes against
        // energy.
        buttonX = ScreenDrawer.addItemButton(4, 101, buttonSize, buttonX, buttonY, buttonGap);
        buttonX = ScreenDrawer.addItemButton(5, 102, buttonSize, buttonX, buttonY, buttonGap);
        buttonX = ScreenDrawer.addItemButton(7, 103, buttonSize, buttonX, buttonY, buttonGap);
        buttonX = ScreenDrawer.addItemButton(6, 104, buttonSize, buttonX, buttonY, buttonGap);
        buttonX = ScreenDrawer.addItemButton(8, 105, buttonSize, buttonX, buttonY, buttonGap);
        buttonX = ScreenDrawer.addItemButton(13, 106, buttonSize, buttonX, buttonY, buttonGap);
        buttonX = ScreenDrawer.addItemButton(15, 108, buttonSize, buttonX, buttonY, buttonGap);
        ScreenDrawer.addItemButton(14, 107, buttonSize, buttonX, buttonY, buttonGap);
        // Energy purchase button with id 110 at the right end of the row. It starts usable (flag
        // 32) when coins are at least 50 and otherwise carries the 0x10 bit.
        if (profile.difficulty > 1) {
            float energyX = GameRenderer.aspectRatio * 0.5F - halfSize - buttonGap;
            boolean affordable;
            int flags;
            if (profile.coins >= 50) {
                affordable = true;
                flags = 32;
            } else {
                affordable = false;
                flags = 48;
            }
            ScreenDrawer.addSpriteNode(buttonSize, buttonSize, energyX, buttonY, 4.5F, flags, 110,
                    ScreenDrawer.makeFillCard(null, affordable), true);
        }
        // Coin and gem bars stack at the right edge at y 0.32 and 0.44, and mode 2 adds a cup bar
        // at the left edge.
        ScreenDrawer.drawCoinBar();
        ScreenDrawer.addSpriteNode(0.34F, 0.085F, (GameRenderer.aspectRatio - 0.34F) * 0.5F, 0.32F, 4.5F, 32, 0,
                ScreenDrawer.coinBarMaterial, false);
        ScreenDrawer.drawGemBar();
        ScreenDrawer.addSpriteNode(0.34F, 0.085F, (GameRenderer.aspectRatio - 0.34F) * 0.5F, 0.44F, 4.5F, 32, 0,
                ScreenDrawer.gemBarMaterial, false);
        if (mode == 2) {
            ScreenDrawer.drawCupBar();
            ScreenDrawer.addSpriteNode(0.34F, 0.085F, -(GameRenderer.aspectRatio - 0.34F) * 0.5F, 0.32F, 4.5F, 32, 0,
                    ScreenDrawer.cupBarMaterial, false);
        }
        // Accessory toggle with id 100 on the left edge; its image follows useLeftPanel.
        if (profile.difficulty > 1) {
            if (useLeftPanel) {
                tempMaterials[0] = ScreenDrawer.accessoriesOnButton;
            } else {
                tempMaterials[0] = ScreenDrawer.accessoriesOffButton;
            }
            ScreenDrawer.addSpriteNode(0.14F, 0.14F, -(GameRenderer.aspectRatio - 0.14F) * 0.5F + 0.03F, -0.15F, 4.5F,
                    32, 100, tempMaterials[0], false);
        }
        // The player's hero level is the profile count for kind 2's troop id. A companion is
        // spawned only if the profile owns a kind-3 slot, at that slot's count.
        int heroLevel = profile.getCount(Unit.getTroopId(2));
        SaveProfile saved = profile;
        spawnUnit(2, heroLevel, saved.heroMain, saved.heroOffhand, saved.heroAccessory, false);
        Slot companion = profile.findSlot(Unit.getTroopId(3));
        if (companion != null) {
            spawnUnit(3, companion.count, saved.companionMain, 0, saved.companionAccessory, false);
        }
        // gameState 5 marks the battle screen. exitToMenu clears the battle whenever the state is
        // not 6.
        GameRenderer.gameState = 5;
    }

    /**
     * Builds the menu screen: header and footer bars, three resource badges, the mode tabs and two
     * icons. It then opens the selected page and refreshes the HUD.
     */
    public static void buildMenu(int selectedTab) {
        ScreenDrawer.addSpriteNode(GameRenderer.aspectRatio, 0.14F, 0.0F, 0.46F, 5.0F, 128, 0, ScreenDrawer.pageHeader,
                false);
        ScreenDrawer.addSpriteNode(GameRenderer.aspectRatio, 0.15F, 0.0F, -0.45F, 5.0F, 128, 0, ScreenDrawer.pageHeader,
                false);
        // The badges sit 0.18, 0.51 and 0.84 from the right edge. They show profile.coins,
        // profile.gems and profile.energy truncated to int, with badge types 1, 2 and 3.
        ScreenDrawer.gemCounter = ScreenDrawer.addSpriteNode(0.32F, 0.08F, GameRenderer.aspectRatio * 0.5F - 0.18F,
                0.45F, 4.5F, 128, 0,
                ScreenDrawer.buildCountBadge(null, ScreenDrawer.resourceBackground, profile.coins, 1), true);
        ScreenDrawer.coinCounter = ScreenDrawer.addSpriteNode(0.32F, 0.08F, GameRenderer.aspectRatio * 0.5F - 0.51F,
                0.45F, 4.5F, 128, 0,
                ScreenDrawer.buildCountBadge(null, ScreenDrawer.resourceBackground, profile.gems, 2), true);
        ScreenDrawer.energyCounter = ScreenDrawer.addSpriteNode(0.32F, 0.08F, GameRenderer.aspectRatio * 0.5F - 0.84F,
                0.45F, 4.5F, 128, 0,
                ScreenDrawer.buildCountBadge(null, ScreenDrawer.resourceBackground, (int) profile.energy, 3), true);
        float aspect = GameRenderer.aspectRatio;
        float gap;
        float width;
        // Wide screens keep 0.36-wide tabs and share the extra width as seven gaps. Narrower
        // screens drop the gaps and split aspect minus 0.24 four ways. Example: aspect 2.0 gives
        // gaps of about 0.046, and aspect 1.5 gives width 0.315.
        if (1.6800001F < aspect) {
            gap = (aspect - 1.6800001F) / 7.0F;
            width = 0.36F;
        } else {
            gap = 0.0F;
            width = (aspect - 0.24F) / 4.0F;
        }
        // firstX puts the left tab's left edge one gap in from the screen's left edge.
        float firstX = gap - (aspect - width) * 0.5F;
        // A tab is drawn green when selectedTab matches its value: 64, 256, 1024 and 512 for the
        // tabs with ids 4, 2, 3 and 1.
        BitmapCanvas font = selectedTab == 64 ? ScreenDrawer.greenButtonImage : ScreenDrawer.normalButtonImage;
        // Tabs are a quarter as tall as they are wide.
        float height = width * 0.25F;
        ScreenDrawer.addSpriteNode(width, height, firstX, -0.44F, 4.5F, 128, 4,
                ScreenDrawer.makeLabelTexture(font,
                        Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_mode), 50), true);
        float step = width + gap;
        float tabX = firstX + step;
        // The tab with id 2 appears only when bit value 4 of ServerProtocol.featureFlags is set.
        // Otherwise the later tabs sit one step further left.
        if ((ServerProtocol.featureFlags & 4) > 0) {
            ScreenDrawer.addSpriteNode(width, height, tabX, -0.44F, 4.5F, 128, 2,
                    ScreenDrawer.makeLabelTexture(selectedTab == 256 ? ScreenDrawer.greenButtonImage : ScreenDrawer.normalButtonImage,
                            Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_mode), 50), true);
            tabX += step;
        }
        ScreenDrawer.addSpriteNode(width, height, tabX, -0.44F, 4.5F, 128, 3,
                ScreenDrawer.makeLabelTexture(selectedTab == 1024 ? ScreenDrawer.greenButtonImage : ScreenDrawer.normalButtonImage,
                        Engine.activity.getString(com.seldedor.sheed2.R.string.league_mode), 50), true);
        ScreenDrawer.addSpriteNode(width, height, tabX + step, -0.44F, 4.5F, 128, 1,
                ScreenDrawer.makeLabelTexture(selectedTab == 512 ? ScreenDrawer.greenButtonImage : ScreenDrawer.normalButtonImage,
                        Engine.activity.getString(com.seldedor.sheed2.R.string.story_mode), 50), true);
        // Settings (id 18) sits at the right edge, and the store (id 17) sits one icon plus a gap
        // to its left. The store image follows selectedTab 2048.
        float iconX = (GameRenderer.aspectRatio - 0.12F) * 0.5F - gap;
        ScreenDrawer.addSpriteNode(0.12F, 0.12F, iconX, -0.44F, 4.5F, 128, 18,
                createMaterial(spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_btn_settings, 1)),
                true);
        ScreenDrawer.addSpriteNode(0.12F, 0.12F, iconX - (gap + 0.12F), -0.44F, 4.5F, 128, 17,
                createMaterial(spriteShader,
                        TextureManager.loadTexture(selectedTab == 2048 ? com.seldedor.sheed2.R.raw.tex_btn_store
                                : com.seldedor.sheed2.R.raw.tex_btn_store_off, 1)), true);
        ScreenDrawer.openPage(selectedTab);
        ScreenDrawer.updateHudTick();
        // gameState 6 marks the menu. While it holds, exitToMenu resets the menu state instead of
        // clearing a battle.
        GameRenderer.gameState = 6;
    }

    /**
     * Advances one frame in this order: camera, mode timers and intro script, player energy and
     * HUD, barracks animation, AI spawning, units, projectiles, particles and the battle end
     * check.
     */
    public static void update() {
        int currentPhase = phase;
        cameraUpdate:
        {
            // Phase 2 holds the camera at its current pose and skips the bounds clamp below. Every
            // other phase reaches the clamp.
            if (currentPhase != 0) {
                if (currentPhase != 1) {
                    if (currentPhase == 2) {
                        camera.updatePose(cameraTarget, cameraPitch, zoomDistance);
                        break cameraUpdate;
                    }
                    if (currentPhase == 3) {
                        // Phase 3 zooms out at 50 units per second. Once past 56, play starts with
                        // a fresh music timer and the attack sound.
                        if ((zoomDistance = Engine.deltaTime * 50.0F + zoomDistance) > 56.0F) {
                            phase = 0;
                            SoundManager.lastMusicCheck = ServerProtocol.getAdjustedTime();
                            SoundManager.musicCheckInterval = 3000L;
                            SoundManager.play(SoundManager.startAttackSound, 1.0F, 1);
                            // At difficulty 2, a 10-second tooltip from the accessory-button
                            // tutorial text is shown near the left edge.
                            if (profile.difficulty == 2) {
                                String text = Engine.activity
                                        .getString(com.seldedor.sheed2.R.string.tut_for_accessory_button);
                                float tooltipX = 0.37F - GameRenderer.aspectRatio * 0.5F;
                                Motion tooltip = new Motion();
                                tooltip.age = 0.0F;
                                tooltip.duration = 10.0F;
                                tooltip.type = 6;
                                BitmapCanvas canvas = new BitmapCanvas();
                                BitmapCanvas background = ScreenDrawer.loadScaledBitmap(com.seldedor.sheed2.R.raw.img_bg_tut);
                                canvas.create(512, 256);
                                canvas.clear();
                                // The background is drawn into a 512 by 256 canvas and recycled at
                                // once, and the text is wrapped to 450 pixels wide.
                                canvas.drawBitmap(background.bitmap, 0, 0, 512, 256);
                                background.recycle();
                                canvas.setColor(Color.WHITE);
                                canvas.setTextStyle(46.0F, false, Paint.Align.CENTER);
                                ScreenDrawer.wrapTextLines(canvas, text, 450, 256, 60, 60);
                                tooltip.node = ScreenDrawer.addButtonNode(0.7F, 0.35F, tooltipX, 0.05F, 0.0F, 32, 0,
                                        createMaterial(spriteShader, TextureManager.createTexture(canvas.bitmap)), true);
                                ScreenDrawer.effectList.add(tooltip);
                            }
                        }
                    }
                } else {
                    // Phase 1 sweep: x moves toward targetX at 0.6 * zoom per second and stops
                    // within 0.1. Example: at zoom 40 the speed is 24 units per second.
                    float speed = zoomDistance * 0.6F;
                    float goal = targetX;
                    float x = cameraTarget.x;
                    if (goal - 0.1F > x) {
                        cameraTarget.x = Engine.deltaTime * speed + x;
                    } else if (goal + 0.1F < x) {
                        cameraTarget.x = x - Engine.deltaTime * speed;
                    }
                    // While the camera is farther than ((aspect - 1.5) / 2 + 1) * 18 from the goal
                    // (18 at aspect 1.5), it zooms out at 20 per second up to 56; otherwise it
                    // zooms in.
                    if (Math.abs(targetX - cameraTarget.x) > ((GameRenderer.aspectRatio - 1.5F) * 0.5F + 1.0F) * 18.0F) {
                        if ((zoomDistance = Engine.deltaTime * 20.0F + zoomDistance) > 56.0F) {
                            zoomDistance = 56.0F;
                        }
                    } else {
                        zoomDistance -= Engine.deltaTime * 20.0F;
                    }
                    // clampZoom returns true only when it holds the zoom at 35, so the sweep ends
                    // only when fully zoomed in and within 0.1 of targetX.
                    if (clampZoom()) {
                        float arrivalGoal = targetX;
                        float arrivalX = cameraTarget.x;
                        if (arrivalGoal - 0.1F < arrivalX && arrivalGoal + 0.1F > arrivalX) {
                            // Phase 2 starts the voice line at volume 0.8. If that fails,
                            // voicePlayer is set to null.
                            phase = 2;
                            if (SoundManager.soundEnabled) {
                                try {
                                    SoundManager.voicePlayer.setVolume(0.8F, 0.8F);
                                    SoundManager.voicePlayer.start();
                                } catch (Exception e) {
                                    SoundManager.voicePlayer = null;
                                }
                            }
                            // chargeLimit sets how many seconds phase 2 holds for each waveKind.
                            // An unlisted waveKind keeps the previous limit.
                            chargeTime = 0.0F;
                            switch (waveKind) {
                                case 1:
                                    chargeLimit = 12.0F;
                                    break;
                                case 2:
                                    chargeLimit = 5.5F;
                                    break;
                                case 3:
                                case 12:
                                    chargeLimit = 2.0F;
                                    break;
                                case 4:
                                    chargeLimit = 11.5F;
                                    break;
                                case 5:
                                case 18:
                                    chargeLimit = 1.5F;
                                    break;
                                case 6:
                                case 11:
                                    chargeLimit = 6.5F;
                                    break;
                                case 7:
                                    chargeLimit = 6.0F;
                                    break;
                                case 8:
                                    chargeLimit = 13.5F;
                                    break;
                                case 9:
                                    chargeLimit = 8.0F;
                                    break;
                                case 10:
                                    chargeLimit = 1.2F;
                                    break;
                                case 13:
                                    chargeLimit = 20.5F;
                                    break;
                                case 14:
                                case 19:
                                    chargeLimit = 9.7F;
                                    break;
                                case 15:
                                    chargeLimit = 3.0F;
                                    break;
                                case 16:
                                    chargeLimit = 18.5F;
                                    break;
                                case 17:
                                case 21:
                                    chargeLimit = 3.5F;
                                    break;
                                case 20:
                                    chargeLimit = 14.0F;
                                    break;
                                case 22:
                                    chargeLimit = 10.0F;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else if (pinching) {
                // prevTouchX holds both pointers' x at the start of the pinch and prevTouchY their
                // y. touchX and touchY hold the current x and y. Zoom shrinks by
                // (current span / start span - 1) * 1.5 * zoom. Example: fingers spreading from
                // 200 to 220 px at zoom 60 give 0.1 * 90 = 9, so zoom becomes 51.
                if (pinchReady) {
                    float rate = zoomDistance * 1.5F;
                    float startDx = prevTouchX[0] - prevTouchX[1];
                    float startDy = prevTouchY[0] - prevTouchY[1];
                    float startDistance = (float) Math.sqrt(startDy * startDy + startDx * startDx);
                    float stretch;
                    // A starting span of 1 pixel or less gives no stretch, so fingers that start
                    // almost together do not divide by a near-zero length. This method does not
                    // change the prevTouch values.
                    if (startDistance > 1.0F) {
                        float currentDx = touchX[0] - touchX[1];
                        float currentDy = touchY[0] - touchY[1];
                        stretch = (float) Math.sqrt(currentDy * currentDy + currentDx * currentDx) / startDistance - 1.0F;
                    } else {
                        stretch = 0.0F;
                    }
                    zoomDistance -= stretch * rate;
                    clampZoom();
                }
            } else if (dragging) {
                // rate is zoom * 140, so a farther camera pans further for the same finger motion.
                float rate = zoomDistance * 140.0F;
                float shift;
                if (dragHorizontal) {
                    // The horizontal drag offset is taken as a fraction of screenWidth, with a dead
                    // zone of ±dragEpsilon. The camera then moves shift * zoom * 140 per second.
                    shift = (touchX[0] - prevTouchX[0]) / screenWidth;
                    float epsilon = dragEpsilon;
                    if (shift < epsilon && shift > -epsilon) {
                        shift = 0.0F;
                    }
                } else {
                    shift = 0.0F;
                }
                // Vertical drags leave shift at 0, so only horizontal motion pans. Example: 30 px
                // on a 1200 px screen is 0.025; at zoom 60 and 1/60 s the camera moves 0.025 *
                // 8400 / 60 = 3.5.
                cameraTarget.x = shift * Engine.deltaTime * rate + cameraTarget.x;
            }
            // The upper bound is applied first and the lower bound second, so if the bounds cross,
            // the lower bound wins. Example at aspect 1.5 and zoom 60: x stays between enemyBase.x
            // + 30 and playerBase.x - 18.
            float maxX = cameraBound(false, zoomDistance);
            if (cameraTarget.x > maxX) {
                cameraTarget.x = maxX;
            }
            float minX = cameraBound(true, zoomDistance);
            if (cameraTarget.x < minX) {
                cameraTarget.x = minX;
            }
            float zoom = zoomDistance;
            // Height follows the zoom; zoom 60 gives y 15.
            cameraTarget.y = 0.25F * zoom;
            camera.updatePose(cameraTarget, cameraPitch, zoom);
        }

        // Per-mode work, keyed by the Lookup.ordinal result for mode.
        int modeCategory = Lookup.ordinal(mode);
        modeUpdate:
        {
            if (modeCategory != 0) {
                // idleTimer keeps counting past 30 while a request is pending or a menu is open,
                // so the check fires as soon as both clear. It resets only when the check fires.
                if (modeCategory == 1 && (idleTimer += Engine.deltaTime) > 30.0F && !ServerProtocol.requestPending
                        && ScreenDrawer.activeMenu == 0) {
                    idleTimer = 0.0F;
                    Unit hero = findUnit(2, false);
                    if (hero != null && !hero.isDead()) {
                        ServerProtocol.startRequest(7);
                    }
                }
            } else if (phase == 2) {
                // In category 0 phase 2, the voice player is released when the hold ends and the
                // script moves on.
                if ((chargeTime += Engine.deltaTime) > chargeLimit) {
                    if (SoundManager.soundEnabled) {
                        try {
                            SoundManager.voicePlayer.release();
                        } catch (Exception e) {
                            SoundManager.voicePlayer = null;
                        }
                    }
                    int nextWave;
                    boolean towardPlayer;
                    // Each step names the next waveKind and the sweep direction. Steps 3, 5, 6,
                    // 15, 17 and 19 end the script through phase 3, steps 12 and 21 end it while
                    // leaving 13 or 22 for checkBattleEnd, and unknown steps start play at once.
                    switch (waveKind) {
                        case 1:
                            nextWave = 2;
                            towardPlayer = false;
                            break;
                        case 2:
                        case 8:
                            nextWave = 3;
                            towardPlayer = false;
                            break;
                        case 3:
                        case 5:
                        case 6:
                        case 15:
                        case 17:
                        case 19:
                            phase = 3;
                            waveKind = 0;
                            break modeUpdate;
                        case 4:
                        case 9:
                            nextWave = 5;
                            towardPlayer = false;
                            break;
                        case 7:
                            nextWave = 8;
                            towardPlayer = true;
                            break;
                        case 10:
                            nextWave = 11;
                            towardPlayer = true;
                            break;
                        case 11:
                            nextWave = 12;
                            towardPlayer = false;
                            break;
                        case 12:
                            phase = 3;
                            waveKind = 13;
                            break modeUpdate;
                        case 14:
                            nextWave = 15;
                            towardPlayer = false;
                            break;
                        case 16:
                            nextWave = 17;
                            towardPlayer = false;
                            break;
                        case 18:
                            nextWave = 19;
                            towardPlayer = false;
                            break;
                        case 20:
                            nextWave = 21;
                            towardPlayer = false;
                            break;
                        case 21:
                            phase = 3;
                            waveKind = 22;
                            break modeUpdate;
                        default:
                            waveKind = 0;
                            phase = 0;
                            SoundManager.play(SoundManager.startAttackSound, 1.0F, 1);
                            break modeUpdate;
                    }
                    // The next step loads its voice and sweeps again through phase 1.
                    waveKind = nextWave;
                    SoundManager.loadVoice(nextWave);
                    phase = 1;
                    targetX = cameraBound(towardPlayer, 35.0F);
                }
            } else if (profile.difficulty == 1 && BillingHelper.battleResult == 0) {
                // At difficulty 1 with no result, a hand hint points at button 101 while the
                // player has fewer than 5 units and energy above kind 4's cost. Otherwise the hint
                // is removed.
                if (countUnits(false) < 5 && playerEnergy > Unit.getEnergyCost(4)) {
                    if (ScreenDrawer.bobbingSprite == null) {
                        Joint button = ScreenDrawer.findNodeById(101);
                        if (button != null) {
                            Vector3 buttonPosition = button.pivot;
                            ScreenDrawer.showHandHint(32, buttonPosition.x, buttonPosition.y, 4.0F);
                        }
                    }
                } else {
                    ScreenDrawer.removeHandHint();
                }
            }
        }

        // Energy and button refresh run only during play (phase 0) and before a positive result.
        if (BillingHelper.battleResult <= 0 && phase == 0) {
            // From 0, the pool fills to 12 in about 13.3 seconds.
            if ((playerEnergy = Engine.deltaTime * 0.9F + playerEnergy) > 12.0F) {
                playerEnergy = 12.0F;
            }
            // playCooldown counts up each frame. While it is below -0.01, the button refresh is
            // delayed.
            if (!((ScreenDrawer.playCooldown += Engine.deltaTime) < -0.01F)) {
                // The button id and unit kind pairs match the buttons added in startStage. Each
                // button is enabled when energy covers its kind's cost.
                ScreenDrawer.setItemButtonEnabled(101, 4, playerEnergy >= Unit.getEnergyCost(4));
                ScreenDrawer.setItemButtonEnabled(102, 5, playerEnergy >= Unit.getEnergyCost(5));
                ScreenDrawer.setItemButtonEnabled(103, 7, playerEnergy >= Unit.getEnergyCost(7));
                ScreenDrawer.setItemButtonEnabled(104, 6, playerEnergy >= Unit.getEnergyCost(6));
                ScreenDrawer.setItemButtonEnabled(105, 8, playerEnergy >= Unit.getEnergyCost(8));
                ScreenDrawer.setItemButtonEnabled(106, 13, playerEnergy >= Unit.getEnergyCost(13));
                ScreenDrawer.setItemButtonEnabled(107, 14, playerEnergy >= Unit.getEnergyCost(14));
                ScreenDrawer.setItemButtonEnabled(108, 15, playerEnergy >= Unit.getEnergyCost(15));
                // Buying is offered when energy is under 8 and coins are at least 50.
                boolean canBuy = playerEnergy < 8.0F && profile.coins >= 50;
                Joint buyButton = ScreenDrawer.findNodeById(110);
                // Only refresh the button when its hidden flag disagrees with the state.
                if (buyButton != null && (!canBuy || (buyButton.state & 0x10) != 0)
                        && (canBuy || (buyButton.state & 0x10) <= 0)) {
                    ScreenDrawer.makeFillCard(buyButton.mesh, canBuy);
                    int flags = buyButton.state;
                    // Clearing or setting 0x10 makes the stored state match canBuy, so the card is
                    // rebuilt only when that changes.
                    buyButton.state = canBuy ? flags & ~0x10 : flags | 0x10;
                }
            }
            // Cell i is lit when energy is at least i, so cell 0 is lit even at zero energy.
            // Example: energy 7.4 lights cells 0 to 7.
            for (int i = 0; i < 13; i++) {
                boolean lit = playerEnergy >= i;
                if ((!lit || (ScreenDrawer.energyCells[i].state & 0x10) != 0)
                        && (lit || (ScreenDrawer.energyCells[i].state & 0x10) <= 0)) {
                    // Rebuilds the cell mesh only when its 0x10 bit disagrees with lit, and then
                    // stores the new state.
                    ScreenDrawer.buildEnergyCell(ScreenDrawer.energyCells[i].mesh, i, lit);
                    Joint cell = ScreenDrawer.energyCells[i];
                    cell.state = lit ? cell.state & ~0x10 : cell.state | 0x10;
                }
            }
        }

        // Stage 1 plays the barracks front clip for 2 seconds, and then stage 2 plays the idle
        // clip. Both retarget with a 0.5 blend each frame, and other stages leave the animator
        // alone.
        int animationStage = LevelManager.stage;
        if (animationStage != 1) {
            if (animationStage == 2) {
                LevelManager.barracksAnimator.retarget(LevelManager.barracksIdleClip, 0.5F);
                LevelManager.barracksAnimator.update(Engine.deltaTime);
            }
        } else {
            LevelManager.barracksAnimator.retarget(LevelManager.barracksFrontClip, 0.5F);
            float delta = Engine.deltaTime;
            if ((LevelManager.stageTime += delta) > 2.0F) {
                LevelManager.stage = 2;
            }
            LevelManager.barracksAnimator.update(delta);
        }

        aiSpawn:
        {
            if (BillingHelper.battleResult <= 0 && phase == 0) {
                // Mode 3 countdown: notices appear at spawnRate - 21 and spawnRate - 11, and at
                // spawnRate every hero and companion gets a null target. With spawnRate 80 that is
                // 59, 69 and 80 seconds. waveNumber advances with each step, so none repeats.
                if (mode == 3) {
                    float elapsed = SpawnTable.spawnDelay + Engine.deltaTime;
                    SpawnTable.spawnDelay = elapsed;
                    float limit = SpawnTable.spawnRate;
                    if (elapsed > limit - 21.0F && SpawnTable.waveNumber == 0) {
                        SpawnTable.waveNumber++;
                        ScreenDrawer.showNotice(5, 3.0F, "20 "
                                + Engine.activity.getString(com.seldedor.sheed2.R.string.msg_sec_to_hero_attack), Color.YELLOW);
                    } else if (elapsed > limit - 11.0F && SpawnTable.waveNumber == 1) {
                        SpawnTable.waveNumber++;
                        ScreenDrawer.showNotice(5, 3.0F, "10 "
                                + Engine.activity.getString(com.seldedor.sheed2.R.string.msg_sec_to_hero_attack), Color.YELLOW);
                    } else if (elapsed > limit) {
                        if (SpawnTable.waveNumber == 2) {
                            SpawnTable.waveNumber++;
                            ScreenDrawer.showNotice(5, 3.0F,
                                    Engine.activity.getString(com.seldedor.sheed2.R.string.msg_heroes_attack), Color.YELLOW);
                            Unit hero = findUnit(2, true);
                            if (hero != null) {
                                hero.setTarget(null);
                            }
                            Unit companion = findUnit(3, true);
                            if (companion != null) {
                                companion.setTarget(null);
                            }
                            Unit playerHero = findUnit(2, false);
                            if (playerHero != null) {
                                playerHero.setTarget(null);
                            }
                            Unit playerCompanion = findUnit(3, false);
                            if (playerCompanion != null) {
                                playerCompanion.setTarget(null);
                            }
                        }
                    }
                }
                // With 5 or more living non-passive enemies, the AI neither gains energy, reports
                // status nor spawns.
                int aiCount = countUnits(true);
                if (aiCount < 5) {
                    int category = Lookup.ordinal(mode);
                    if (category != 0) {
                        if (category != 1) {
                            if (category == 2) {
                                int left = SpawnTable.energyRefills;
                                // Category 2 refills an emptied pool to 12 a limited number of
                                // times, counted down in SpawnTable.energyRefills.
                                if (left > 0 && SpawnTable.aiEnergy < 1.0F) {
                                    SpawnTable.aiEnergy = 12.0F;
                                    SpawnTable.energyRefills = left - 1;
                                }
                            }
                        } else {
                            // The gain rate itself grows by 0.07 per second. Past 2, a new wave is
                            // built and the rate drops back to 0.5; starting from 0.5 this takes
                            // about 21.4 seconds.
                            if ((SpawnTable.aiEnergyRate = Engine.deltaTime * 0.07F + SpawnTable.aiEnergyRate) > 2.0F) {
                                SpawnTable.waveNumber++;
                                SpawnTable.buildWave();
                                SpawnTable.aiEnergyRate = 0.5F;
                            }
                        }
                    } else if ((SpawnTable.spawnDelay += Engine.deltaTime) > SpawnTable.spawnRate) {
                        // In category 0, the first time spawnDelay passes spawnRate, the enemy
                        // leaders of kinds 10 and 12 get null targets. waveNumber then becomes 1,
                        // so this runs once.
                        int wave = SpawnTable.waveNumber;
                        if (wave == 0) {
                            SpawnTable.waveNumber = wave + 1;
                            Unit leader = findUnit(10, true);
                            if (leader != null) {
                                leader.setTarget(null);
                            }
                            Unit boss = findUnit(12, true);
                            if (boss != null) {
                                boss.setTarget(null);
                            }
                        }
                    }
                    // In this method aiEnergy is the AI's energy pool and aiEnergyRate its gain per
                    // second. The pool is capped at 12. With aiEnergyRate 0.9, an empty pool is full
                    // again after about 13.3 seconds.
                    float energy = SpawnTable.aiEnergy;
                    float energyRate = SpawnTable.aiEnergyRate;
                    float delta = Engine.deltaTime;
                    if ((SpawnTable.aiEnergy = energyRate * delta + energy) > 12.0F) {
                        SpawnTable.aiEnergy = 12.0F;
                    }
                    // Every 15 seconds a status line goes to the server. It carries aiEnergyRate times
                    // 100 and aiEnergy times 10 as integers (0.9 gives 90, 7.5 gives 75), followed
                    // by unit costs. In mode 1 it stops once spawnDelay has passed spawnRate.
                    if ((SpawnTable.statusTimer += delta) > 15.0F) {
                        SpawnTable.statusTimer = 0.0F;
                        if (mode != 1 || SpawnTable.spawnDelay < SpawnTable.spawnRate) {
                            int ratePercent = (int) (SpawnTable.aiEnergyRate * 100.0F);
                            ServerProtocol.enqueueCommand("6#" + ratePercent + "#90#1600#144#" + (int) (SpawnTable.aiEnergy * 10.0F)
                                    + "#" + Unit.getUnlockLevel(4) + "#" + Unit.getUnlockLevel(5) + "#" + Unit.getUnlockLevel(6) + "#"
                                    + Unit.getUnlockLevel(7) + "#" + Unit.getUnlockLevel(8) + "#" + Unit.getUnlockLevel(13) + "#"
                                    + Unit.getUnlockLevel(14) + "#" + Unit.getUnlockLevel(15) + "#" + Unit.getUnlockLevel(9) + "#"
                                    + Unit.getUnlockLevel(11));
                        }
                    }
                    // A paused AI saves until its pool exceeds 10 and then resumes. The pool keeps
                    // filling while paused, since the gain above runs first.
                    if (SpawnTable.paused) {
                        if (!(SpawnTable.aiEnergy > 10.0F)) {
                            break aiSpawn;
                        }
                        SpawnTable.paused = false;
                    }
                    // Decisions run every 0.55 seconds, and subtracting 0.55 keeps the leftover
                    // time.
                    if ((SpawnTable.decisionTimer += Engine.deltaTime) > 0.55F) {
                        int playerCount = countUnits(false);
                        SpawnTable.decisionTimer -= 0.55F;
                        // In mode 3, before started is set, a single AI unit facing at least 3
                        // player units makes the AI pause to save energy.
                        if (mode == 3 && !SpawnTable.started && aiCount == 1 && aiCount < playerCount - 1) {
                            SpawnTable.paused = true;
                            SpawnTable.started = true;
                        } else {
                            int selected = SpawnTable.selectedIndex;
                            // When no entry is selected (-1), a new one is picked instead.
                            if (selected != -1) {
                                Coordinate entry = SpawnTable.spawnEntries.get(selected);
                                float cost = Unit.getEnergyCost(entry.x);
                                float available = SpawnTable.aiEnergy;
                                // An entry that costs too much for now stays selected until the
                                // pool catches up.
                                if (cost <= available) {
                                    // Dropping below 1 clears started, so the mode 3 pause check
                                    // can fire again.
                                    if ((SpawnTable.aiEnergy = available - Unit.getEnergyCost(entry.x)) < 1.0F) {
                                        SpawnTable.started = false;
                                    }
                                    int kind = entry.x;
                                    if (kind == 14 || kind == 13 || kind == 15) {
                                        // Aim the spell at the player's front, or between two nearby units.
                                        Vector3 point = Engine.scratchVector2;
                                        // Scans units in list order. A passive kind-2 unit sets
                                        // the point until the first living non-passive player unit
                                        // takes over. Each later such unit looks back for an
                                        // earlier one within 10 in x, and if it finds one, aims at
                                        // the midpoint and stops. Example: player units at x 4 and
                                        // x 10 give x 7.
                                        int size = units.size();
                                        boolean found = false;
                                        search:
                                        for (int i = 0; i < size; i++) {
                                            Unit unit = units.get(i);
                                            if (Unit.isPassive(unit.kind)) {
                                                if (!found && unit.kind == 2) {
                                                    point.copyFrom(unit.position);
                                                    point.z = 0.0F;
                                                }
                                            } else if (!unit.isEnemy && !unit.isDead()) {
                                                if (!found) {
                                                    point.copyFrom(unit.position);
                                                    point.z = 0.0F;
                                                    found = true;
                                                }
                                                for (int j = i - 1; j >= 0; j--) {
                                                    Unit other = units.get(j);
                                                    if (!Unit.isPassive(other.kind) && !other.isEnemy && !other.isDead()
                                                            && Math.abs(other.position.x - unit.position.x) < 10.0F) {
                                                        point.z = 0.0F;
                                                        point.x = (other.position.x + unit.position.x) * 0.5F;
                                                        break search;
                                                    }
                                                }
                                            }
                                        }
                                        // Spell units go through spawnUnitAtPosition, with the
                                        // entry's y as their level.
                                        spawnUnitAtPosition(entry.x, entry.y, true, Engine.scratchVector2);
                                    } else {
                                        // Other kinds choose gear from the Lookup.ordinal result
                                        // for kind and from the entry's level.
                                        int level = entry.y;
                                        int mainCategory = Lookup.ordinal(kind);
                                        int mainLevel;
                                        int mainLow;
                                        mainPick:
                                        {
                                            mainRange:
                                            {
                                                // Main item: category 3 tries 4 down to 2.
                                                // Categories 4, 5 and 7 try 5 down to 3 from level
                                                // 5, else 4 down to 2. Category 6 takes 0, and other
                                                // categories take 1, as does any range where no
                                                // level fits the budget.
                                                if (mainCategory == 3) {
                                                    mainLevel = 4;
                                                    mainLow = 2;
                                                } else if (mainCategory == 4 || mainCategory == 5 || mainCategory == 7) {
                                                    if (level >= 5) {
                                                        mainLevel = 5;
                                                        mainLow = 3;
                                                    } else {
                                                        mainLevel = 4;
                                                        mainLow = 2;
                                                    }
                                                } else if (mainCategory == 6) {
                                                    mainLevel = 0;
                                                    break mainPick;
                                                } else {
                                                    break mainRange;
                                                }
                                                // Levels are tried from the highest down to the low
                                                // end. The first level taken is the one where
                                                // min(level, 3) times its upgrade cost is still
                                                // under the SpawnTable.gearBudget budget. Only one
                                                // upgrade cost is deducted. Example: level 4 costing
                                                // 100 needs a budget above 300 and leaves budget -
                                                // 100.
                                                for (; mainLevel >= mainLow; mainLevel--) {
                                                    // Example: level 2 priced 40 needs a budget above 80
                                                    // and leaves budget - 40. With the gearBudget of 0
                                                    // that startStage sets outside mode 3, no level with
                                                    // a price of 0 or more passes.
                                                    int multiplier = mainLevel > 3 ? 3 : mainLevel;
                                                    int upgrade = EquipmentRenderer.getPrice(
                                                            EquipmentRenderer.getMainItem(kind), mainLevel);
                                                    int budget = SpawnTable.gearBudget;
                                                    if (multiplier * upgrade < budget) {
                                                        SpawnTable.gearBudget = budget - upgrade;
                                                        break mainPick;
                                                    }
                                                }
                                            }
                                            mainLevel = 1;
                                        }
                                        int offhandCategory = Lookup.ordinal(kind);
                                        int offhandLevel;
                                        int offhandLow;
                                        offhandPick:
                                        {
                                            offhandRange:
                                            {
                                                // Offhand: category 3 tries 4 down to 2 from level
                                                // 5, else 3 down to 1. Category 5 tries 3 down to 1
                                                // below level 4, 4 down to 2 for levels 4 to 6, and
                                                // 5 down to 3 from 7. Other categories and
                                                // unaffordable ranges take 0.
                                                if (offhandCategory == 3) {
                                                    if (level >= 5) {
                                                        offhandLevel = 4;
                                                        offhandLow = 2;
                                                    } else {
                                                        offhandLevel = 3;
                                                        offhandLow = 1;
                                                    }
                                                } else if (offhandCategory == 5) {
                                                    if (level >= 4) {
                                                        if (level < 7) {
                                                            offhandLevel = 4;
                                                            offhandLow = 2;
                                                        } else {
                                                            offhandLevel = 5;
                                                            offhandLow = 3;
                                                        }
                                                    } else {
                                                        offhandLevel = 3;
                                                        offhandLow = 1;
                                                    }
                                                } else {
                                                    break offhandRange;
                                                }
                                                for (; offhandLevel >= offhandLow; offhandLevel--) {
                                                    int multiplier = offhandLevel > 3 ? 3 : offhandLevel;
                                                    int upgrade = EquipmentRenderer.getPrice(
                                                            EquipmentRenderer.getOffhandItem(kind), offhandLevel);
                                                    int budget = SpawnTable.gearBudget;
                                                    if (multiplier * upgrade < budget) {
                                                        SpawnTable.gearBudget = budget - upgrade;
                                                        break offhandPick;
                                                    }
                                                }
                                            }
                                            offhandLevel = 0;
                                        }
                                        int accessoryCategory = Lookup.ordinal(kind);
                                        int accessoryLow = 2;
                                        int accessoryLevel = 5;
                                        accessoryPick:
                                        {
                                            accessoryRange:
                                            {
                                                // Accessory: categories 3 and 5 try 4 down to 2 from
                                                // level 5, else 3 down to 1. Categories 4, 6 and 7
                                                // try 3 down to 1 below level 4, 4 down to 2 for
                                                // levels 4 to 6, and 5 down to 3 from 7. Other
                                                // categories and unaffordable ranges take 0.
                                                if (accessoryCategory == 3 || accessoryCategory == 5) {
                                                    if (level >= 5) {
                                                        accessoryLevel = 4;
                                                    } else {
                                                        accessoryLow = 1;
                                                        accessoryLevel = 3;
                                                    }
                                                } else if (accessoryCategory == 4 || accessoryCategory == 6
                                                        || accessoryCategory == 7) {
                                                    if (level < 4) {
                                                        accessoryLow = 1;
                                                        accessoryLevel = 3;
                                                    } else if (level < 7) {
                                                        accessoryLevel = 4;
                                                    } else {
                                                        accessoryLow = 3;
                                                    }
                                                } else {
                                                    break accessoryRange;
                                                }
                                                for (; accessoryLevel >= accessoryLow; accessoryLevel--) {
                                                    int multiplier = accessoryLevel > 3 ? 3 : accessoryLevel;
                                                    int upgrade = EquipmentRenderer.getPrice(
                                                            EquipmentRenderer.getAccessoryItem(kind), accessoryLevel);
                                                    int budget = SpawnTable.gearBudget;
                                                    if (multiplier * upgrade < budget) {
                                                        SpawnTable.gearBudget = budget - upgrade;
                                                        break accessoryPick;
                                                    }
                                                }
                                            }
                                            accessoryLevel = 0;
                                        }
                                        // Main, then offhand, then accessory draw from the same
                                        // budget, so an early expensive pick can leave later slots
                                        // at 0.
                                        spawnUnit(kind, level, mainLevel, offhandLevel, accessoryLevel, true);
                                    }
                                    // Each spawn is followed by a fresh pick from the table.
                                    SpawnTable.pickEntry();
                                }
                            } else {
                                SpawnTable.pickEntry();
                            }
                        }
                    }
                }
            }
        }

        // Units run after spawning, so a unit added this frame takes its first step now.
        updateUnits();
        // Walks backward so that removal keeps unvisited indexes valid. Finished sprites are
        // removed on the frame after they are marked.
        for (int i = projectiles.size() - 1; i > -1; i--) {
            Sprite sprite = projectiles.get(i);
            if (sprite.finished) {
                projectiles.remove(i);
            } else {
                // A projectile older than 1.5 seconds is marked finished, whether or not it hit.
                if ((sprite.age += Engine.deltaTime) > 1.5F) {
                    sprite.finished = true;
                }
                // Only free-flying sprites (null transform) move; held ones stay with their unit.
                if (sprite.transform == null) {
                    Unit target = sprite.target;
                    if (target != null) {
                        Vector3 targetPosition = target.position;
                        Vector3 velocity = sprite.velocity;
                        Vector3 position = sprite.position;
                        // Velocity aims at a point 6.5 above the target's position and is
                        // normalized. When the value normalize returns is under 1.6, the hit
                        // lands.
                        velocity.x = targetPosition.x - position.x;
                        velocity.y = targetPosition.y + 6.5F - position.y;
                        velocity.z = targetPosition.z - position.z;
                        if (velocity.normalize() < 1.6F) {
                            // Kind 3 heals: amount is added and capped at maxHitpoints. Once the
                            // patient is no longer damaged, every same-side unit targeting it
                            // drops that target.
                            if (sprite.kind == 3) {
                                ServerProtocol.queueHitCommand(sprite.ownerId, sprite.target.id, (int) sprite.amount,
                                        (int) sprite.ownerRate, sprite.ownerFlags);
                                Unit healed = sprite.target;
                                healed.stats.hitpoints += sprite.amount;
                                healed.showHealthBar();
                                Unit patient = sprite.target;
                                LevelStats stats = patient.stats;
                                float health = stats.hitpoints;
                                float maxHealth = stats.maxHitpoints;
                                if (health > maxHealth) {
                                    stats.hitpoints = maxHealth;
                                }
                                if (!patient.isDamaged()) {
                                    Unit recovered = sprite.target;
                                    int size = units.size();
                                    for (int j = 0; j < size; j++) {
                                        Unit healer = units.get(j);
                                        Unit healerTarget = healer.target;
                                        if (healerTarget != null && healer.isEnemy == recovered.isEnemy
                                                && healerTarget == recovered) {
                                            healer.target = null;
                                        }
                                    }
                                }
                            } else {
                                // Other kinds damage: the hit is queued with the effective value,
                                // and then takeDamage decides between death and showing the health
                                // bar.
                                Unit struck = sprite.target;
                                ServerProtocol.queueHitCommand(sprite.ownerId, struck.id,
                                        (int) struck.stats.effectiveValue(sprite.amount), (int) sprite.ownerRate, sprite.ownerFlags);
                                if (sprite.target.stats.takeDamage(sprite.amount)) {
                                    sprite.target.die();
                                } else {
                                    sprite.target.showHealthBar();
                                }
                            }
                            sprite.finished = true;
                        }
                    }
                    // Position advances by velocity times speed times frame time.
                    Vector3 position = sprite.position;
                    Vector3 velocity = sprite.velocity;
                    float speed = sprite.speed;
                    float delta = Engine.deltaTime;
                    // At speed 60 and 1/60 s, a projectile moves one velocity length per frame; a
                    // sprite without a target keeps its last velocity.
                    position.x = velocity.x * speed * delta + position.x;
                    position.y = velocity.y * speed * delta + position.y;
                    position.z = velocity.z * speed * delta + position.z;
                }
            }
        }
        // Particles update first, then the particle system, the end check and the HUD. Music
        // updates only during play.
        updateParticles();
        ParticleSystem.update();
        checkBattleEnd();
        ScreenDrawer.updateFrame();
        if (phase == 0) {
            SoundManager.updateMusic();
        }
        // battleTime accumulates only while no result is set.
        if (BillingHelper.battleResult == 0) {
            BillingHelper.battleTime += Engine.deltaTime;
        }
    }

    /**
     * Counts living non-passive units on one side. AI spawning, the tutorial hint and the mode 3
     * pause check compare the count with 5 or with the other side's count.
     */
    public static int countUnits(boolean isEnemy) {
        int count = 0;
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = units.get(i);
            if (!Unit.isPassive(unit.kind) && !unit.isDead() && isEnemy == unit.isEnemy) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws one frame; drawOverlay adds the HUD nodes on top.
     */
    public static void render(boolean drawOverlay) {
        Transform cam = camera;
        Matrix4 view = cam.view;
        Vector3 eye = cam.position;
        Vector3 target = cam.target;
        Vector3 up = cam.axis;
        // Build the look-at view matrix.
        float forwardX = target.x - eye.x;
        float forwardY = target.y - eye.y;
        float forwardZ = target.z - eye.z;
        float forwardLength = (float) Math.sqrt(forwardZ * forwardZ + (forwardY * forwardY + forwardX * forwardX));
        if (forwardLength != 0.0F) {
            forwardX /= forwardLength;
            forwardY /= forwardLength;
            forwardZ /= forwardLength;
        }
        float upY = up.y;
        float upZ = up.z;
        // side = up x forward, normalized, and trueUp = forward x side, which keeps the three axes
        // orthogonal even when axis is not.
        float sideX = upY * forwardZ - forwardY * upZ;
        float upX = up.x;
        float sideY = upZ * forwardX - forwardZ * upX;
        float sideZ = upX * forwardY - upY * forwardX;
        float sideLength = (float) Math.sqrt(sideZ * sideZ + (sideY * sideY + sideX * sideX));
        if (sideLength != 0.0F) {
            sideX /= sideLength;
            sideY /= sideLength;
            sideZ /= sideLength;
        }
        float trueUpX = forwardY * sideZ - sideY * forwardZ;
        float trueUpY = forwardZ * sideX - sideZ * forwardX;
        float trueUpZ = sideY * forwardX - sideX * forwardY;
        // Rows 0 to 2 hold side, up and forward, and indices 3, 7 and 11 hold the eye expressed in
        // that basis. The billboards below use the same translation slots.
        float[] values = view.values;
        values[0] = sideX;
        values[4] = trueUpX;
        values[8] = forwardX;
        values[12] = 0.0F;
        values[1] = sideY;
        values[5] = trueUpY;
        values[9] = forwardY;
        values[13] = 0.0F;
        values[2] = sideZ;
        values[6] = trueUpZ;
        values[10] = forwardZ;
        values[14] = 0.0F;
        float eyeX = eye.x;
        float eyeY = eye.y;
        float eyeZ = eye.z;
        values[3] = -(sideZ * eyeZ + (sideY * eyeY + sideX * eyeX));
        values[7] = -(trueUpZ * eyeZ + (trueUpY * eyeY + trueUpX * eyeX));
        values[11] = -(forwardZ * eyeZ + (forwardY * eyeY + forwardX * eyeX));
        values[15] = 1.0F;
        CameraMatrices matrices = Engine.cameraMatrices;
        // The camera's projection is stored in Engine.cameraMatrices, and viewProjection is
        // rebuilt from view and projection before any plane is read from it.
        Matrix4 projection = matrices.projection = cam.projection;
        (matrices.view = cam.view).multiply(projection, matrices.viewProjection);
        // The billboard rotation is copied only when particles exist to use it.
        if (renderer.particles.size() > 0) {
            camera.view.copyRotationTo(BillboardBatch.billboardMatrix);
        }

        // Frustum planes from the view-projection matrix.
        float[] clip = Engine.cameraMatrices.viewProjection.values;
        // Each plane combines row 3 of viewProjection with row 0 or row 1 and is negated, so with
        // this layout a point inside the plane gives a negative distance.
        frustumLeft.normalX = -(clip[12] + clip[0]);
        frustumLeft.normalY = -(clip[13] + clip[1]);
        frustumLeft.normalZ = -(clip[14] + clip[2]);
        frustumLeft.offset = -(clip[15] + clip[3]);
        // Storing one over the normal's length lets the sphere tests below multiply instead of
        // normalizing the planes.
        clipInvLeft = 1.0F / (float) Math.sqrt(frustumLeft.normalZ * frustumLeft.normalZ
                + (frustumLeft.normalY * frustumLeft.normalY + frustumLeft.normalX * frustumLeft.normalX));
        frustumRight.normalX = -(clip[12] - clip[0]);
        frustumRight.normalY = -(clip[13] - clip[1]);
        frustumRight.normalZ = -(clip[14] - clip[2]);
        frustumRight.offset = -(clip[15] - clip[3]);
        clipInvRight = 1.0F / (float) Math.sqrt(frustumRight.normalZ * frustumRight.normalZ
                + (frustumRight.normalY * frustumRight.normalY + frustumRight.normalX * frustumRight.normalX));
        frustumBottom.normalX = -(clip[12] + clip[4]);
        frustumBottom.normalY = -(clip[13] + clip[5]);
        frustumBottom.normalZ = -(clip[14] + clip[6]);
        frustumBottom.offset = -(clip[15] + clip[7]);
        clipInvBottom = 1.0F / (float) Math.sqrt(frustumBottom.normalZ * frustumBottom.normalZ
                + (frustumBottom.normalY * frustumBottom.normalY + frustumBottom.normalX * frustumBottom.normalX));
        frustumTop.normalX = -(clip[12] - clip[4]);
        frustumTop.normalY = -(clip[13] - clip[5]);
        frustumTop.normalZ = -(clip[14] - clip[6]);
        frustumTop.offset = -(clip[15] - clip[7]);
        clipInvTop = 1.0F / (float) Math.sqrt(frustumTop.normalZ * frustumTop.normalZ
                + (frustumTop.normalY * frustumTop.normalY + frustumTop.normalX * frustumTop.normalX));

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Terrain is lit from straight above, and then the light switches to the camera's view
        // direction for the rest of the frame.
        light.direction.set(0.0F, -1.0F, 0.0F);
        LevelManager.levelRoot.draw(LevelManager.terrainTransform);
        Transform lookCamera = camera;
        Vector3 look = Engine.scratchVector3;
        look.x = lookCamera.target.x - lookCamera.position.x;
        look.y = lookCamera.target.y - lookCamera.position.y;
        look.z = lookCamera.target.z - lookCamera.position.z;
        look.normalize();
        light.direction.copyFrom(Engine.scratchVector3);

        // Free-flying projectiles: Lookup categories 0 and 1 draw the arrow mesh and leave a
        // trail, and categories 2 and 3 emit particles through ParticleSystem.emit with false and
        // true.
        int projectileCount = projectiles.size();
        for (int i = 0; i < projectileCount; i++) {
            Sprite sprite = projectiles.get(i);
            if (sprite.transform == null) {
                int category = Lookup.ordinal(sprite.kind);
                if (category != 0 && category != 1) {
                    if (category != 2) {
                        if (category == 3) {
                            ParticleSystem.emit(sprite, true);
                        }
                    } else {
                        ParticleSystem.emit(sprite, false);
                    }
                } else {
                    Vector3 position = sprite.position;
                    Engine.translationMatrix.translate(position.x, position.y, position.z);
                    sprite.body.multiply(Engine.translationMatrix, Engine.modelMatrix);
                    tempMaterials[0] = sprite.model;
                    sprite.node.assignMaterials(tempMaterials);
                    sprite.node.draw(Engine.modelMatrix);
                    // emitTimer keeps the remainder, so trail particles come about every 0.02
                    // seconds but at most one per frame; at 60 frames per second most frames emit
                    // one.
                    float trail = sprite.emitTimer + Engine.deltaTime;
                    sprite.emitTimer = trail;
                    if (trail > 0.02F) {
                        sprite.emitTimer = trail - 0.02F;
                        Vector3 trailPosition = sprite.position;
                        float[] trailParticle = ParticleSystem.createParticle(trailPosition.x, trailPosition.y,
                                trailPosition.z, 0.3F);
                        ParticleSystem.debris.add(trailParticle);
                    }
                }
            }
        }

        // Entities are drawn blended, and only when their bounding sphere is not wholly outside
        // any of the four planes. Example: a signed distance of 3 against radius 2 culls the
        // entity, and -5 keeps it.
        GLES20.glEnable(GLES20.GL_BLEND);
        int entityCount = LevelManager.entities.size();
        for (int i = 0; i < entityCount; i++) {
            GameState object = LevelManager.entities.get(i);
            BoundingSphere bounds = object.bounds;
            if (frustumLeft.distance(bounds.center) * clipInvLeft < bounds.radius
                    && frustumRight.distance(bounds.center) * clipInvRight < bounds.radius
                    && frustumBottom.distance(bounds.center) * clipInvBottom < bounds.radius
                    && frustumTop.distance(bounds.center) * clipInvTop < bounds.radius) {
                object.model.draw(object.matrix);
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);

        int unitCount = units.size();
        for (int i = 0; i < unitCount; i++) {
            Unit unit = units.get(i);
            // Animators advance before culling, so off-screen units keep animating.
            Animator animator = unit.player;
            if (animator != null) {
                animator.update(Engine.deltaTime);
            }
            BoundingSphere bounds = unit.bounds;
            if (!(frustumLeft.distance(bounds.center) * clipInvLeft < bounds.radius
                    && frustumRight.distance(bounds.center) * clipInvRight < bounds.radius
                    && frustumBottom.distance(bounds.center) * clipInvBottom < bounds.radius
                    && frustumTop.distance(bounds.center) * clipInvTop < bounds.radius)) {
                continue;
            }
            // The shadow is drawn blended with depth writes off, so it writes no depth that could
            // hide later draws. Units in aiState 4 get no shadow.
            if (unit.aiState != 4) {
                GLES20.glDepthMask(false);
                GLES20.glEnable(GLES20.GL_BLEND);
                Vector3 position = unit.position;
                composeTransform(position.x, 0.5F, position.z, 0.0F, 0.0F, 0.0F, 7.0F, 1.0F, 7.0F, Engine.modelMatrix);
                shadowMesh.draw(Engine.modelMatrix);
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glDepthMask(true);
            }
            int kind = unit.kind;
            // Kinds 14 and 15 keep their mesh materials. Kinds 13, 14 and 15 draw blended, with
            // emissive[0] taken from unit.phase.
            if (kind != 14 && kind != 15) {
                tempMaterials[0] = unit.skin;
                unit.model.assignMaterials(tempMaterials);
            }
            if (kind != 13 && kind != 14 && kind != 15) {
                unit.model.draw(unit.transform);
            } else {
                GLES20.glEnable(GLES20.GL_BLEND);
                unit.skin.emissive[0] = unit.phase;
                unit.model.draw(unit.transform);
                GLES20.glDisable(GLES20.GL_BLEND);
            }
            // Each equipment piece gets its own material. Types 10 and 5 pose a skeleton from the
            // owner's first animation time while the owner is in aiState 3, and from time 0
            // otherwise.
            int equipmentCount = unit.attachedEquipment.size();
            for (int j = 0; j < equipmentCount; j++) {
                EquipmentRenderer piece = unit.attachedEquipment.get(j);
                tempMaterials[0] = piece.batch;
                piece.model.assignMaterials(tempMaterials);
                int slot = piece.type;
                if (slot == 10 || slot == 5) {
                    Unit owner = piece.owner;
                    if (owner.aiState == 3) {
                        ParticleParams frame = owner.player.first();
                        piece.clip.evaluate(frame.time);
                        piece.skeleton.apply();
                    } else {
                        piece.clip.evaluate(0.0F);
                        piece.skeleton.apply();
                    }
                }
                // localTransform multiplied by transform places each piece.
                piece.localTransform.multiply(piece.transform, Engine.modelMatrix);
                piece.model.draw(Engine.modelMatrix);
            }
            // Category 2 needs a projectileModel and attaches to joint "j18" of Unit.queenModel.
            // Category 4 also draws its held sprite and attaches to "j3" of Unit.archerModel. Other
            // categories draw no prop.
            int category = Lookup.ordinal(unit.kind);
            SceneLoader prop;
            if (category != 2) {
                if (category != 4) {
                    continue;
                }
                Sprite held = unit.projectile;
                if (held != null) {
                    held.body.multiply(held.transform, Engine.modelMatrix);
                    tempMaterials[0] = held.model;
                    held.node.assignMaterials(tempMaterials);
                    held.node.draw(Engine.modelMatrix);
                }
                tempMaterials[0] = unit.projectileModel;
                Unit.archerArrowBundle.assignMaterials(tempMaterials);
                Unit.archerArrowPose.multiply(Unit.archerModel.findNode("j3").worldTransform, Engine.modelMatrix);
                prop = Unit.archerArrowBundle;
            } else {
                RenderBatch weapon = unit.projectileModel;
                if (weapon == null) {
                    continue;
                }
                tempMaterials[0] = weapon;
                Unit.queenArrowBundle.assignMaterials(tempMaterials);
                Unit.queenArrowPose.multiply(Unit.queenModel.findNode("j18").worldTransform, Engine.modelMatrix);
                prop = Unit.queenArrowBundle;
            }
            prop.draw(Engine.modelMatrix);
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        int particleCount = renderer.particles.size();
        // Depth writes are off while particles draw. Type 5 goes first and then the rest, all
        // through the one shared material, whose color and texture are overwritten for each
        // particle.
        if (particleCount > 0) {
            GLES20.glDepthMask(false);
            for (int i = 0; i < particleCount; i++) {
                Particle particle = renderer.particles.get(i);
                // Type 5 hangs from its source: a billboard at the source position, scaled 3.2 by
                // 0.55, forms the base, and the particle's own position offsets from it.
                if (particle.type == 5) {
                    Engine.translationMatrix.copy(BillboardBatch.billboardMatrix);
                    float[] translation = Engine.translationMatrix.values;
                    Vector3 anchor = particle.source.position;
                    translation[3] = anchor.x;
                    translation[7] = anchor.y;
                    translation[11] = anchor.z;
                    Engine.scaleMatrix.scale(3.2F, 0.55F, 1.0F);
                    Engine.scaleMatrix.multiply(Engine.translationMatrix, tmpMatrix);
                    BillboardBatch batch = renderer;
                    Matrix4 base = tmpMatrix;
                    Engine.rotationMatrix.rotateX(0.0F);
                    Vector3 position = particle.position;
                    Engine.translationMatrix.translate(position.x, position.y, position.z);
                    Vector3 size = particle.size;
                    Engine.scaleMatrix.scale(size.x, size.y, 1.0F);
                    Engine.rotationMatrix.multiply(Engine.scaleMatrix, Engine.modelMatrix);
                    Engine.modelMatrix.multiply(Engine.translationMatrix, Engine.tempMatrix);
                    Engine.tempMatrix.multiply(base, Engine.modelMatrix);
                    RenderBatch material = batch.material;
                    float[] color = material.emissive;
                    float[] particleColor = particle.color;
                    color[0] = particleColor[0];
                    color[1] = particleColor[1];
                    color[2] = particleColor[2];
                    color[3] = particleColor[3];
                    material.setChannel(0, particle.texture);
                    DrawBatch drawBatch = BillboardBatch.drawBatch;
                    drawBatch.material = batch.material;
                    drawBatch.draw(Engine.modelMatrix);
                }
            }
            for (int i = 0; i < particleCount; i++) {
                Particle particle = renderer.particles.get(i);
                // Other particles are billboards at their own position, scaled by their size.
                if (particle.type != 5) {
                    BillboardBatch batch = renderer;
                    Engine.translationMatrix.copy(BillboardBatch.billboardMatrix);
                    Engine.rotationMatrix.rotateX(0.0F);
                    float[] translation = Engine.translationMatrix.values;
                    Vector3 position = particle.position;
                    translation[3] = position.x;
                    translation[7] = position.y;
                    translation[11] = position.z;
                    Vector3 size = particle.size;
                    Engine.scaleMatrix.scale(size.x, size.y, 1.0F);
                    Engine.rotationMatrix.multiply(Engine.scaleMatrix, Engine.tempMatrix);
                    Engine.tempMatrix.multiply(Engine.translationMatrix, Engine.modelMatrix);
                    RenderBatch material = batch.material;
                    float[] color = material.emissive;
                    float[] particleColor = particle.color;
                    color[0] = particleColor[0];
                    color[1] = particleColor[1];
                    color[2] = particleColor[2];
                    color[3] = particleColor[3];
                    material.setChannel(0, particle.texture);
                    DrawBatch drawBatch = BillboardBatch.drawBatch;
                    drawBatch.material = batch.material;
                    drawBatch.draw(Engine.modelMatrix);
                }
            }
            GLES20.glDepthMask(true);
        }
        // ParticleSystem draws its own lists after these while blending is still on.
        ParticleSystem.render();
        if (drawOverlay) {
            ScreenDrawer.drawNodes();
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Builds text such as "1 day 2 hour" from localized unit words. shortForm stops after two
     * parts. Seconds show only under an hour or with showSeconds, and a zero second count is left
     * off when an earlier part exists.
     */
    public static String formatDuration(long millis, boolean showSeconds, boolean shortForm) {
        boolean hasPart = false;
        // Decided from the original value, before any part is subtracted.
        boolean underHour = millis < 3600000L;
        long days = millis / 86400000L;
        String text = "";
        int parts;
        if (days > 0L) {
            millis -= 86400000L * days;
            text = days + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.day);
            hasPart = true;
            parts = 1;
        } else {
            parts = 0;
        }
        long hours = millis / 3600000L;
        if (hours > 0L) {
            if (hasPart) {
                text = text + " ";
            }
            millis -= 3600000L * hours;
            text = text + hours + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.hour);
            parts++;
            hasPart = true;
        }
        // Example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second. shortForm returns after
        // the day and hour; without it, seconds appear only if showSeconds is set.
        if (shortForm && parts == 2) {
            return text;
        }
        long minutes = millis / 60000L;
        if (minutes > 0L) {
            if (hasPart) {
                text = text + " ";
            }
            millis -= 60000L * minutes;
            text = text + minutes + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.minute);
            parts++;
            hasPart = true;
        }
        if (shortForm && parts == 2) {
            return text;
        }
        long seconds = millis / 1000L;
        // Under an hour, seconds always show: 0 gives "0" plus the second word, and 65000 gives 1
        // minute 5 seconds.
        if (seconds >= 0L && (underHour || showSeconds)) {
            if (hasPart) {
                if (seconds == 0L) {
                    return text;
                }
                text = text + " ";
            }
            text = text + seconds + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.second);
        }
        return text;
    }

    // Keeps the zoom in range; true when it hit the near limit.
    public static boolean clampZoom() {
        // A zoom above 70 is brought back to 70, but the method returns false in that case.
        float zoom = zoomDistance;
        if (zoom < 35.0F) {
            zoomDistance = 35.0F;
            return true;
        }
        if (zoom > 70.0F) {
            zoomDistance = 70.0F;
        }
        return false;
    }

    /**
     * Multiplies scale, then rotation, then translation in the order given to Matrix4.multiply and
     * writes the result into out. It uses Engine.translationMatrix, rotationMatrix, scaleMatrix
     * and tempMatrix as scratch, so their previous contents are lost.
     */
    public static void composeTransform(float x, float y, float z, float rotationX, float rotationY, float rotationZ,
            float scaleX, float scaleY, float scaleZ, Matrix4 out) {
        Engine.translationMatrix.translate(x, y, z);
        Engine.rotationMatrix.setEulerRotation(rotationX, rotationY, rotationZ, 1);
        Engine.scaleMatrix.scale(scaleX, scaleY, scaleZ);
        Engine.scaleMatrix.multiply(Engine.rotationMatrix, Engine.tempMatrix);
        Engine.tempMatrix.multiply(Engine.translationMatrix, out);
    }

    /**
     * towardPlayer gives the lower x bound: enemyBase.x plus a span that grows with zoom
     * and aspect. Otherwise it gives the upper bound from playerBase.x. At aspect 1.5 and
     * zoom 35 the offsets are +17.5 and -10.5.
     */
    public static float cameraBound(boolean towardPlayer, float zoom) {
        // At aspect 2.0 the factors become 0.75 and 0.55, so zoom 40 gives enemyBase.x + 30 and
        // playerBase.x - 22.
        if (towardPlayer) {
            float baseX = LevelManager.enemyBase.x;
            return ((GameRenderer.aspectRatio - 1.5F) * 0.5F + 0.5F) * zoom + baseX;
        }
        return LevelManager.playerBase.x - ((GameRenderer.aspectRatio - 1.5F) * 0.5F + 0.3F) * zoom;
    }

    /**
     * checkBattleEnd reads BillingHelper.battleResult as the result; 0 or less means the battle
     * goes on. After an event is sent, battleResultSent is set, so later calls return early and the
     * event goes out once. A busy ServerProtocol only defers the event to a later frame.
     */
    public static void checkBattleEnd() {
        // Category 2 reports any positive result as event 14, category 1 reports only result 1 as
        // event 7, and category 0 reports as event 11.
        int category = Lookup.ordinal(mode);
        int event;
        if (category != 0) {
            if (category != 1) {
                if (category != 2 || BillingHelper.battleResult <= 0 || BillingHelper.battleResultSent
                        || ServerProtocol.requestPending) {
                    return;
                }
                ScreenDrawer.removeNodesByFlag(16);
                event = 14;
            } else {
                if (BillingHelper.battleResult != 1 || BillingHelper.battleResultSent || ServerProtocol.requestPending) {
                    return;
                }
                ScreenDrawer.removeNodesByFlag(16);
                event = 7;
            }
        } else {
            int result = BillingHelper.battleResult;
            if (result <= 0) {
                return;
            }
            // A result of 2 with waveKind 13 or 22 plays that step's voice sweep instead of
            // reporting, and the phase 0 check starts it once. When the hold ends, update sets
            // waveKind to 0, and a later call sends the event.
            if (result == 2) {
                int wave = waveKind;
                if (wave == 13 || wave == 22) {
                    if (phase == 0) {
                        SoundManager.loadVoice(wave);
                        phase = 1;
                        targetX = cameraBound(waveKind == 13, 35.0F);
                        ScreenDrawer.clearPendingActions();
                    }
                    return;
                }
            }
            if (BillingHelper.battleResultSent || ServerProtocol.requestPending) {
                return;
            }
            // HUD nodes with flag 16 are removed before the request starts.
            ScreenDrawer.removeNodesByFlag(16);
            event = 11;
        }
        ServerProtocol.startRequest(event);
        BillingHelper.battleResultSent = true;
        ScreenDrawer.clearPendingActions();
    }

    /**
     * Ages each particle and animates color[0] by type. A particle already past its lifetime at
     * the start of a frame is removed, so it lasts one frame beyond its lifetime.
     */
    public static void updateParticles() {
        for (int i = renderer.particles.size() - 1; i > -1; i--) {
            Particle particle = renderer.particles.get(i);
            float age = particle.age;
            float lifetime = particle.lifetime;
            if (age > lifetime) {
                renderer.particles.remove(i);
            } else {
                float delta = Engine.deltaTime;
                float newAge = age + delta;
                particle.age = newAge;
                int type = particle.type;
                // Types other than 0, 1, 5 and 10 only age.
                if (type != 0) {
                    if (type != 1 && type != 5) {
                        if (type == 10) {
                            // Type 10 falls with gravity of 20 per second squared and fades
                            // color[0] over its last quarter.
                            Vector3 velocity = particle.velocity;
                            float velocityY = velocity.y -= 20.0F * delta;
                            Vector3 position = particle.position;
                            position.x = velocity.x * delta + position.x;
                            position.y = velocityY * delta + position.y;
                            position.z = velocity.z * delta + position.z;
                            float progress = newAge / lifetime;
                            float[] color = particle.color;
                            if (progress > 0.75F) {
                                color[0] = 1.0F - (progress - 0.75F) * 4.0F;
                            } else {
                                color[0] = 1.0F;
                            }
                        }
                    } else {
                        // Types 1 and 5 hold color[0] at 1 for 70% of their life and then fade at
                        // 3.33 per lifetime, reaching about 0 at the end.
                        float[] color = particle.color;
                        if (newAge < lifetime * 0.7F) {
                            color[0] = 1.0F;
                        } else {
                            color[0] = 1.0F - (newAge / lifetime - 0.7F) * 3.33F;
                        }
                    }
                } else {
                    // Type 0 rises 4 per second and fades color[0] over its second half; at 75% of
                    // its life color[0] is 0.5.
                    float progress = newAge / lifetime;
                    if (progress > 0.5F) {
                        particle.color[0] = 1.0F - (progress - 0.5F) * 2.0F;
                    } else {
                        particle.color[0] = 1.0F;
                    }
                    Vector3 position = particle.position;
                    position.y = delta * 4.0F + position.y;
                }
            }
        }
    }

    /**
     * Makes a material for a shader with the texture in channel 0. Diffuse and ambient channels 1
     * to 3 and all emissive channels start at 1, while index 0 of diffuse and ambient keeps its
     * default.
     */
    public static RenderBatch createMaterial(ShaderProgram shader, Texture texture) {
        RenderBatch material = new RenderBatch();
        material.shader = shader;
        material.putChannel(0, texture);
        float[] diffuse = material.diffuse;
        diffuse[1] = 1.0F;
        diffuse[2] = 1.0F;
        diffuse[3] = 1.0F;
        float[] ambient = material.ambient;
        ambient[1] = 1.0F;
        ambient[2] = 1.0F;
        ambient[3] = 1.0F;
        float[] color = material.emissive;
        color[0] = 1.0F;
        color[1] = 1.0F;
        color[2] = 1.0F;
        color[3] = 1.0F;
        return material;
    }

    /**
     * Groups story levels: 1-7 give tier 2, 8-15 tier 3, 16-23 tier 4, 24-31 tier 5, 32 tier 6,
     * and anything else 0.
     */
    public static int tierOf(int level) {
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return 2;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return 3;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return 4;
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                return 5;
            case 32:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Under 10 ms is free. Up to an hour costs one per whole minute plus 1; beyond an hour, 60
     * plus one per 90 seconds past the hour, plus 1. Examples: 30 minutes costs 31, exactly an
     * hour 61, and 2 hours 101.
     */
    public static int speedUpCost(long millis) {
        if (millis < 10L) {
            return 0;
        }
        int cost;
        if (millis > 3600000L) {
            cost = (int) ((millis - 3600000L) / 90000L) + 60;
        } else {
            cost = (int) (millis / 60000L);
        }
        cost++;
        return cost;
    }

    /**
     * Returns the first slot in the list with the given id, or null.
     */
    public static Slot findSlot(int slotId, ArrayList<Slot> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Slot slot = list.get(i);
            if (slot.id == slotId) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Rating change from the opponent's league rating, with profile.wins as own rating. A win
     * gives (difference + 130) / 20, capped at 20 and floored at 0, then divided by 6, 4 or 2
     * above 4500, 4000 or 3500. A loss gives 0 below 50, else (difference - 130) / 20 clamped to
     * the range -20 to 0.
     */
    public static int ratingChange(boolean won) {
        int opponentRating = ServerProtocol.leagueInfo.rating;
        int ownRating = profile.wins;
        int difference = opponentRating - ownRating;
        int change = -20;
        int loss = 0;
        int gain = 20;
        if (won) {
            difference += 130;
            // Example: equal ratings of 1000 give 130 / 20 = 6, and at 3800 that halves to 3.
            int steps = difference / 20;
            if (steps <= 20) {
                gain = steps;
            }
            if (gain < 0) {
                change = 0;
            } else {
                change = gain;
            }
            if (ownRating > 4500) {
                change /= 6;
            } else if (ownRating > 4000) {
                change /= 4;
            } else if (ownRating > 3500) {
                change /= 2;
            }
        } else {
            if (ownRating < 50) {
                return 0;
            }
            // Example: equal ratings give -130 / 20 = -6. An opponent 1000 below gives -56, which
            // is held at -20, and a positive step count gives 0.
            difference -= 130;
            int steps = difference / 20;
            if (steps <= 0) {
                loss = steps;
            }
            if (loss >= -20) {
                change = loss;
            }
        }
        return change;
    }

    /**
     * skinned follows whether a skeleton is given, and dirty forces loadOptions to be applied
     * again.
     */
    public static void setSkeleton(Skeleton skeleton) {
        RenderState state = loadOptions;
        state.enabled = skeleton != null;
        // mode is set to 3 whether or not a skeleton is given.
        state.mode = 3;
        state.skeleton = skeleton;
        state.dirty = true;
    }

    /**
     * Returns an integer from min to max with both ends included; max at or below min returns min.
     * Example for 1 to 4: the range is 4, so random * 4 truncates to 0 through 3.
     */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        double random = Math.random();
        double range = max - min + 1;
        return min + (int) (random * range);
    }

    /**
     * Draws from 1 to max until the value differs from excluded.
     */
    public static int randomExcept(int max, int excluded) {
        int value;
        do {
            value = randomInt(1, max);
        } while (value == excluded);
        return value;
    }

    /**
     * Leaves for the logo screen. It resets the menu if the menu is showing and otherwise clears
     * the battle, then optionally sends event 19 or 2, and sets gameState 2.
     */
    public static void exitToMenu(boolean notifyServer, boolean useAlternateEvent) {
        if (GameRenderer.gameState == 6) {
            ScreenDrawer.resetMenuState();
        } else {
            clearBattle();
        }
        ScreenDrawer.showLogo();
        if (notifyServer) {
            ServerProtocol.startRequest(useAlternateEvent ? 19 : 2);
        }
        GameRenderer.gameState = 2;
    }

    /**
     * Tier times 5, or four times that when level equals profile.difficulty. Example: level 10 is
     * tier 3, so 15, or 60.
     */
    public static int rewardFor(int level) {
        int reward = tierOf(level) * 5;
        return level == profile.difficulty ? reward * 4 : reward;
    }

    /**
     * Compact clock text with no zero padding: days end in a comma, and hours and minutes end in
     * colons. Minutes print whenever hours do. Examples: 3661000 gives 1:1:1, 61000 gives 1:1, and
     * 86405000 gives 1,5.
     */
    public static String formatClock(long millis) {
        long days = millis / 86400000L;
        String text = "";
        if (days > 0L) {
            millis -= 86400000L * days;
            text = days + ",";
        }
        long hours = millis / 3600000L;
        if (hours > 0L) {
            millis -= 3600000L * hours;
            text = text + hours + ":";
        }
        long minutes = millis / 60000L;
        if (minutes > 0L || hours > 0L) {
            millis -= 60000L * minutes;
            text = text + minutes + ":";
        }
        return text + String.valueOf(millis / 1000L);
    }
}
