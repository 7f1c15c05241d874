/*
 * Drives one battle unit from spawn to death, and holds the static tables the rest of the game
 * reads about unit kinds. setUnitType must run first: it loads the family's shared model and clips
 * into static fields once, then gives the instance its model, skin, scale, stats and an Animator
 * started on the idle clip. Each frame, update dispatches by kind to updateWith or updateFight,
 * which move the unit by aiState, start swings through tryStartAttack and updateAnimation, and
 * resolve them in updateMeleeAttack or updateRangedAttack. steer only sets turn bits in flags,
 * which applyTurn and moveForward read later. All units share Battle.units, Battle.projectiles,
 * the Engine scratch vectors and matrices and the SoundManager pick counters, and die unhooks a
 * unit from the unit and projectile lists.
 */
package app.texture;

import app.graphics.AnimationClip;
import app.graphics.Animator;
import app.graphics.BillingHelper;
import app.graphics.Engine;
import app.graphics.BoundingSphere;
import app.graphics.Lookup;
import app.graphics.Matrix4;
import app.graphics.ParticleParams;
import app.graphics.BillboardBatch;
import app.graphics.RenderBatch;
import app.graphics.SceneLoader;
import app.graphics.Skeleton;
import app.graphics.Texture;
import app.graphics.TextureManager;
import app.graphics.Vector3;
import app.graphics.Particle;

import com.seldedor.game.ScreenDrawer;
import com.seldedor.game.ServerProtocol;

import java.util.ArrayList;

/**
 * Every field is public and is written by several methods here in a fixed sequence each frame, and
 * no method here synchronizes access.
 */
public final class Unit {
    /**
     * Holds the raw value passed to setUnitType. Most switches here go through
     * Lookup.ordinal(kind), while isPassive, setSkin, showHealthBar and the mode 2 checks in die
     * and updateFight compare the raw value directly.
     */
    public int kind;
    public boolean isEnemy;
    public boolean isRanged;
    /**
     * Per-kind base matrix filled in setUnitType with the family's scale, or for beasts a scale
     * combined with a small downward shift. update combines it each frame with facing and position
     * into localTransform.
     */
    public Matrix4 transform = new Matrix4();
    /**
     * Rebuilt by update every frame. It feeds computeBounds and is the root passed to
     * transformRoot before a projectile is placed at a bone.
     */
    public Matrix4 localTransform = new Matrix4();
    public SceneLoader model;
    public RenderBatch skin;
    public Vector3 position = new Vector3();
    public Vector3 direction = new Vector3();
    public Vector3 targetPoint = new Vector3();
    public BoundingSphere bounds = new BoundingSphere();
    public LevelStats stats = new LevelStats();
    public int id;
    /**
     * Accumulates deltaTime in updateMeleeAttack. One spark is queued each time it passes 0.1, and
     * 0.1 is then subtracted so the leftover time carries into the next frame.
     */
    public float particleTimer = 0.0f;
    /**
     * Filled by addEquipment in call order. updateRangedAttack takes the level of the first entry
     * with type 10 as the archer's projectile slot.
     */
    public ArrayList<EquipmentRenderer> attachedEquipment = new ArrayList<>();
    public float facing = 0.0f;
    /**
     * Collision radius used by the overlap push in update. updateWith sets it to 1 or 2 and
     * updateFight to 1, 2 or 3 depending on aiState, so the pushing distance changes when a unit
     * starts attacking.
     */
    public float radius = 1.5f;
    public float attackRange;
    /**
     * Serves several uses: the thunder flash strength and the freeze fade in update, and the
     * seconds counter that advance adds deltaTime to before it sinks the unit.
     */
    public float phase = 0.0f;
    public float scale = 1.0f;
    /**
     * Holds the last attack pick from updateAnimation, which passes it as the second argument to
     * Battle.randomExcept on the next swing. Single-clip kinds store 0.
     */
    public int currentAnim = 0;
    /**
     * State read by updateWith and updateFight through Lookup.ordinal. isDead tests for the value
     * 4, and units with it are skipped by findTarget, findAlly and the overlap push. Thunder and
     * freeze units get 4 as soon as setUnitType runs.
     */
    public int aiState = 1;
    public Unit target = null;
    /**
     * Starts at 5. setUnitType sets 3 for some types, die sets 2 on the unit that takes over,
     * setTarget writes 8 or 6, and isTargetNear writes 12. findTarget skips opponents in 8 and,
     * with preferAttacker, returns at once an opponent in 7 that targets the caller.
     */
    public int animState = 5;
    /**
     * Seconds since spawn for the thunder flash in update, compared against 0.3. isTargetNear also
     * resets it to 0.
     */
    public float timer;
    /**
     * Once-per-swing guard. updateAnimation clears it at each new swing, and the melee hit and the
     * queen, healer and wizard shots set it when they fire.
     */
    public boolean effectSpawned = false;
    /**
     * healthBar and healthBarFill are set together by showHealthBar and cleared together by die,
     * and by update once the bar's age passes its lifetime. isTargetNear acts only while healthBar
     * is non-null.
     */
    public Particle healthBar = null;
    public Particle healthBarFill = null;
    /**
     * An archer holds a nocked arrow here between 0.25 and 0.71 of endTime, while the other ranged
     * kinds set and clear it within one call. updateRangedAttack does not leave the attack state
     * while it is non-null, and die clears it.
     */
    public Sprite projectile = null;
    /**
     * addEquipment sets it from Sprite.getVariantModel for equipment types 10 and 5 only. Other
     * types leave it unchanged.
     */
    public RenderBatch projectileModel = null;
    /**
     * Bit mask. steer sets bit 1 when nearly aligned, 32 when far off, and 2 or 4 for the turn
     * side. applyTurn reads 1, 2 and 4, moveForward reads 32, and bits 8 and 16 decide attack
     * entry and exit. No method here clears any bit.
     */
    public int flags;
    /**
     * setUnitType creates it for every type except thunder, whose branch returns before any
     * Animator is made, so player stays null for that type.
     */
    public Animator player = null;

    /**
     * Shared per-family assets. A null model means the family is not loaded yet. setUnitType tests
     * only the model, then loads the model, the Skeleton and all the clips in one block, so the
     * other statics of a family are filled once that block has finished.
     */
    public static SceneLoader heroModel = null;
    public static Skeleton heroSet;
    public static AnimationClip heroRun;
    public static AnimationClip heroIdle;
    public static AnimationClip heroAttack01;
    public static AnimationClip heroAttack02;
    public static AnimationClip heroAttack03;
    public static AnimationClip heroAttack04;
    public static AnimationClip heroDeath01;
    public static AnimationClip heroDeath02;
    public static AnimationClip heroDeath03;

    public static SceneLoader queenModel = null;
    public static SceneLoader queenArrowBundle;
    public static Matrix4 queenArrowPose;
    public static Skeleton queenSet;
    public static AnimationClip queenRun;
    public static AnimationClip queenIdle;
    public static AnimationClip queenShoot;
    public static AnimationClip queenDeath01;
    public static AnimationClip queenDeath02;
    public static AnimationClip queenDeath03;

    public static SceneLoader spearmanModel = null;
    public static Skeleton spearmanSet;
    public static AnimationClip spearmanRun;
    public static AnimationClip spearmanIdle;
    public static AnimationClip spearmanAttack01;
    public static AnimationClip spearmanAttack02;
    public static AnimationClip spearmanAttack03;
    public static AnimationClip spearmanDeath01;
    public static AnimationClip spearmanDeath02;

    public static SceneLoader archerModel = null;
    public static SceneLoader archerArrowBundle;
    public static Matrix4 archerArrowPose;
    public static Skeleton archerSet;
    public static AnimationClip archerRun;
    public static AnimationClip archerIdle;
    public static AnimationClip archerAttack;
    public static AnimationClip archerDeath01;
    public static AnimationClip archerDeath02;
    public static AnimationClip archerDeath03;

    public static SceneLoader axemanModel = null;
    public static Skeleton axemanSet;
    public static AnimationClip axemanRun;
    public static AnimationClip axemanIdle;
    public static AnimationClip axemanAttack01;
    public static AnimationClip axemanAttack02;
    public static AnimationClip axemanAttack03;
    public static AnimationClip axemanAttack04;
    public static AnimationClip axemanDeath01;
    public static AnimationClip axemanDeath02;

    public static SceneLoader healerModel = null;
    public static Skeleton healerSet;
    public static AnimationClip healerRun;
    public static AnimationClip healerIdle;
    public static AnimationClip healerHeal;
    public static AnimationClip healerDeath01;
    public static AnimationClip healerDeath02;

    public static SceneLoader wizardModel = null;
    public static Skeleton wizardSet;
    public static AnimationClip wizardRun;
    public static AnimationClip wizardIdle;
    public static AnimationClip wizardAttack01;
    public static AnimationClip wizardDeath01;
    public static AnimationClip wizardDeath02;
    public static AnimationClip wizardDeath03;

    public static SceneLoader trollModel = null;
    public static Skeleton trollSet;
    public static AnimationClip trollWalk;
    public static AnimationClip trollIdle;
    public static AnimationClip trollAttack01;
    public static AnimationClip trollAttack02;
    public static AnimationClip trollDeath01;
    public static AnimationClip trollDeath02;

    public static SceneLoader beastModel = null;
    public static Skeleton beastSet;
    public static AnimationClip beastWalk;
    public static AnimationClip beastIdle;
    public static AnimationClip beastAttack01;
    public static AnimationClip beastAttack02;
    public static AnimationClip beastDeath01;
    public static AnimationClip beastDeath02;

    public static SceneLoader thunderModel = null;
    public static SceneLoader freezeModel = null;
    public static Skeleton freezeSet;
    public static AnimationClip freezeAnim;

    /**
     * The unit's local forward axis, +Z. update turns it by facing into direction.
     */
    public static final Vector3 forwardAxis = new Vector3(0.0f, 0.0f, 1.0f);
    /**
     * Scratch stats that update rewrites for the aura kinds each frame before copying its score or
     * rate into nearby allies. Its values are current only right after setLevel in the same call.
     */
    public static LevelStats sharedStats = new LevelStats();
    /**
     * Shared by all units, so at most one attack voice plays per 1000 ms of
     * ServerProtocol.getAdjustedTime across the whole battle. The weapon sound before it is not
     * throttled.
     */
    public static long lastSoundTime = 0L;

    /**
     * Starts a new attack swing. It plays the weapon sound and maybe a voice line, then picks the
     * attack clip for the unit's family and resets effectSpawned. It then rewinds the current clip
     * or switches to the new one, and sets the rate and hold time. tryStartAttack and the chaining
     * branches of updateMeleeAttack and updateRangedAttack call it.
     */
    public final void updateAnimation() {
        // volume depends on this unit's position and scales both sounds. The weapon sound plays on
        // every swing whatever the voice throttle says.
        float volume = SoundManager.volumeFor(this.position);
        SoundManager.playWeaponSound(this.kind, volume);
        attackSound: {
            // The check and the stamp happen together, so a voice that is skipped later for low
            // volume, disabled sound or an unmatched kind still uses up the 1000 ms window.
            // Example: calls at 0, 400 and 1100 ms can play only at 0 and 1100.
            if (ServerProtocol.getAdjustedTime() - Unit.lastSoundTime > 1000L) {
                Unit.lastSoundTime = ServerProtocol.getAdjustedTime();
                int kind = this.kind;
                if (SoundManager.soundEnabled) {
                    // 0.6 times 0.8 gives 0.48, so the voice plays only when volume is at least
                    // about 0.21. A volume of 0.2 gives 0.096 and is dropped.
                    float soundVolume = volume * 0.6f * 0.8f;
                    if (!(soundVolume < 0.1f)) {
                        int soundId;
                        switch (Lookup.ordinal(kind)) {
                            case 1: {
                                // The pick is stored back in SoundManager.lastHeroAttack before
                                // the switch, so it is passed to randomExcept next time even if no
                                // sound plays. A pick outside 1 to 3 leaves the labelled block
                                // without playing anything.
                                int pick = Battle.randomExcept(3, SoundManager.lastHeroAttack);
                                SoundManager.lastHeroAttack = pick;
                                switch (pick) {
                                    case 1: {
                                        soundId = SoundManager.heroAttack1Sound;
                                        break;
                                    }
                                    case 2: {
                                        soundId = SoundManager.heroAttack2Sound;
                                        break;
                                    }
                                    case 3: {
                                        soundId = SoundManager.heroAttack3Sound;
                                        break;
                                    }
                                    default: {
                                        break attackSound;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                int pick = Battle.randomExcept(3, SoundManager.lastSpearmanAttack);
                                SoundManager.lastSpearmanAttack = pick;
                                switch (pick) {
                                    case 1: {
                                        soundId = SoundManager.spearmanAttack1Sound;
                                        break;
                                    }
                                    case 2: {
                                        soundId = SoundManager.spearmanAttack2Sound;
                                        break;
                                    }
                                    case 3: {
                                        soundId = SoundManager.spearmanAttack3Sound;
                                        break;
                                    }
                                    default: {
                                        break attackSound;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                int pick = Battle.randomExcept(3, SoundManager.lastArcherAttack);
                                SoundManager.lastArcherAttack = pick;
                                switch (pick) {
                                    case 1: {
                                        soundId = SoundManager.archerAttack1Sound;
                                        break;
                                    }
                                    case 2: {
                                        soundId = SoundManager.archerAttack2Sound;
                                        break;
                                    }
                                    default: {
                                        break attackSound;
                                    }
                                }
                                break;
                            }
                            case 5: {
                                int pick = Battle.randomExcept(3, SoundManager.lastAxemanAttack);
                                SoundManager.lastAxemanAttack = pick;
                                switch (pick) {
                                    case 1: {
                                        soundId = SoundManager.axemanAttack1Sound;
                                        break;
                                    }
                                    case 2: {
                                        soundId = SoundManager.axemanAttack2Sound;
                                        break;
                                    }
                                    case 3: {
                                        soundId = SoundManager.axemanAttack3Sound;
                                        break;
                                    }
                                    default: {
                                        break attackSound;
                                    }
                                }
                                break;
                            }
                            case 6: {
                                soundId = SoundManager.healSound;
                                break;
                            }
                            case 7: {
                                soundId = SoundManager.spellSound;
                                break;
                            }
                            // Two ordinals share one sound set here, and also in the clip, death
                            // sound and death clip switches below, so both kinds sound and animate
                            // alike.
                            case 8:
                            case 9: {
                                int pick = Battle.randomExcept(3, SoundManager.lastTrollAttack);
                                SoundManager.lastTrollAttack = pick;
                                switch (pick) {
                                    case 1: {
                                        soundId = SoundManager.trollAttack1Sound;
                                        break;
                                    }
                                    case 2: {
                                        soundId = SoundManager.trollAttack2Sound;
                                        break;
                                    }
                                    case 3: {
                                        soundId = SoundManager.trollAttack3Sound;
                                        break;
                                    }
                                    default: {
                                        break attackSound;
                                    }
                                }
                                break;
                            }
                            case 10:
                            case 11: {
                                int pick = Battle.randomExcept(3, SoundManager.lastBeastAttack);
                                SoundManager.lastBeastAttack = pick;
                                switch (pick) {
                                    case 1: {
                                        soundId = SoundManager.beastAttack1Sound;
                                        break;
                                    }
                                    case 2: {
                                        soundId = SoundManager.beastAttack2Sound;
                                        break;
                                    }
                                    case 3: {
                                        soundId = SoundManager.beastAttack3Sound;
                                        break;
                                    }
                                    default: {
                                        break attackSound;
                                    }
                                }
                                break;
                            }
                            default: {
                                break attackSound;
                            }
                        }
                        // Reached only after a branch above assigned soundId. Every branch without
                        // a sound leaves through break attackSound, which keeps soundId definitely
                        // assigned here.
                        SoundManager.soundPool.play(soundId, soundVolume, soundVolume, 1, 0, 1.0f);
                    }
                }
            }
        }

        // Chooses the clip for the swing. Families with several attack clips draw a pick from
        // Battle.randomExcept with the previous currentAnim, and families with one clip use it and
        // record pick 0. An unmatched pick or ordinal returns without touching currentAnim,
        // effectSpawned or the animator.
        int pick;
        AnimationClip clip;
        switch (Lookup.ordinal(this.kind)) {
            case 1: {
                pick = Battle.randomExcept(4, this.currentAnim);
                switch (pick) {
                    case 1: {
                        clip = Unit.heroAttack01;
                        break;
                    }
                    case 2: {
                        clip = Unit.heroAttack02;
                        break;
                    }
                    case 3: {
                        clip = Unit.heroAttack03;
                        break;
                    }
                    case 4: {
                        clip = Unit.heroAttack04;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 2: {
                clip = Unit.queenShoot;
                pick = 0;
                break;
            }
            case 3: {
                pick = Battle.randomExcept(3, this.currentAnim);
                switch (pick) {
                    case 1: {
                        clip = Unit.spearmanAttack01;
                        break;
                    }
                    case 2: {
                        clip = Unit.spearmanAttack02;
                        break;
                    }
                    case 3: {
                        clip = Unit.spearmanAttack03;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 4: {
                clip = Unit.archerAttack;
                pick = 0;
                break;
            }
            case 5: {
                pick = Battle.randomExcept(4, this.currentAnim);
                switch (pick) {
                    case 1: {
                        clip = Unit.axemanAttack01;
                        break;
                    }
                    case 2: {
                        clip = Unit.axemanAttack02;
                        break;
                    }
                    case 3: {
                        clip = Unit.axemanAttack03;
                        break;
                    }
                    case 4: {
                        clip = Unit.axemanAttack04;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 6: {
                clip = Unit.healerHeal;
                pick = 0;
                break;
            }
            case 7: {
                clip = Unit.wizardAttack01;
                pick = 0;
                break;
            }
            case 8:
            case 9: {
                pick = Battle.randomExcept(2, this.currentAnim);
                switch (pick) {
                    case 1: {
                        clip = Unit.trollAttack01;
                        break;
                    }
                    case 2: {
                        clip = Unit.trollAttack02;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 10:
            case 11: {
                pick = Battle.randomExcept(2, this.currentAnim);
                switch (pick) {
                    case 1: {
                        clip = Unit.beastAttack01;
                        break;
                    }
                    case 2: {
                        clip = Unit.beastAttack02;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            default: {
                return;
            }
        }

        // effectSpawned must be cleared here. updateMeleeAttack and updateRangedAttack fire the hit or
        // projectile only while it is false.
        this.currentAnim = pick;
        this.effectSpawned = false;
        // Setting the play position to clip.min replays the same clip from its start instead of
        // blending into itself.
        if (this.player.first().clip == clip) {
            this.player.first().time = clip.min;
            return;
        }

        Animator player = this.player;
        // While the animator is blending, its segments are discarded and the clip starts alone.
        // Otherwise retarget crossfades into it over 0.2, shorter than the 0.3 used for idle, run
        // and death.
        if (player.blending) {
            player.segments.clear();
            player.running = true;
            player.blending = false;
            this.player.addSegment(clip);
        } else {
            player.retarget(clip, 0.2f);
        }

        // Scales below 1 slow the swing, and larger scales do not speed it up. Example: totalRate
        // 90 and scale 0.5 give 90 / 60 * 0.5 = 0.75, while with scale 2 the rate stays at 1.5.
        float speedFactor = !(this.scale < 1.0f) ? 1.0f : this.scale;
        this.player.setRate(this.stats.getTotalRate() / 60.0f * speedFactor);
        // The hold sits 0.01 before the end, which is still above the max - 0.02 end test in
        // updateMeleeAttack and updateRangedAttack, so that test can fire on a held clip.
        this.player.setHoldTime(clip.max - 0.01f);
    }

    /**
     * Kills this unit. It unhooks the unit from every unit and projectile, retires its health bar,
     * plays a death sound, applies the mode and side outcome and any coin reward, then plays a
     * death clip held on its last frame and sets aiState 4. updateMeleeAttack calls it when
     * takeDamage returns true.
     */
    public final void die() {
        int unitCount = Battle.units.size();
        // Every unit aiming at this one loses its target, including the attacker whose
        // updateMeleeAttack is calling die, so callers must not read their target after this call.
        for (int i = 0; i < unitCount; i++) {
            Unit unit = Battle.units.get(i);
            if (unit.target == this) {
                unit.target = null;
            }
        }

        int projectileCount = Battle.projectiles.size();
        // Projectiles aimed at this unit are left with a null target.
        for (int i = 0; i < projectileCount; i++) {
            Sprite sprite = Battle.projectiles.get(i);
            if (sprite.target == this) {
                sprite.target = null;
            }
        }

        this.target = null;
        // showHealthBar always sets healthBar and healthBarFill together, so the fill is non-null
        // whenever the bar is. Both particles get age 10 before being released, and update
        // treats age above lifetime as finished.
        Particle aura = this.healthBar;
        if (aura != null) {
            aura.age = 10f;
            this.healthBarFill.age = 10f;
            this.healthBar = null;
            this.healthBarFill = null;
        }

        // Death sounds use 0.6 without the 0.8 factor and priority 2, so they play from a volume
        // of about 0.167 upward and are not throttled by lastSoundTime.
        int kind = this.kind;
        float volume = SoundManager.volumeFor(this.position);
        deathSound: {
            if (SoundManager.soundEnabled) {
                float soundVolume = volume * 0.6f;
                if (!(soundVolume < 0.1f)) {
                    int soundId;
                    switch (Lookup.ordinal(kind)) {
                        case 1: {
                            soundId = SoundManager.heroDeathSound;
                            break;
                        }
                        case 3: {
                            soundId = SoundManager.spearmanDeathSound;
                            break;
                        }
                        case 4: {
                            soundId = SoundManager.archerDeathSound;
                            break;
                        }
                        case 5: {
                            soundId = SoundManager.axemanDeathSound;
                            break;
                        }
                        case 6: {
                            soundId = SoundManager.healerDeathSound;
                            break;
                        }
                        case 7: {
                            soundId = SoundManager.wizardDeathSound;
                            break;
                        }
                        case 8:
                        case 9: {
                            soundId = SoundManager.trollDeathSound;
                            break;
                        }
                        case 10:
                        case 11: {
                            soundId = SoundManager.beastDeathSound;
                            break;
                        }
                        default: {
                            break deathSound;
                        }
                    }
                    SoundManager.soundPool.play(soundId, soundVolume, soundVolume, 2, 0, 1.0f);
                }
            }
        }

        // coinCount starts at 10, the cap on the number of coin particles below.
        int mode = Battle.mode;
        int coinCount = 10;
        outcome: {
            // In mode 2, kinds 12 and 10 hand over to a new unit placed through
            // LevelManager.placeAtBase. Example: waveNumber 3 spawns kind 10 with 7 as the second
            // spawnUnit argument, and waveNumber 9 spawns kind 12 with 4. Either way aiEnergyRate
            // rises by 0.7, a big burst shows, and break outcome skips the battle-end branch
            // below.
            if (mode == 2) {
                int ownKind = this.kind;
                if (ownKind == 12 || ownKind == 10) {
                    // the next wave's boss takes over
                    int wave = SpawnTable.waveNumber;
                    int nextKind;
                    if (wave < 9) {
                        wave += 4;
                        nextKind = 10;
                    } else {
                        wave -= 5;
                        nextKind = 12;
                    }
                    Unit next = Battle.spawnUnit(nextKind, wave, 1, 0, 0, true);
                    LevelManager.placeAtBase(true, false, next.position);
                    next.animState = 2;
                    SpawnTable.aiEnergyRate += 0.7f;
                    this.spawnBurst(true);
                    break outcome;
                }
            }

            // Other mode 2 enemies only add a small burst. Otherwise kinds 10, 2 and 12 end the
            // battle: every unit's target is cleared and battleResult becomes 2 if this unit was
            // an enemy, 1 if not. Once battleResult is above 0, findTarget and findAlly return
            // null. Kind 3 passes isPassive but is excluded here.
            if (mode == 2 && this.isEnemy) {
                this.spawnBurst(false);
            } else if (Unit.isPassive(this.kind) && this.kind != 3) {
                int count = Battle.units.size();
                for (int i = 0; i < count; i++) {
                    Battle.units.get(i).target = null;
                }

                if (this.isEnemy) {
                    BillingHelper.battleResult = 2;
                } else {
                    BillingHelper.battleResult = 1;
                }

                ScreenDrawer.removeHandHint();
            }
        }

        // Coins are paid only for enemies, and only while the unit returned by Battle.findUnit(2,
        // false) exists and is alive.
        if (this.isEnemy) {
            Unit hero = Battle.findUnit(2, false);
            if (hero != null && !hero.isDead()) {
                int reward;
                switch (Lookup.ordinal(this.kind)) {
                    case 1:
                    case 2:
                    case 11: {
                        reward = 5;
                        break;
                    }
                    case 3:
                    case 4: {
                        reward = 2;
                        break;
                    }
                    case 5:
                    case 7:
                    case 9:
                    case 10: {
                        reward = 4;
                        break;
                    }
                    case 6: {
                        reward = 1;
                        break;
                    }
                    case 8: {
                        reward = 3;
                        break;
                    }
                    default: {
                        reward = 0;
                        break;
                    }
                }

                // Example: level 6 and reward 4 give 24 coins and 24 / 4 = 6 coin particles. 80
                // coins give 20, above 10, so 10 particles remain, and 3 coins give 0, raised to
                // 1. The particle count therefore runs from 1 to 10, while the amount paid is
                // never cut.
                int coins = this.stats.level * reward;
                Battle.profile.gems += coins;
                BillingHelper.coinsEarned += coins;
                ScreenDrawer.drawCoinBar();
                int quarter = coins / 4;
                if (quarter <= 10) {
                    coinCount = quarter;
                }

                if (coinCount < 1) {
                    coinCount = 1;
                }

                Vector3 origin = this.position;
                for (int i = 0; i < coinCount; i++) {
                    Particle coin = Battle.renderer.spawnParticle(origin.x, origin.y, origin.z, 3f, 10, ScreenDrawer.coinTexture);
                    // Each coin gets an upward speed from 16 to 25 and sideways speeds from -7 to
                    // 7 on x and z, all whole numbers from Battle.randomInt.
                    coin.velocity.y = Battle.randomInt(16, 25);
                    coin.velocity.x = Battle.randomInt(-7, 7);
                    coin.velocity.z = Battle.randomInt(-7, 7);
                    coin.size.set(2f, 2f, 2f);
                }

                BillingHelper.killCount++;
            }
        }

        // The death clip is drawn at random from the family's two or three clips. Unlike
        // updateAnimation, nothing stops the same clip being drawn twice in a row.
        AnimationClip clip;
        switch (Lookup.ordinal(this.kind)) {
            case 1: {
                switch (Battle.randomInt(1, 3)) {
                    case 1: {
                        clip = Unit.heroDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.heroDeath02;
                        break;
                    }
                    case 3: {
                        clip = Unit.heroDeath03;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 2: {
                switch (Battle.randomInt(1, 3)) {
                    case 1: {
                        clip = Unit.queenDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.queenDeath02;
                        break;
                    }
                    case 3: {
                        clip = Unit.queenDeath03;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 3: {
                switch (Battle.randomInt(1, 2)) {
                    case 1: {
                        clip = Unit.spearmanDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.spearmanDeath02;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 4: {
                switch (Battle.randomInt(1, 3)) {
                    case 1: {
                        clip = Unit.archerDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.archerDeath02;
                        break;
                    }
                    case 3: {
                        clip = Unit.archerDeath03;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 5: {
                switch (Battle.randomInt(1, 2)) {
                    case 1: {
                        clip = Unit.axemanDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.axemanDeath02;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 6: {
                switch (Battle.randomInt(1, 2)) {
                    case 1: {
                        clip = Unit.healerDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.healerDeath02;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 7: {
                switch (Battle.randomInt(1, 3)) {
                    case 1: {
                        clip = Unit.wizardDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.wizardDeath02;
                        break;
                    }
                    case 3: {
                        clip = Unit.wizardDeath03;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 8:
            case 9: {
                switch (Battle.randomInt(1, 2)) {
                    case 1: {
                        clip = Unit.trollDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.trollDeath02;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            case 10:
            case 11: {
                switch (Battle.randomInt(1, 2)) {
                    case 1: {
                        clip = Unit.beastDeath01;
                        break;
                    }
                    case 2: {
                        clip = Unit.beastDeath02;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            default: {
                return;
            }
        }

        Animator player = this.player;
        // The same animator switch as in updateAnimation, but with a 0.3 crossfade.
        if (player.blending) {
            player.segments.clear();
            player.running = true;
            player.blending = false;
            this.player.addSegment(clip);
        } else {
            player.retarget(clip, 0.3f);
        }

        // Holding at clip.max keeps the final pose. The attack path holds at max - 0.01 instead.
        this.player.setHoldTime(clip.max);
        this.aiState = 4;
        // Clearing the held projectile means an archer's nocked arrow is never released by
        // updateRangedAttack after death.
        this.projectile = null;
    }

    /**
     * Attaches an equipment piece and applies its bonuses. The mount is the world transform of a
     * named node on the family's shared static model, so setUnitType must already have loaded that
     * family, or findNode is called on null. Level 0 and type 1 do nothing, and type 0 throws a
     * NullPointerException.
     */
    public final void addEquipment(int type, int level) {
        if (level != 0 && type != 1) {
            float[] bonus = new float[3];
            EquipmentRenderer equipment = new EquipmentRenderer();
            Matrix4 mount = null;
            if (type == 0) {
                throw null;
            }

            // Types outside 2 to 19 match no case and keep mount null, which is still passed to
            // setEquipment.
            switch (type - 1) {
                case 1: {
                    mount = Unit.heroModel.findNode("j3").worldTransform;
                    break;
                }
                case 2: {
                    mount = Unit.heroModel.findNode("j9").worldTransform;
                    break;
                }
                case 3: {
                    mount = Unit.heroModel.findNode("j").worldTransform;
                    break;
                }
                case 4: {
                    mount = Unit.queenModel.findNode("j19").worldTransform;
                    break;
                }
                case 5: {
                    mount = Unit.queenModel.findNode("j1").worldTransform;
                    break;
                }
                case 6: {
                    mount = Unit.spearmanModel.findNode("j3").worldTransform;
                    break;
                }
                case 7: {
                    mount = Unit.spearmanModel.findNode("j19").worldTransform;
                    break;
                }
                case 8: {
                    mount = Unit.spearmanModel.findNode("j").worldTransform;
                    break;
                }
                case 9: {
                    mount = Unit.archerModel.findNode("j9").worldTransform;
                    break;
                }
                case 10: {
                    mount = Unit.archerModel.findNode("j1").worldTransform;
                    break;
                }
                case 11: {
                    mount = Unit.axemanModel.findNode("j19").worldTransform;
                    break;
                }
                case 12: {
                    mount = Unit.axemanModel.findNode("j3").worldTransform;
                    break;
                }
                case 13: {
                    mount = Unit.axemanModel.findNode("j").worldTransform;
                    break;
                }
                case 14: {
                    mount = Unit.trollModel.findNode("j19").worldTransform;
                    break;
                }
                case 15: {
                    mount = Unit.healerModel.findNode("j1").worldTransform;
                    break;
                }
                case 16: {
                    mount = Unit.beastModel.findNode("j9").worldTransform;
                    break;
                }
                case 17: {
                    mount = Unit.wizardModel.findNode("j20").worldTransform;
                    break;
                }
                case 18: {
                    mount = Unit.wizardModel.findNode("j").worldTransform;
                    break;
                }
                default: {
                    break;
                }
            }

            equipment.setEquipment(type, level, mount, this.isEnemy);
            equipment.owner = this;
            this.attachedEquipment.add(equipment);
            // setLevelBonus fills the three slots in order extra, offset, bonus. The values are
            // added, so the same type added twice stacks.
            EquipmentRenderer.setLevelBonus(type, level, bonus);
            LevelStats stats = this.stats;
            stats.extra += bonus[0];
            stats.armor += bonus[1];
            stats.bonus += bonus[2];
            RenderBatch variant;
            // Only types 10 and 5 change projectileModel: type 10 picks its variant by level, and
            // type 5 always uses variant 1. Any other type returns here after the stats have
            // already been updated.
            if (type == 10) {
                variant = Sprite.getVariantModel(level);
            } else {
                if (type != 5) {
                    return;
                }

                variant = Sprite.getVariantModel(1);
            }

            this.projectileModel = variant;
        }
    }

    /**
     * Per-frame step. Aura kinds first refresh the bonus they give nearby allies, and each kind
     * then runs its state machine or effect timing. Living units are pushed apart where they
     * overlap, and finally the world transform, direction, bounds and health bar are rebuilt.
     * Thunder and freeze units only change phase and may drop to y -10.
     */
    public final void update() {
        switch (Lookup.ordinal(this.kind)) {
            case 1: {
                // Enemy units read the level from the league hero slot for troop getTroopId(16),
                // which is 18, falling back to 1 when no slot exists. Player units read the
                // profile count.
                if (this.isEnemy) {
                    Slot slot = Battle.findSlot(Unit.getTroopId(16), ServerProtocol.leagueInfo.heroes);
                    if (slot != null) {
                        Unit.sharedStats.level = slot.count;
                    } else {
                        Unit.sharedStats.level = 1;
                    }
                } else {
                    Unit.sharedStats.level = Battle.profile.getCount(Unit.getTroopId(16));
                }

                Unit.sharedStats.setLevel(16);
                // Every same-side unit is rewritten on each call. Units within 40 of this one
                // (squared distance 1600) that are neither kind 7 nor passive get
                // sharedStats.score as extraBonus, and all others get 0. With two such units on
                // one side, the one updated later overwrites the earlier result. getFlags reports
                // this bonus as bit 1.
                int count = Battle.units.size();
                for (int i = 0; i < count; i++) {
                    Unit unit = Battle.units.get(i);
                    if (unit.isEnemy == this.isEnemy) {
                        int unitKind = unit.kind;
                        if (unitKind != 7 && !Unit.isPassive(unitKind) && BillingHelper.distanceSquared(this.position, unit.position) < 1600f) {
                            unit.stats.extraBonus = Unit.sharedStats.score;
                        } else {
                            unit.stats.extraBonus = 0f;
                        }
                    }
                }

                this.updateFight(Unit.heroIdle, Unit.heroRun);
                break;
            }
            case 2: {
                // The same aura scheme for totalBonus, using troop 19 and sharedStats.rate, but it
                // is skipped once this unit is dead, and kind 7 units are not excluded. getFlags
                // reports it as bit 2.
                if (this.aiState != 4) {
                    if (this.isEnemy) {
                        Slot slot = Battle.findSlot(Unit.getTroopId(17), ServerProtocol.leagueInfo.heroes);
                        if (slot != null) {
                            Unit.sharedStats.level = slot.count;
                        } else {
                            Unit.sharedStats.level = 1;
                        }
                    } else {
                        Unit.sharedStats.level = Battle.profile.getCount(Unit.getTroopId(17));
                    }

                    Unit.sharedStats.setLevel(17);
                    int count = Battle.units.size();
                    for (int i = 0; i < count; i++) {
                        Unit unit = Battle.units.get(i);
                        if (unit.isEnemy == this.isEnemy) {
                            if (BillingHelper.distanceSquared(this.position, unit.position) < 1600f && !Unit.isPassive(unit.kind)) {
                                unit.stats.totalBonus = Unit.sharedStats.rate;
                            } else {
                                unit.stats.totalBonus = 0f;
                            }
                        }
                    }
                }

                this.updateFight(Unit.queenIdle, Unit.queenRun);
                break;
            }
            case 3: {
                this.updateWith(Unit.spearmanIdle, Unit.spearmanRun);
                break;
            }
            case 4: {
                this.updateWith(Unit.archerIdle, Unit.archerRun);
                break;
            }
            case 5: {
                this.updateWith(Unit.axemanIdle, Unit.axemanRun);
                break;
            }
            case 6: {
                this.updateWith(Unit.healerIdle, Unit.healerRun);
                break;
            }
            case 7: {
                this.updateWith(Unit.wizardIdle, Unit.wizardRun);
                break;
            }
            case 8: {
                this.updateWith(Unit.trollIdle, Unit.trollWalk);
                break;
            }
            case 9: {
                this.updateFight(Unit.trollIdle, Unit.trollWalk);
                break;
            }
            case 10: {
                this.updateWith(Unit.beastIdle, Unit.beastWalk);
                break;
            }
            case 11: {
                this.updateFight(Unit.beastIdle, Unit.beastWalk);
                break;
            }
            case 12: {
                // phase swings between 0 and 1 as sin(timer * 40) * 0.5 + 0.5, about six cycles
                // per second. After 0.3 s the unit is moved to y -10 and phase is set to 0.
                this.phase = (float) Math.sin((this.timer += Engine.deltaTime) * 40f) * 0.5f + 0.5f;
                if (this.timer > 0.3f) {
                    this.position.y = -10f;
                    this.phase = 0f;
                }
                break;
            }
            case 13:
            case 14: {
                // In the last 0.1 of freezeAnim, phase falls by 6 per second and the unit drops to
                // y -10 once phase is below 0.1, which takes about 0.15 s from 1. Before that,
                // phase rises by 8 per second and is capped at 1.
                if (this.player.first().time > Unit.freezeAnim.max - 0.1f) {
                    if ((this.phase -= Engine.deltaTime * 6f) < 0.1f) {
                        this.position.y = -10f;
                    }
                    break;
                }

                if ((this.phase = Engine.deltaTime * 8f + this.phase) > 1f) {
                    this.phase = 1f;
                }
                break;
            }
            default: {
                break;
            }
        }

        // push overlapping units apart
        if (this.aiState != 4) {
            // Each pair is handled twice per frame, once in each unit's update, and dead units are
            // skipped on both sides.
            int count = Battle.units.size();
            for (int i = 0; i < count; i++) {
                Unit other = Battle.units.get(i);
                if (other != this && other.aiState != 4) {
                    // A square test with 2 of extra reach rejects distant units before the
                    // costlier normalize.
                    float reach = this.radius + other.radius + 2f;
                    Vector3 ownPosition = this.position;
                    float x = ownPosition.x;
                    Vector3 otherPosition = other.position;
                    float otherX = otherPosition.x;
                    if (x > otherX - reach && x < otherX + reach) {
                        float z = ownPosition.z;
                        float otherZ = otherPosition.z;
                        if (z > otherZ - reach && z < reach + otherZ) {
                            // offset is the same object as Engine.scratchVector3, which the push
                            // lines read after normalize has made it a unit vector. The value
                            // normalize returns is used as the flat distance.
                            Vector3 offset = Engine.scratchVector3;
                            offset.x = x - otherX;
                            offset.y = 0f;
                            offset.z = z - otherZ;
                            float distance = offset.normalize();
                            float minDistance = this.radius + other.radius;
                            // Each unit moves half the overlap, scaled by deltaTime * 5, so
                            // overlaps ease apart over several frames. Example: radii 1 and 1 at
                            // distance 1.2 give an overlap of 0.8, and at deltaTime 0.02 each unit
                            // moves 0.8 * 0.5 * 0.1 = 0.04 per pass.
                            if (distance < minDistance) {
                                float overlap = minDistance - distance;
                                Vector3 pushed = other.position;
                                pushed.x -= Engine.scratchVector3.x * overlap * 0.5f * Engine.deltaTime * 5f;
                                pushed.z -= Engine.scratchVector3.z * overlap * 0.5f * Engine.deltaTime * 5f;
                                Vector3 own = this.position;
                                own.x = Engine.scratchVector3.x * overlap * 0.5f * Engine.deltaTime * 5f + own.x;
                                own.z = Engine.scratchVector3.z * overlap * 0.5f * Engine.deltaTime * 5f + own.z;
                            }
                        }
                    }
                }
            }
        }

        // scratchMatrix2 holds only the rotation by facing, so direction is the forward axis
        // turned by facing with no translation. The combined rotation and translation in
        // scratchMatrix4 is then multiplied with transform into localTransform.
        Engine.scratchMatrix1.translate(this.position.x, this.position.y, this.position.z);
        Engine.scratchMatrix2.rotateY(this.facing);
        Engine.scratchMatrix2.multiply(Engine.scratchMatrix1, Engine.scratchMatrix4);
        this.transform.multiply(Engine.scratchMatrix4, this.localTransform);
        Engine.scratchMatrix2.transformPoint(Unit.forwardAxis, this.direction, 0f);
        // Bounds come from the shared model under this unit's localTransform and are widened by 20
        // percent.
        this.model.computeBounds(this.bounds, this.localTransform);
        this.bounds.radius *= 1.2f;
        Particle aura = this.healthBar;
        if (aura != null) {
            // The aura is released once its age exceeds its lifetime. Otherwise it sits 12.5
            // above the unit.
            if (aura.age > aura.lifetime) {
                this.healthBar = null;
                this.healthBarFill = null;
            } else {
                aura.position.copyFrom(this.position);
                this.healthBar.position.y += 12.5f;
                LevelStats stats = this.stats;
                // ratio is remaining hitpoints over maximum. The fill is 0.94 * ratio wide and
                // shifted by half the missing width, so it shrinks toward one end. Example: ratio
                // 0.5 gives width 0.47 and offset 0.235, and full health gives width 0.94 and
                // offset 0.
                float ratio = stats.hitpoints / stats.maxHitpoints;
                this.healthBarFill.position.set((1f - ratio) * 0.47f, 0f, 0f);
                this.healthBarFill.size.set(ratio * 0.94f, 0.8f, 1f);
            }
        }
    }

    /**
     * Compares direction with a desired heading and records the needed turn as flag bits for
     * applyTurn and moveForward. Both vectors must be unit length on the xz plane, as
     * getDirectionTo produces. A dot product outside -1 to 1 makes acos return NaN, so every
     * comparison is false and no bit is set.
     */
    public final void steer(Vector3 target) {
        float angle = Math.abs(((float) Math.acos(this.direction.x * target.x + this.direction.z * target.z)));
        // Below 0.1 radians bit 1 makes applyTurn turn at half speed for fine alignment, and above
        // 0.2 bit 32 makes moveForward crawl while turning. Example: an angle of 0.15 sets neither
        // bit but still gets a side bit below.
        if (angle < 0.1f) {
            this.flags |= 1;
        } else if (angle > 0.2f) {
            this.flags |= 32;
        }

        if (angle > 0.05f) {
            // The y part of direction cross target gives the side. Positive sets bit 2, which
            // applyTurn turns into increasing facing, and otherwise bit 4 decreases it. Within
            // 0.05 no side bit is set, so applyTurn stops turning.
            this.direction.cross(target, Engine.scratchVector1);
            if (Engine.scratchVector1.y > 0f) {
                this.flags |= 2;
            } else {
                this.flags |= 4;
            }
        }
    }

    /**
     * Melee attack step. It emits sparks when highDetail is set, turns, lands the hit once past half
     * of endTime, plays a weapon sound, then either leaves the attack state or chains the next
     * swing at the clip end.
     */
    public final void updateMeleeAttack() {
        // current is the first animator segment. Its time against endTime decides when the hit
        // lands, and against clip.max when the swing ends.
        ParticleParams current = this.player.first();
        if (Battle.highDetail) {
            // Sparks are emitted only with highDetail, one for every 0.1 s of accumulated time.
            float elapsed = this.particleTimer + Engine.deltaTime;
            this.particleTimer = elapsed;
            if (elapsed > 0.1f) {
                this.particleTimer = elapsed - 0.1f;
                for (int i = 0; i < 1; i++) {
                    float[] spark = new float[9];
                    // Each spark starts on a flat disk around the unit, at a radius from 0 to 1.5
                    // and an angle from 0 to 6.2831 radians, at height 0.2. Slots 4 and 6 get
                    // random values in 1.0 to 1.4 and 1.5 to 2.0, slots 7 and 8 get one of four
                    // pairs of 0 or 0.5, and slot 3 stays 0.
                    float distance = Battle.randomInt(0, 150) / 100f;
                    double angle = Battle.randomInt(0, 62831) / 10000f;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    Vector3 origin = this.position;
                    spark[0] = cos * distance + origin.x;
                    spark[1] = 0.2f;
                    spark[2] = distance * sin + origin.z;
                    spark[4] = Battle.randomInt(100, 140) / 100f;
                    spark[5] = 0f;
                    spark[6] = Battle.randomInt(15, 20) / 10f;
                    switch (Battle.randomInt(0, 3)) {
                        case 0: {
                            spark[7] = 0f;
                            spark[8] = 0f;
                            break;
                        }
                        case 1: {
                            spark[7] = 0f;
                            spark[8] = 0.5f;
                            break;
                        }
                        case 2: {
                            spark[7] = 0.5f;
                            spark[8] = 0f;
                            break;
                        }
                        case 3: {
                            spark[7] = 0.5f;
                            spark[8] = 0.5f;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    ParticleSystem.sparks.add(spark);
                }
            }
        }

        this.applyTurn();
        // The hit lands once, after half of endTime. The command is queued, with the damage the
        // target's stats derive from this unit's score plus the rate and getFlags, before the
        // local damage is applied.
        if (!this.effectSpawned && current.time > current.endTime * 0.5f) {
            this.effectSpawned = true;
            Unit victim = this.target;
            if (victim != null) {
                ServerProtocol.queueHitCommand(this.id, victim.id, (int) victim.stats.effectiveValue(this.stats.getTotalScore()), (int) this.stats.getTotalRate(), this.getFlags());
                // When takeDamage returns true the target dies, and die also clears this.target.
                // That is why the sound code below reads only this unit's own fields.
                if (this.target.stats.takeDamage(this.stats.getTotalScore())) {
                    this.target.die();
                } else {
                    this.target.showHealthBar();
                }
            }

            int kind = this.kind;
            float volume = SoundManager.volumeFor(this.position);
            if (SoundManager.soundEnabled) {
                // Hit sounds play with priority 2 and no throttle, choosing at random between two
                // clips for each weapon family.
                float soundVolume = volume * 0.6f;
                if (!(soundVolume < 0.1f)) {
                    switch (Lookup.ordinal(kind)) {
                        case 1: {
                            int pick = Battle.randomInt(1, 2);
                            if (pick == 1) {
                                SoundManager.soundPool.play(SoundManager.sword1Sound, soundVolume, soundVolume, 2, 0, 1.0f);
                            } else if (pick == 2) {
                                SoundManager.soundPool.play(SoundManager.sword2Sound, soundVolume, soundVolume, 2, 0, 1.0f);
                            }
                            break;
                        }
                        case 5: {
                            int pick = Battle.randomInt(1, 2);
                            if (pick == 1) {
                                SoundManager.soundPool.play(SoundManager.axe1Sound, soundVolume, soundVolume, 2, 0, 1.0f);
                            } else if (pick == 2) {
                                SoundManager.soundPool.play(SoundManager.axe2Sound, soundVolume, soundVolume, 2, 0, 1.0f);
                            }
                            break;
                        }
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            int pick = Battle.randomInt(1, 2);
                            if (pick == 1) {
                                SoundManager.soundPool.play(SoundManager.club1Sound, soundVolume, soundVolume, 2, 0, 1.0f);
                            } else if (pick == 2) {
                                SoundManager.soundPool.play(SoundManager.club3Sound, soundVolume, soundVolume, 2, 0, 1.0f);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

        // Without bit 16 the swing ends at once, even mid-clip, and bit 8 picks the aiState to
        // fall back to. With bit 16 set, a clip within 0.02 of its end has its hold released and
        // chains the next swing through updateAnimation.
        int flags = this.flags;
        if ((flags & 16) == 0) {
            if ((flags & 8) > 0) {
                this.aiState = 2;
            } else {
                this.aiState = 1;
            }
        } else if (current.time > current.clip.max - 0.02f) {
            this.player.segments.get(0).holding = false;
            this.updateAnimation();
        }
    }

    /**
     * Ranged attack step. Each family releases its projectile at its own fraction of endTime, and
     * the unit stays in attack while an arrow is still held.
     */
    public final void updateRangedAttack() {
        // Uses the same segment timing as the melee step: time against endTime fires the shot, and
        // time against clip.max chains the next swing.
        ParticleParams current = this.player.first();
        this.applyTurn();
        switch (Lookup.ordinal(this.kind)) {
            case 2: {
                // The queen fires at 0.87 of endTime. The pose is evaluated at the current time
                // first so that bone j19's world transform is current when the arrow is placed at
                // it.
                if (!this.effectSpawned && current.time > current.endTime * 0.87f && this.target != null) {
                    this.effectSpawned = true;
                    // The projectile is created, placed and launched within this one call, then
                    // projectile is cleared, so the queen never holds an arrow across frames.
                    this.projectile = Battle.spawnProjectile(1, 1, null, this);
                    this.player.update(0f);
                    this.model.transformRoot(this.localTransform);
                    Engine.scratchVector2.set(0f, 0f, 0f);
                    Unit.queenModel.findNode("j19").worldTransform.transformPoint(Engine.scratchVector2, this.projectile.position, 1f);
                    Sprite arrow = this.projectile;
                    arrow.target = this.target;
                    arrow.velocity.copyFrom(this.direction);
                    this.projectile.render(this.facing);
                    this.projectile = null;
                }
                break;
            }
            case 4: {
                float progress = current.time;
                float length = current.endTime;
                // Below 0.71 of endTime an arrow may be nocked, and past it a held arrow is
                // released. Example: with endTime 1.0 the arrow is nocked after 0.25 and released
                // after 0.71.
                if (!(progress > 0.71f * length)) {
                    // the arrow is nocked early and released later
                    if (progress > length * 0.25f && this.target != null && this.projectile == null) {
                        // slot is the level of the first attached equipment of type 10, or 0 if
                        // there is none. The arrow is spawned on node j17's world transform, and
                        // only when a target exists and no arrow is already held.
                        int slot = 0;
                        int count = this.attachedEquipment.size();
                        for (int i = 0; i < count; i++) {
                            EquipmentRenderer equipment = this.attachedEquipment.get(i);
                            if (equipment.type == 10) {
                                slot = equipment.level;
                                break;
                            }
                        }

                        this.projectile = Battle.spawnProjectile(2, slot, Unit.archerModel.findNode("j17").worldTransform, this);
                    }
                } else if (this.projectile != null) {
                    // Release past 0.71 of endTime. A non-null projectile acts as the
                    // once-per-swing guard here instead of effectSpawned.
                    this.player.update(0f);
                    // With the pose re-evaluated at the current time by the update(0f) just above,
                    // which does not advance it, transformRoot places the model so the held arrow
                    // renders from its current bone position.
                    this.model.transformRoot(this.localTransform);
                    this.projectile.render(this.facing);
                    Sprite arrow = this.projectile;
                    arrow.target = this.target;
                    arrow.velocity.copyFrom(this.direction);
                    this.projectile = null;
                }
                break;
            }
            case 6: {
                // The healer fires at 0.58 of endTime, 3 ahead at height 6. The wizard below fires
                // at 0.4, 4 ahead at height 9.
                if (!this.effectSpawned && current.time > current.endTime * 0.58f && this.target != null) {
                    this.effectSpawned = true;
                    Sprite spell = Battle.spawnProjectile(3, 0, null, this);
                    this.projectile = spell;
                    spell.target = this.target;
                    // Example: direction (1, 0, 0) at position (10, 0, 5) puts a healer shot at
                    // (13, 6, 5) and a wizard shot at (14, 9, 5).
                    spell.position.set(this.direction.x * 3f + this.position.x, 6f, this.direction.z * 3f + this.position.z);
                    this.projectile.velocity.copyFrom(this.direction);
                    this.projectile = null;
                }
                break;
            }
            case 7: {
                if (!this.effectSpawned && current.time > current.endTime * 0.4f && this.target != null) {
                    this.effectSpawned = true;
                    Sprite spell = Battle.spawnProjectile(4, 0, null, this);
                    this.projectile = spell;
                    spell.target = this.target;
                    spell.position.set(this.direction.x * 4f + this.position.x, 9f, this.direction.z * 4f + this.position.z);
                    this.projectile.velocity.copyFrom(this.direction);
                    this.projectile = null;
                }
                break;
            }
            default: {
                break;
            }
        }

        // Leaving the attack needs both no held arrow and bit 16 clear, and the hold is released
        // first. Otherwise the swing plays to within 0.02 of clip.max and chains, so an archer
        // with bit 16 clear still finishes its swing while an arrow is nocked. This branch does
        // not clear holding as the melee step does.
        if (this.projectile == null && (this.flags & 16) == 0) {
            this.player.segments.get(0).holding = false;
            if ((this.flags & 8) > 0) {
                this.aiState = 2;
            } else {
                this.aiState = 1;
            }
        } else if (current.time > current.clip.max - 0.02f) {
            this.updateAnimation();
        }
    }

    /**
     * Returns the nearest living opponent by squared distance, skipping opponents in animState 8.
     * It returns null while battleResult is above 0. With preferAttacker, the first opponent in list
     * order that targets this unit in animState 7 wins at once, even when it is not the nearest.
     * Ties keep the earlier unit.
     */
    public final Unit findTarget(boolean preferAttacker) {
        Unit nearest = null;
        // Checked before the scan, so no targets are found once die has set the battle outcome.
        if (BillingHelper.battleResult > 0) {
            return null;
        }

        float nearestDistance = 0f;
        int count = Battle.units.size();
        for (int i = 0; i < count; i++) {
            Unit unit = Battle.units.get(i);
            // Only living opponents count: same-side units, dead units and units in animState 8
            // are skipped.
            if (unit.isEnemy != this.isEnemy && unit.aiState != 4) {
                int state = unit.animState;
                if (state != 8) {
                    if (preferAttacker && unit.target == this && state == 7) {
                        return unit;
                    }

                    if (nearest == null) {
                        nearestDistance = BillingHelper.distanceSquared(unit.position, this.position);
                        nearest = unit;
                    } else {
                        float distance = BillingHelper.distanceSquared(unit.position, this.position);
                        if (distance < nearestDistance) {
                            nearest = unit;
                            nearestDistance = distance;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Sets up this unit as the given type and level for a side. It loads the family's shared
     * assets once, assigns an id, then sets range, model, skin, scale, stats and Animator. Type 0
     * throws a NullPointerException. Thunder and freeze types return early, already dead, before
     * the facing step.
     */
    public final void setUnitType(int type, int level, boolean isEnemy) {
        // textureLevel groups levels by fours: levels 1 to 4 give 1, 5 to 8 give 2, and 22 gives
        // 6. Only trolls and beasts cap it, through cappedLevel, at 4, and the other families pass
        // it uncapped.
        int cappedLevel = 4;
        int textureLevel = (level + 3) / 4;
        this.kind = type;
        this.isEnemy = isEnemy;
        Skeleton skeleton = null;
        if (type == 0) {
            throw null;
        }

        int index = type - 1;
        switch (index) {
            case 1: {
                // The nested loadClip calls run innermost first, so clips are created in the order
                // run, idle, attacks, deaths. Each call is given the resource named after the clip
                // nested inside it, and the outermost clip is loaded by the trailing load call.
                if (Unit.heroModel == null) {
                    (Unit.heroModel = GameHelpers.createLoader(Unit.heroSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.hero), Battle.loadOptions);
                    // updateBuffers(1) runs right after the model loads and before the clips are
                    // read.
                    Unit.heroModel.updateBuffers(1);
                    (Unit.heroDeath03 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.hero_death02,
                            Unit.heroDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.hero_death01,
                            Unit.heroDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.hero_attack04,
                            Unit.heroAttack04 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.hero_attack03,
                            Unit.heroAttack03 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.hero_attack02,
                            Unit.heroAttack02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.hero_attack01,
                            Unit.heroAttack01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.hero_idle01,
                            Unit.heroIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.hero_run, Unit.heroRun = new AnimationClip())))))))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.hero_death03));
                    // Clips are attached in load order, so for every family sources index 0 is run
                    // or walk and index 1 is idle. The Animator built at the end of this method
                    // starts on index 1.
                    Unit.heroSet.attachSource(Unit.heroRun);
                    Unit.heroSet.attachSource(Unit.heroIdle);
                    Unit.heroSet.attachSource(Unit.heroAttack01);
                    Unit.heroSet.attachSource(Unit.heroAttack02);
                    Unit.heroSet.attachSource(Unit.heroAttack03);
                    Unit.heroSet.attachSource(Unit.heroAttack04);
                    Unit.heroSet.attachSource(Unit.heroDeath01);
                    Unit.heroSet.attachSource(Unit.heroDeath02);
                    Unit.heroSet.attachSource(Unit.heroDeath03);
                }
                break;
            }
            case 2: {
                if (Unit.queenModel == null) {
                    (Unit.queenModel = GameHelpers.createLoader(Unit.queenSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.queen), Battle.loadOptions);
                    Unit.queenModel.updateBuffers(1);
                    // The arrow bundle is loaded after setSkeleton(null), between the model
                    // and its clips. The archer does the same.
                    Battle.setSkeleton(null);
                    (Unit.queenArrowBundle = new SceneLoader()).load(Engine.openRaw(com.seldedor.sheed2.R.raw.q_arrow_bundle), Battle.loadOptions);
                    Battle.composeTransform(-7.37f, -31.89f, 109.05f, -1.47f, 0f, -1.57f, 1f, 1f, 1f, Unit.queenArrowPose = new Matrix4());
                    (Unit.queenDeath03 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.queen_death02,
                            Unit.queenDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.queen_death01,
                            Unit.queenDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.queen_shoot,
                            Unit.queenShoot = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.queen_idle01,
                            Unit.queenIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.queen_run, Unit.queenRun = new AnimationClip()))))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.queen_death03));
                    Unit.queenSet.attachSource(Unit.queenRun);
                    Unit.queenSet.attachSource(Unit.queenIdle);
                    Unit.queenSet.attachSource(Unit.queenShoot);
                    Unit.queenSet.attachSource(Unit.queenDeath01);
                    Unit.queenSet.attachSource(Unit.queenDeath02);
                    Unit.queenSet.attachSource(Unit.queenDeath03);
                }
                break;
            }
            case 3: {
                if (Unit.spearmanModel == null) {
                    (Unit.spearmanModel = GameHelpers.createLoader(Unit.spearmanSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.spearman), Battle.loadOptions);
                    Unit.spearmanModel.updateBuffers(1);
                    (Unit.spearmanDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.spearman_death01,
                            Unit.spearmanDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.spearman_attack03,
                            Unit.spearmanAttack03 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.spearman_attack02,
                            Unit.spearmanAttack02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.spearman_attack01,
                            Unit.spearmanAttack01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.spearman_idle01,
                            Unit.spearmanIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.spearman_run, Unit.spearmanRun = new AnimationClip())))))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.spearman_death02));
                    Unit.spearmanSet.attachSource(Unit.spearmanRun);
                    Unit.spearmanSet.attachSource(Unit.spearmanIdle);
                    Unit.spearmanSet.attachSource(Unit.spearmanAttack01);
                    Unit.spearmanSet.attachSource(Unit.spearmanAttack02);
                    Unit.spearmanSet.attachSource(Unit.spearmanAttack03);
                    Unit.spearmanSet.attachSource(Unit.spearmanDeath01);
                    Unit.spearmanSet.attachSource(Unit.spearmanDeath02);
                }
                break;
            }
            case 4: {
                if (Unit.archerModel == null) {
                    (Unit.archerModel = GameHelpers.createLoader(Unit.archerSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.archer), Battle.loadOptions);
                    Unit.archerModel.updateBuffers(1);
                    Battle.setSkeleton(null);
                    (Unit.archerArrowBundle = new SceneLoader()).load(Engine.openRaw(com.seldedor.sheed2.R.raw.archer_arrow_bundle), Battle.loadOptions);
                    Battle.composeTransform(7.87f, -140f, 15.25f, -0.135f, 0.005f, 0.061f, 1f, 1f, 1f, Unit.archerArrowPose = new Matrix4());
                    (Unit.archerDeath03 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.archer_death02,
                            Unit.archerDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.archer_death01,
                            Unit.archerDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.archer_attack,
                            Unit.archerAttack = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.archer_idle01,
                            Unit.archerIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.archer_run, Unit.archerRun = new AnimationClip()))))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.archer_death03));
                    Unit.archerSet.attachSource(Unit.archerRun);
                    Unit.archerSet.attachSource(Unit.archerIdle);
                    Unit.archerSet.attachSource(Unit.archerAttack);
                    Unit.archerSet.attachSource(Unit.archerDeath01);
                    Unit.archerSet.attachSource(Unit.archerDeath02);
                    Unit.archerSet.attachSource(Unit.archerDeath03);
                }
                break;
            }
            case 5: {
                if (Unit.axemanModel == null) {
                    (Unit.axemanModel = GameHelpers.createLoader(Unit.axemanSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.axeman), Battle.loadOptions);
                    Unit.axemanModel.updateBuffers(1);
                    (Unit.axemanDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.axeman_death01,
                            Unit.axemanDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.axeman_attack04,
                            Unit.axemanAttack04 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.axeman_attack03,
                            Unit.axemanAttack03 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.axeman_attack02,
                            Unit.axemanAttack02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.axeman_attack01,
                            Unit.axemanAttack01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.axeman_idle01,
                            Unit.axemanIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.axeman_run, Unit.axemanRun = new AnimationClip()))))))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.axeman_death02));
                    Unit.axemanSet.attachSource(Unit.axemanRun);
                    Unit.axemanSet.attachSource(Unit.axemanIdle);
                    Unit.axemanSet.attachSource(Unit.axemanAttack01);
                    Unit.axemanSet.attachSource(Unit.axemanAttack02);
                    Unit.axemanSet.attachSource(Unit.axemanAttack03);
                    Unit.axemanSet.attachSource(Unit.axemanAttack04);
                    Unit.axemanSet.attachSource(Unit.axemanDeath01);
                    Unit.axemanSet.attachSource(Unit.axemanDeath02);
                }
                break;
            }
            case 6: {
                if (Unit.healerModel == null) {
                    (Unit.healerModel = GameHelpers.createLoader(Unit.healerSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.healer), Battle.loadOptions);
                    Unit.healerModel.updateBuffers(1);
                    (Unit.healerDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.healer_death01,
                            Unit.healerDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.healer_heal,
                            Unit.healerHeal = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.healer_idle01,
                            Unit.healerIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.healer_run, Unit.healerRun = new AnimationClip())))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.healer_death02));
                    Unit.healerSet.attachSource(Unit.healerRun);
                    Unit.healerSet.attachSource(Unit.healerIdle);
                    Unit.healerSet.attachSource(Unit.healerHeal);
                    Unit.healerSet.attachSource(Unit.healerDeath01);
                    Unit.healerSet.attachSource(Unit.healerDeath02);
                }
                break;
            }
            case 7: {
                if (Unit.wizardModel == null) {
                    (Unit.wizardModel = GameHelpers.createLoader(Unit.wizardSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.wizard), Battle.loadOptions);
                    Unit.wizardModel.updateBuffers(1);
                    (Unit.wizardDeath03 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.wizard_death02,
                            Unit.wizardDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.wizard_death01,
                            Unit.wizardDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.wizard_attack01,
                            Unit.wizardAttack01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.wizard_idle01,
                            Unit.wizardIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.wizard_run, Unit.wizardRun = new AnimationClip()))))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.wizard_death03));
                    Unit.wizardSet.attachSource(Unit.wizardRun);
                    Unit.wizardSet.attachSource(Unit.wizardIdle);
                    Unit.wizardSet.attachSource(Unit.wizardAttack01);
                    Unit.wizardSet.attachSource(Unit.wizardDeath01);
                    Unit.wizardSet.attachSource(Unit.wizardDeath02);
                    Unit.wizardSet.attachSource(Unit.wizardDeath03);
                }
                break;
            }
            case 8:
            case 9: {
                if (Unit.trollModel == null) {
                    (Unit.trollModel = GameHelpers.createLoader(Unit.trollSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.troll), Battle.loadOptions);
                    Unit.trollModel.updateBuffers(1);
                    (Unit.trollDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.troll_death01,
                            Unit.trollDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.troll_attack02,
                            Unit.trollAttack02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.troll_attack01,
                            Unit.trollAttack01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.troll_idle01,
                            Unit.trollIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.troll_walk, Unit.trollWalk = new AnimationClip()))))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.troll_death02));
                    Unit.trollSet.attachSource(Unit.trollWalk);
                    Unit.trollSet.attachSource(Unit.trollIdle);
                    Unit.trollSet.attachSource(Unit.trollAttack01);
                    Unit.trollSet.attachSource(Unit.trollAttack02);
                    Unit.trollSet.attachSource(Unit.trollDeath01);
                    Unit.trollSet.attachSource(Unit.trollDeath02);
                }
                break;
            }
            case 10:
            case 11: {
                if (Unit.beastModel == null) {
                    (Unit.beastModel = GameHelpers.createLoader(Unit.beastSet = new Skeleton())).load(Engine.openRaw(com.seldedor.sheed2.R.raw.beast), Battle.loadOptions);
                    Unit.beastModel.updateBuffers(1);
                    (Unit.beastDeath02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.beast_death01,
                            Unit.beastDeath01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.beast_attack02,
                            Unit.beastAttack02 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.beast_attack01,
                            Unit.beastAttack01 = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.beast_idle01,
                            Unit.beastIdle = GameHelpers.loadClip(com.seldedor.sheed2.R.raw.beast_walk, Unit.beastWalk = new AnimationClip()))))))
                            .load(Engine.openRaw(com.seldedor.sheed2.R.raw.beast_death02));
                    Unit.beastSet.attachSource(Unit.beastWalk);
                    Unit.beastSet.attachSource(Unit.beastIdle);
                    Unit.beastSet.attachSource(Unit.beastAttack01);
                    Unit.beastSet.attachSource(Unit.beastAttack02);
                    Unit.beastSet.attachSource(Unit.beastDeath01);
                    Unit.beastSet.attachSource(Unit.beastDeath02);
                }
                break;
            }
            case 12: {
                if (Unit.thunderModel == null) {
                    // This method never sets loadOptions.enabled back to true.
                    Battle.setSkeleton(null);
                    Battle.loadOptions.enabled = false;
                    (Unit.thunderModel = new SceneLoader()).load(Engine.openRaw(com.seldedor.sheed2.R.raw.thunder), Battle.loadOptions);
                }
                break;
            }
            case 13:
            case 14: {
                if (Unit.freezeModel == null) {
                    // Freeze installs its skeleton through setSkeleton before loading, where
                    // the other families pass theirs to createLoader.
                    Battle.setSkeleton(Unit.freezeSet = new Skeleton());
                    Battle.loadOptions.enabled = false;
                    (Unit.freezeModel = new SceneLoader()).load(Engine.openRaw(com.seldedor.sheed2.R.raw.freeze), Battle.loadOptions);
                    (Unit.freezeAnim = new AnimationClip()).load(Engine.openRaw(com.seldedor.sheed2.R.raw.freeze_anim));
                    Unit.freezeSet.attachSource(Unit.freezeAnim);
                }
                break;
            }
            default: {
                break;
            }
        }

        // stage is post-incremented, so every spawn gets the next id. That id is what
        // queueHitCommand sends.
        this.id = Battle.nextUnitId++;
        this.stats.level = level;
        switch (index) {
            case 1: {
                this.isRanged = false;
                // attackRange per family: 11 here, 40 queen, 10 spearman, axeman and troll, 36
                // archer, 20 healer, 30 wizard and 11.5 beast. The second texture is passed to
                // setSkin only with highDetail.
                this.attackRange = 11f;
                this.model = Unit.heroModel;
                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(1, textureLevel), TextureCache.getTexture(2, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(1, textureLevel), null, this.isEnemy);
                }

                skeleton = Unit.heroSet;
                this.transform.scale(0.6f, 0.6f, 0.6f);
                this.animState = 3;
                break;
            }
            case 2: {
                this.isRanged = true;
                this.attackRange = 40f;
                this.model = Unit.queenModel;
                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(7, textureLevel), TextureCache.getTexture(8, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(7, textureLevel), null, this.isEnemy);
                }

                this.transform.scale(0.075f, 0.075f, 0.075f);
                skeleton = Unit.queenSet;
                this.animState = 3;
                break;
            }
            case 3: {
                this.isRanged = false;
                this.attackRange = 10f;
                this.model = Unit.spearmanModel;
                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(11, textureLevel), TextureCache.getTexture(12, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(11, textureLevel), null, this.isEnemy);
                }

                skeleton = Unit.spearmanSet;
                this.transform.scale(0.053f, 0.053f, 0.053f);
                break;
            }
            case 4: {
                this.isRanged = true;
                this.attackRange = 36f;
                this.model = Unit.archerModel;
                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(17, textureLevel), TextureCache.getTexture(18, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(17, textureLevel), null, this.isEnemy);
                }

                skeleton = Unit.archerSet;
                this.transform.scale(0.048f, 0.048f, 0.048f);
                break;
            }
            case 5: {
                this.isRanged = false;
                this.attackRange = 10f;
                this.model = Unit.axemanModel;
                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(21, textureLevel), TextureCache.getTexture(22, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(21, textureLevel), null, this.isEnemy);
                }

                skeleton = Unit.axemanSet;
                this.transform.scale(0.49f, 0.49f, 0.49f);
                break;
            }
            case 6: {
                this.isRanged = true;
                this.attackRange = 20f;
                this.model = Unit.healerModel;
                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(27, textureLevel), TextureCache.getTexture(28, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(27, textureLevel), null, this.isEnemy);
                }

                skeleton = Unit.healerSet;
                this.transform.scale(0.048f, 0.048f, 0.048f);
                break;
            }
            case 7: {
                this.isRanged = true;
                this.attackRange = 30f;
                this.model = Unit.wizardModel;
                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(29, textureLevel), TextureCache.getTexture(30, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(29, textureLevel), null, this.isEnemy);
                }

                skeleton = Unit.wizardSet;
                this.transform.scale(0.58f, 0.58f, 0.58f);
                break;
            }
            case 8:
            case 9: {
                this.isRanged = false;
                this.attackRange = 10f;
                this.model = Unit.trollModel;
                if (textureLevel <= 4) {
                    cappedLevel = textureLevel;
                }

                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(33, cappedLevel), TextureCache.getTexture(34, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(33, cappedLevel), null, this.isEnemy);
                }

                skeleton = Unit.trollSet;
                // This branch covers types 9 and 10. Type 10 is scaled to 0.052 and starts in
                // animState 3, and type 9 uses 0.047.
                if (type == 10) {
                    this.transform.scale(0.052f, 0.052f, 0.052f);
                    this.animState = 3;
                    break;
                }

                this.transform.scale(0.047f, 0.047f, 0.047f);
                break;
            }
            case 10:
            case 11: {
                this.isRanged = false;
                this.attackRange = 11.5f;
                this.model = Unit.beastModel;
                if (textureLevel <= 4) {
                    cappedLevel = textureLevel;
                }

                if (Battle.highDetail) {
                    this.setSkin(TextureCache.getTexture(36, cappedLevel), TextureCache.getTexture(37, 1), this.isEnemy);
                } else {
                    this.setSkin(TextureCache.getTexture(36, cappedLevel), null, this.isEnemy);
                }

                skeleton = Unit.beastSet;
                // Type 12 uses 0.063, or 0.068 in mode 1 when storyLevel is 32. Type 11 uses
                // 0.06.
                if (type == 12) {
                    if (Battle.mode == 1 && ScreenDrawer.storyLevel == 32) {
                        Engine.scratchMatrix3.scale(0.068f, 0.068f, 0.068f);
                    } else {
                        Engine.scratchMatrix3.scale(0.063f, 0.063f, 0.063f);
                    }

                    this.animState = 3;
                } else {
                    Engine.scratchMatrix3.scale(0.06f, 0.06f, 0.06f);
                }

                // The beast transform is a uniform scale combined with a 0.2 downward shift, built
                // in scratchMatrix3 and scratchMatrix1, which update also overwrites.
                Engine.scratchMatrix1.translate(0f, -0.2f, 0f);
                Engine.scratchMatrix3.multiply(Engine.scratchMatrix1, this.transform);
                break;
            }
            case 12: {
                this.model = Unit.thunderModel;
                // Thunder gets a sprite material and a 4x scale. It is dead from the start, so
                // targeting and pushing ignore it, and it returns before any Animator or facing is
                // set. update animates it only through phase and timer.
                this.skin = Battle.createMaterial(Battle.spriteShader, TextureCache.getTexture(41, 1));
                this.transform.scale(4f, 4f, 4f);
                this.aiState = 4;
                this.stats.setLevel(this.kind);
                this.phase = 1f;
                this.timer = 0f;
                SoundManager.loadUnitSounds(this.kind);
                return;
            }
            case 13:
            case 14: {
                // The same freeze material fills all three slots of the shared model. The Animator
                // holds freezeAnim at its max, the value update's fade test compares against.
                RenderBatch[] materials = new RenderBatch[3];
                this.model = Unit.freezeModel;
                RenderBatch material = Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(ScreenDrawer.loadIcon(this.kind, 1).bitmap));
                this.skin = material;
                materials[2] = material;
                materials[1] = material;
                materials[0] = material;
                this.model.assignMaterials(materials);
                this.transform.scale(8f, 8f, 8f);
                this.aiState = 4;
                this.stats.setLevel(this.kind);
                (this.player = new Animator(Unit.freezeSet)).addSegment(Unit.freezeAnim);
                this.player.setHoldTime(Unit.freezeAnim.max);
                this.phase = 0f;
                SoundManager.loadUnitSounds(this.kind);
                return;
            }
            default: {
                break;
            }
        }

        (this.player = new Animator(skeleton)).addSegment(skeleton.sources.get(1));
        // The Animator just built starts on skeleton.sources.get(1), the idle clip. A type whose
        // index matches no case leaves skeleton null, and that construction throws.
        SoundManager.loadUnitSounds(this.kind);
        this.stats.setLevel(this.kind);
        float startFacing;
        // Enemies face +pi/2. On the player side only kinds 2 and 3 face -pi/2, and every other
        // kind keeps facing 0.
        if (this.isEnemy) {
            startFacing = 1.570796f;
        } else {
            int ownKind = this.kind;
            if (ownKind != 2 && ownKind != 3) {
                this.facing = 0f;
                return;
            }

            startFacing = -1.570796f;
        }

        this.facing = startFacing;
    }

    /**
     * Maps a unit kind to its troop id. Example: kind 16 gives 18 and kind 17 gives 19, the ids
     * update uses for the league and profile lookups. Kind 0 throws, and kind 1 or any unlisted
     * kind gives 0. getKindForTroop reverses the mapping for kinds 1 to 17, with 0 mapping back to
     * 1.
     */
    public static int getTroopId(int kind) {
        if (kind == 0) {
            throw null;
        }

        switch (kind - 1) {
            case 1: {
                return 1;
            }
            case 2: {
                return 9;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 3;
            }
            case 5: {
                return 4;
            }
            case 6: {
                return 6;
            }
            case 7: {
                return 8;
            }
            case 8: {
                return 5;
            }
            case 9: {
                return 10;
            }
            case 10: {
                return 7;
            }
            case 11: {
                return 11;
            }
            case 12: {
                return 14;
            }
            case 13: {
                return 15;
            }
            case 14: {
                return 16;
            }
            case 15: {
                return 18;
            }
            case 16: {
                return 19;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Gives the level getUpgradeCost compares against the profile level: kind 5 gives 2, 6 gives
     * 15, 7 gives 10, 8 gives 25, 13 gives 5, 14 gives 20, 15 gives 7, and every other nonzero
     * kind gives 1. Kind 0 throws.
     */
    public static int getUnlockLevel(int kind) {
        if (kind == 0) {
            throw null;
        }

        switch (kind - 1) {
            case 4: {
                return 2;
            }
            case 5: {
                return 15;
            }
            case 6: {
                return 10;
            }
            case 7: {
                return 25;
            }
            case 12: {
                return 5;
            }
            case 13: {
                return 20;
            }
            case 14: {
                return 7;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * The cost grows with the triangular number of the level gap. Example: level 10 against
     * profile level 7 gives gap 3, 3 * 4 / 2 = 6, and 6 * 10 + 100 = 160. A gap of 24 gives 3100,
     * capped to 3000. (gap + 1) * gap is always even, so the division is exact, and a gap of 0 or
     * less costs nothing.
     */
    public static int getUpgradeCost(int kind) {
        int gap = Unit.getUnlockLevel(kind) - Battle.profile.level;
        if (gap <= 0) {
            return 0;
        }

        int cost = (gap + 1) * gap / 2 * 10 + 100;
        if (cost > 3000) {
            cost = 3000;
        }

        return cost;
    }

    /**
     * Price to reach a level, by group of kinds. Kinds 2, 3, 6, 7 and 8 run up to level 22. Kinds
     * 4, 5, 13 and 16 sit one tier cheaper, also up to 22. Kinds 14 and 15 stop at 10, and kind 17
     * sits one tier dearer up to 22. Level 1, levels past a group's table and any other kind give
     * 0, and kind 0 throws.
     */
    public static int getPrice(int kind, int level) {
        if (kind == 0) {
            throw null;
        }

        switch (kind - 1) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7: {
                switch (level) {
                    case 2: {
                        return 90;
                    }
                    case 3: {
                        return 150;
                    }
                    case 4: {
                        return 250;
                    }
                    case 5: {
                        return 400;
                    }
                    case 6: {
                        return 600;
                    }
                    case 7: {
                        return 800;
                    }
                    case 8: {
                        return 1100;
                    }
                    case 9: {
                        return 1500;
                    }
                    case 10: {
                        return 2000;
                    }
                    case 11: {
                        return 2500;
                    }
                    case 12: {
                        return 3000;
                    }
                    case 13: {
                        return 4000;
                    }
                    case 14: {
                        return 5000;
                    }
                    case 15: {
                        return 6000;
                    }
                    case 16: {
                        return 7000;
                    }
                    case 17: {
                        return 8000;
                    }
                    case 18: {
                        return 9000;
                    }
                    case 19: {
                        return 11000;
                    }
                    case 20: {
                        return 13000;
                    }
                    case 21: {
                        return 15000;
                    }
                    case 22: {
                        return 18000;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            case 3:
            case 4:
            case 12:
            case 15: {
                switch (level) {
                    case 2: {
                        return 60;
                    }
                    case 3: {
                        return 90;
                    }
                    case 4: {
                        return 150;
                    }
                    case 5: {
                        return 250;
                    }
                    case 6: {
                        return 400;
                    }
                    case 7: {
                        return 600;
                    }
                    case 8: {
                        return 800;
                    }
                    case 9: {
                        return 1100;
                    }
                    case 10: {
                        return 1500;
                    }
                    case 11: {
                        return 2000;
                    }
                    case 12: {
                        return 2500;
                    }
                    case 13: {
                        return 3000;
                    }
                    case 14: {
                        return 4000;
                    }
                    case 15: {
                        return 5000;
                    }
                    case 16: {
                        return 6000;
                    }
                    case 17: {
                        return 7000;
                    }
                    case 18: {
                        return 8000;
                    }
                    case 19: {
                        return 9000;
                    }
                    case 20: {
                        return 11000;
                    }
                    case 21: {
                        return 13000;
                    }
                    case 22: {
                        return 15000;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            case 13:
            case 14: {
                switch (level) {
                    case 2: {
                        return 120;
                    }
                    case 3: {
                        return 200;
                    }
                    case 4: {
                        return 400;
                    }
                    case 5: {
                        return 800;
                    }
                    case 6: {
                        return 1400;
                    }
                    case 7: {
                        return 2000;
                    }
                    case 8: {
                        return 3000;
                    }
                    case 9: {
                        return 4000;
                    }
                    case 10: {
                        return 5000;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            case 16: {
                switch (level) {
                    case 2: {
                        return 150;
                    }
                    case 3: {
                        return 250;
                    }
                    case 4: {
                        return 400;
                    }
                    case 5: {
                        return 600;
                    }
                    case 6: {
                        return 800;
                    }
                    case 7: {
                        return 1100;
                    }
                    case 8: {
                        return 1500;
                    }
                    case 9: {
                        return 2000;
                    }
                    case 10: {
                        return 2500;
                    }
                    case 11: {
                        return 3000;
                    }
                    case 12: {
                        return 4000;
                    }
                    case 13: {
                        return 5000;
                    }
                    case 14: {
                        return 6000;
                    }
                    case 15: {
                        return 7000;
                    }
                    case 16: {
                        return 8000;
                    }
                    case 17: {
                        return 9000;
                    }
                    case 18: {
                        return 11000;
                    }
                    case 19: {
                        return 13000;
                    }
                    case 20: {
                        return 15000;
                    }
                    case 21: {
                        return 18000;
                    }
                    case 22: {
                        return 20000;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Energy cost per kind. Kinds 5 and 8 cost more in modes 1 and 2: 5 instead of 3, and 9
     * instead of 8. Kinds outside the listed cases cost 0, and kind 0 throws.
     */
    public static int getEnergyCost(int kind) {
        if (kind == 0) {
            throw null;
        }

        switch (kind - 1) {
            case 3: {
                return 3;
            }
            case 4: {
                int mode = Battle.mode;
                if (mode != 1 && mode != 2) {
                    return 3;
                }
                return 5;
            }
            case 5: {
                return 6;
            }
            case 6: {
                return 5;
            }
            case 7: {
                int mode = Battle.mode;
                if (mode != 1 && mode != 2) {
                    return 8;
                }
                return 9;
            }
            case 8: {
                return 4;
            }
            case 10: {
                return 6;
            }
            case 12: {
                return 7;
            }
            case 13: {
                return 4;
            }
            case 14: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Inverse of getTroopId. Any unlisted troop id, including 0, 12, 13 and 17, maps to kind 1.
     */
    public static int getKindForTroop(int kind) {
        switch (kind) {
            case 1: {
                return 2;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 5;
            }
            case 4: {
                return 6;
            }
            case 5: {
                return 9;
            }
            case 6: {
                return 7;
            }
            case 7: {
                return 11;
            }
            case 8: {
                return 8;
            }
            case 9: {
                return 3;
            }
            case 10: {
                return 10;
            }
            case 11: {
                return 12;
            }
            case 14: {
                return 13;
            }
            case 15: {
                return 14;
            }
            case 16: {
                return 15;
            }
            case 18: {
                return 16;
            }
            case 19: {
                return 17;
            }
        }

        return 1;
    }

    /**
     * Passive kinds are left out of both aura bonuses in update. In die, a passive kind other than
     * 3 ends the battle unless a mode 2 branch handled it first.
     */
    public static boolean isPassive(int kind) {
        return kind == 10 || kind == 2 || kind == 12 || kind == 3;
    }

    /**
     * Highest level per kind: 22 for kinds 2 to 8 and 17, 15 for 9 to 12, 20 for 13 and 16, 10 for
     * 14 and 15, and 0 otherwise. Kind 0 throws. getPrice tables run to 22 for kinds 13 and 16 and
     * give 0 for kinds 9 to 12.
     */
    public static int getMaxLevel(int kind) {
        if (kind == 0) {
            throw null;
        }

        switch (kind - 1) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 16: {
                return 22;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                return 15;
            }
            case 12: {
                return 20;
            }
            case 13:
            case 14: {
                return 10;
            }
            case 15: {
                return 20;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The first call spawns the aura and its glow and parents the glow to the aura. Later calls
     * only reset both ages to 0, restarting them without new particles. healthBar and healthBarFill
     * are always set or cleared together.
     */
    public final void showHealthBar() {
        Particle aura = this.healthBar;
        if (aura == null) {
            float size;
            // Kind 7 spawns both particles with 0.8 as the size argument, and every other kind
            // with 4.
            if (this.kind == 7) {
                size = 0.8f;
            } else {
                size = 4f;
            }

            // The fill is spawned at x 1000 and gets its real position on the next update. Its
            // color slots 1 to 3 are set per side: slot 1 for enemies, slot 2 for player units.
            Particle glow = this.healthBarFill = Battle.renderer.spawnParticle(1000f, 0f, 0f, size, 5, Battle.whiteTexture);
            float[] tint = glow.color;
            if (this.isEnemy) {
                tint[1] = 1f;
                tint[2] = 0f;
                tint[3] = 0f;
            } else {
                tint[1] = 0f;
                tint[2] = 1f;
                tint[3] = 0f;
            }

            (this.healthBar = Battle.renderer.spawnParticle(0f, 0f, 0f, size, 1, Battle.healthBarTexture)).size.set(3.2f, 0.55f, 1f);
            // The fill's source is set to the bar. die and update always clear both fields
            // together.
            this.healthBarFill.source = this.healthBar;
        } else {
            aura.age = 0f;
            this.healthBarFill.age = 0f;
        }
    }

    /**
     * Starts a swing only when bit 16 is set: updateAnimation picks the clip, then aiState becomes
     * 3. Returns whether a swing started, and otherwise leaves every field unchanged.
     */
    public final boolean tryStartAttack() {
        if ((this.flags & 16) > 0) {
            this.updateAnimation();
            this.aiState = 3;
            return true;
        }

        return false;
    }

    /**
     * Acts only while a health bar is showing. When this unit is more than 1 away from its side's
     * base point, it switches to animState 12 with timer reset and returns true; otherwise it
     * returns false.
     */
    public final boolean isTargetNear() {
        if (this.healthBar != null) {
            Vector3 origin;
            Vector3 base;
            // Enemies measure against enemyBase and player units against playerBase.
            // findAlly uses the opposite pairing for its fallback.
            if (this.isEnemy) {
                origin = this.position;
                base = LevelManager.enemyBase;
            } else {
                origin = this.position;
                base = LevelManager.playerBase;
            }

            if (BillingHelper.distance(origin, base) > 1f) {
                this.animState = 12;
                this.timer = 0f;
                return true;
            }
        }

        return false;
    }

    /**
     * State step for most families, chosen on Lookup.ordinal(aiState): idle, moving, attacking, or
     * sinking through advance. Idle and moving call tryStartAttack first and otherwise change
     * aiState according to bit 8. radius is 1 outside attacks and 2 while attacking.
     */
    public final void updateWith(AnimationClip idle, AnimationClip run) {
        switch (Lookup.ordinal(this.aiState)) {
            case 0: {
                this.radius = 1f;
                this.player.retarget(idle, 0.3f);
                if (!this.tryStartAttack() && (this.flags & 8) > 0) {
                    this.aiState = 2;
                }
                break;
            }
            case 1: {
                this.radius = 1f;
                // While moving, run plays at a rate equal to scale. When moveForward refuses to
                // move, idle plays instead and aiState stays the same.
                if (this.moveForward()) {
                    this.player.retarget(run, 0.3f);
                    this.player.setRate(this.scale);
                } else {
                    this.player.retarget(idle, 0.3f);
                }

                // In the moving state aiState is set back to 1 only while bit 8 is clear. With bit
                // 8 set it is left unchanged here.
                if (!this.tryStartAttack() && (this.flags & 8) == 0) {
                    this.aiState = 1;
                }
                break;
            }
            case 2: {
                this.radius = 2f;
                if (this.isRanged) {
                    this.updateRangedAttack();
                } else {
                    this.updateMeleeAttack();
                }
                break;
            }
            case 3: {
                this.advance();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * phase counts seconds in this state, and after 3.5 the unit sinks 1.5 units per second.
     * Example: at deltaTime 0.02 it drops 0.03 per frame from then on.
     */
    public final void advance() {
        float elapsed = this.phase;
        float delta = Engine.deltaTime;
        if ((this.phase = elapsed + delta) > 3.5f) {
            this.position.y -= delta * 1.5f;
        }
    }

    /**
     * Turns facing by 3.5 radians per second, or 1.75 with bit 1 set. Bit 2 wins over bit 4 when
     * both are set. The return value says whether a turn happened, and moveForward uses it to slow
     * down.
     */
    public final boolean applyTurn() {
        float v1 = (this.flags & 1) <= 0 ? 3.5f : 1.75f;
        if ((this.flags & 2) > 0) {
            this.facing = v1 * Engine.deltaTime + this.facing;
            return true;
        }

        if ((this.flags & 4) > 0) {
            this.facing -= v1 * Engine.deltaTime;
            return true;
        }

        return false;
    }

    /**
     * Builds a fresh material for this unit, with the base texture on channel 0 and, if given, the
     * normal map on channel 1. Specular 0.6 and shininess 5 apply to every unit. Slot 0 of the
     * diffuse, ambient and specular arrays is not written here.
     */
    public final void setSkin(Texture baseTexture, Texture normalMap, boolean isEnemy) {
        this.skin = new RenderBatch();
        this.skin.shader = Battle.textureShader;
        this.skin.putChannel(0, baseTexture);
        if (normalMap != null) {
            this.skin.putChannel(1, normalMap);
        }

        int kind;
        // Enemies other than kinds 9 to 12 get 0.6 in diffuse and ambient slots 1 to 3. Those
        // kinds, and every player unit, keep 1.
        if (isEnemy && (kind = this.kind) != 9 && kind != 10 && kind != 11 && kind != 12) {
            this.skin.diffuse[2] = 0.6f;
            this.skin.diffuse[3] = 0.6f;
            this.skin.ambient[2] = 0.6f;
            this.skin.ambient[3] = 0.6f;
            this.skin.ambient[1] = 0.6f;
            this.skin.diffuse[1] = 0.6f;
        } else {
            this.skin.diffuse[1] = 1f;
            this.skin.diffuse[2] = 1f;
            this.skin.diffuse[3] = 1f;
            this.skin.ambient[1] = 1f;
            this.skin.ambient[2] = 1f;
            this.skin.ambient[3] = 1f;
        }

        this.skin.specular[1] = 0.6f;
        this.skin.specular[2] = 0.6f;
        this.skin.specular[3] = 0.6f;
        this.skin.shininess = 5f;
    }

    /**
     * Writes the flat xz vector from this unit to pos into dir, normalizes it in place and returns
     * what normalize returns, which update uses as the distance. The resulting dir is the unit
     * vector steer needs.
     */
    public final float getDirectionTo(Vector3 pos, Vector3 dir) {
        dir.x = pos.x - this.position.x;
        dir.z = pos.z - this.position.z;
        dir.y = 0f;
        return dir.normalize();
    }

    /**
     * Returns the nearest damaged living ally other than itself, or null while battleResult is
     * above 0. A kind 2 ally is returned at once when the ratio test below passes. If no ally is
     * damaged, it falls back to the living ally nearest the side's base point.
     */
    public final Unit findAlly() {
        Unit nearest = null;
        // Returns null once battleResult is set, as findTarget does.
        if (BillingHelper.battleResult > 0) {
            return null;
        }

        float nearestDistance = 0f;
        int count = Battle.units.size();
        for (int i = 0; i < count; i++) {
            Unit unit = Battle.units.get(i);
            // Candidates are living, damaged allies other than this unit. Dead units and undamaged
            // ones are left to the fallback loop.
            if (unit.isEnemy == this.isEnemy && unit.aiState != 4 && unit != this && unit.isDamaged()) {
                if (unit.kind == 2) {
                    LevelStats stats = unit.stats;
                    // Float ratio. Example: a kind 2 ally at 40 of 100 hitpoints gives 0.4 and is
                    // returned at once, in list order, even when a nearer damaged ally exists.
                    if (stats.hitpoints / stats.maxHitpoints < 0.5f) {
                        return unit;
                    }
                }

                // Keeps the nearest damaged ally. A tie keeps the earlier unit, since only a
                // strictly smaller distance replaces it.
                if (nearest == null) {
                    nearestDistance = BillingHelper.distanceSquared(unit.position, this.position);
                } else {
                    float distance = BillingHelper.distanceSquared(unit.position, this.position);
                    if (!(distance < nearestDistance)) {
                        continue;
                    }

                    nearestDistance = distance;
                }

                nearest = unit;
            }
        }

        if (nearest != null) {
            return nearest;
        }

        // Enemies measure from playerBase and player units from enemyBase, the
        // reverse of isTargetNear.
        Vector3 base;
        if (this.isEnemy) {
            base = LevelManager.playerBase;
        } else {
            base = LevelManager.enemyBase;
        }

        // The fallback ignores damage, so any living ally other than this unit qualifies, and it
        // returns null only when no such ally exists.
        for (int i = 0; i < count; i++) {
            Unit unit = Battle.units.get(i);
            if (unit.isEnemy == this.isEnemy && unit.aiState != 4 && unit != this) {
                if (nearest == null) {
                    nearestDistance = BillingHelper.distanceSquared(unit.position, base);
                    nearest = unit;
                } else {
                    float distance = BillingHelper.distanceSquared(unit.position, base);
                    if (distance < nearestDistance) {
                        nearest = unit;
                        nearestDistance = distance;
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Packs this unit's bonuses into the bits sent with queueHitCommand: 1 for extraBonus above
     * 0.1, 2 for totalBonus above 0.1, and 4 for an enemy. Example: an enemy with only extraBonus
     * gives 1 | 4 = 5.
     */
    public final int getFlags() {
        int bits;
        if (this.stats.extraBonus > 0.1f) {
            bits = 1;
        } else {
            bits = 0;
        }

        if (this.stats.totalBonus > 0.1f) {
            bits |= 2;
        }

        if (this.isEnemy) {
            return bits | 4;
        }

        return bits;
    }

    /**
     * The same state step as updateWith, with radius 2 while idle and 3 while attacking. The
     * sinking state advances only in mode 2 for kinds 12 and 10, and every other unit stays in
     * place there.
     */
    public final void updateFight(AnimationClip idle, AnimationClip run) {
        switch (Lookup.ordinal(this.aiState)) {
            case 0: {
                this.radius = 2f;
                this.player.retarget(idle, 0.3f);
                if (!this.tryStartAttack() && (this.flags & 8) > 0) {
                    this.aiState = 2;
                }
                break;
            }
            case 1: {
                this.radius = 1f;
                if (this.moveForward()) {
                    this.player.retarget(run, 0.3f);
                    this.player.setRate(this.scale);
                } else {
                    this.player.retarget(idle, 0.3f);
                }

                if (!this.tryStartAttack() && (this.flags & 8) == 0) {
                    this.aiState = 1;
                }
                break;
            }
            case 2: {
                this.radius = 3f;
                if (this.isRanged) {
                    this.updateRangedAttack();
                } else {
                    this.updateMeleeAttack();
                }
                break;
            }
            case 3: {
                if (Battle.mode == 2) {
                    int ownKind = this.kind;
                    if (ownKind == 12 || ownKind == 10) {
                        this.advance();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public final boolean isDead() {
        return this.aiState == 4;
    }

    /**
     * Moves the unit along direction at its family speed, 19.8, 12, 10 or 18 by ordinal, times
     * scale. While turning the speed is halved, or cut to a tenth with bit 32. Example: speed 18
     * at scale 1, turning with bit 32, gives 1.8 per second, or 0.036 at deltaTime 0.02.
     */
    public final boolean moveForward() {
        float v1;
        switch (Lookup.ordinal(this.kind)) {
            case 6: {
                v1 = 19.800001f;
                break;
            }
            case 8:
            case 9: {
                v1 = 12f;
                break;
            }
            case 10:
            case 11: {
                v1 = 10f;
                break;
            }
            default: {
                v1 = 18f;
                break;
            }
        }

        v1 *= this.scale;
        // The turn is applied before the blocked check, so a blocked player unit still turns
        // toward its heading while standing still.
        if (this.applyTurn()) {
            v1 *= ((this.flags & 32) > 0) ? 0.1f : 0.5f;
        }

        // Player units do not advance when behind enemyBase.x + 8. They return false and
        // the caller plays idle.
        if (!this.isEnemy && this.position.x < LevelManager.enemyBase.x + 10f - 2f) {
            return false;
        }

        // Movement stays on the xz plane; y is never changed here.
        this.position.x += this.direction.x * v1 * Engine.deltaTime;
        this.position.z += this.direction.z * v1 * Engine.deltaTime;
        return true;
    }

    /**
     * A unit counts as damaged below 95% of its hitpoints to maxHitpoints ratio.
     */
    public final boolean isDamaged() {
        // Float division. Example: 90 of 100 gives 0.9 and counts as damaged, while 96 of 100
        // gives 0.96 and does not.
        return this.stats.hitpoints / this.stats.maxHitpoints < 0.95f;
    }

    /**
     * Shows a floating marker 8 above the unit and adds to the profile's losses: 10 with
     * plusTenTexture when big, otherwise 1 with plusOneTexture. It then redraws the cup bar. It
     * does nothing while the unit from Battle.findUnit(2, false) is dead, but still runs when no
     * such unit exists.
     */
    public final void spawnBurst(boolean big) {
        Unit hero = Battle.findUnit(2, false);
        if (hero != null && hero.isDead()) {
            return;
        }

        BillboardBatch renderer;
        float x;
        float y;
        float z;
        Texture texture;
        if (big) {
            Battle.profile.losses += 10;
            renderer = Battle.renderer;
            Vector3 origin = this.position;
            x = origin.x;
            y = origin.y + 8f;
            z = origin.z;
            texture = Battle.plusTenTexture;
        } else {
            Battle.profile.losses++;
            renderer = Battle.renderer;
            Vector3 origin = this.position;
            x = origin.x;
            y = origin.y + 8f;
            z = origin.z;
            texture = Battle.plusOneTexture;
        }

        Particle burst = renderer.spawnParticle(x, y, z, 3f, 0, texture);
        ScreenDrawer.drawCupBar();
        burst.size.set(5f, 5f, 1f);
    }

    /**
     * A non-null target is copied into targetPoint and sets animState 8, which findTarget skips.
     * null sets animState 6 and leaves targetPoint as it was.
     */
    public final void setTarget(Vector3 target) {
        int nextState;
        if (target != null) {
            this.targetPoint.copyFrom(target);
            nextState = 8;
        } else {
            nextState = 6;
        }

        this.animState = nextState;
    }
}
