/*
 * Loads and plays the game's audio from static state shared across the process: one SoundPool for
 * short effects and two MediaPlayers, one for background music and one for spoken voice clips.
 * init must run first, because it builds the pool that loadUnitSounds, loadClubSounds and
 * playWeaponSound load into or play from. It also loads the menu sounds, the sounds of unit type 2
 * and, when the profile holds any of that troop, the sounds of type 3. Each unit group's sounds
 * load at most once, guarded by a field that starts at -1. updateMusic checks every few seconds
 * and starts the next of two tracks when none is playing, while stopAll and muteMusic release the
 * players.
 */
package app.texture;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import app.graphics.Engine;
import app.graphics.Vector3;

import com.seldedor.game.ServerProtocol;
import com.seldedor.sheed2.R;

public final class SoundManager {
    /**
     * Both flags are written and read by SaveProfile.toBytes and load. While soundEnabled is
     * false, play, loadUnitSounds, loadVoice and playWeaponSound do nothing, and while
     * musicEnabled is false, updateMusic does nothing.
     */
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static SoundPool soundPool;
    public static MediaPlayer musicPlayer;
    public static MediaPlayer voicePlayer;
    /**
     * Index of the last music track started: 0 before the first one, then 1 and 2 in turn.
     */
    public static int musicTrack;
    /**
     * Time of the last music check, taken from ServerProtocol.getAdjustedTime. The first check
     * needs 1000 to pass and every later check 5000, in the same units.
     */
    public static long lastMusicCheck;
    public static long musicCheckInterval = 1000L;

    public static int clickMenuSound;
    public static int clickButtonSound;
    public static int startAttackSound;
    public static int defeatSound;
    public static int resultItemSound;
    public static int soldierOutSound;

    /**
     * A field that starts at -1 marks its group as not yet loaded. loadUnitSounds tests only that
     * one field, so the group's other ids stay 0 until the group loads.
     */
    public static int heroDeathSound = -1;
    public static int heroAttack1Sound;
    public static int heroAttack2Sound;
    public static int heroAttack3Sound;
    public static int lastHeroAttack;
    public static int archerDeathSound = -1;
    public static int archerAttack1Sound;
    public static int archerAttack2Sound;
    public static int lastArcherAttack;
    public static int spearmanDeathSound = -1;
    public static int spearmanAttack1Sound;
    public static int spearmanAttack2Sound;
    public static int spearmanAttack3Sound;
    public static int lastSpearmanAttack;
    public static int axemanAttack1Sound = -1;
    public static int axemanAttack2Sound;
    public static int axemanAttack3Sound;
    public static int axemanDeathSound;
    public static int lastAxemanAttack;
    public static int healSound = -1;
    public static int healerDeathSound;
    public static int wizardDeathSound = -1;
    public static int spellSound;
    public static int trollDeathSound = -1;
    public static int trollAttack1Sound;
    public static int trollAttack2Sound;
    public static int trollAttack3Sound;
    public static int lastTrollAttack;
    public static int beastDeathSound = -1;
    public static int beastAttack1Sound;
    public static int beastAttack2Sound;
    public static int beastAttack3Sound;
    public static int lastBeastAttack;
    public static int thunderSound = -1;
    public static int frostSound = -1;
    public static int sword1Sound;
    public static int sword2Sound;
    public static int sword3Sound;
    public static int spearSound;
    /**
     * Shared by the troll and beast groups and loaded only through loadClubSounds.
     */
    public static int club1Sound = -1;
    public static int club2Sound;
    public static int club3Sound;
    /**
     * Shared by unit types 3 and 5.
     */
    public static int arrowSound = -1;
    public static int axe1Sound;
    public static int axe2Sound;

    public static void init() {
        // The whole body runs only while no pool exists, so later calls do nothing, even after
        // sound is switched off and on again.
        if (soundPool == null) {
            // Forced on here, which is why enableSound switches it back off right after calling
            // init.
            soundEnabled = true;
            if (soundPool == null) {
                // SoundPool.Builder exists from Lollipop on; older systems use the deprecated
                // constructor instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // At most 10 sounds play at once.
                    soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setMaxStreams(10).build();
                } else {
                    // Older constructor: 10 streams, source quality 0.
                    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                }
            }
            // The common menu and battle sounds load regardless of what the profile holds.
            clickMenuSound = soundPool.load(Engine.activity, R.raw.sfx_click_menu, 1);
            clickButtonSound = soundPool.load(Engine.activity, R.raw.sfx_click_button, 1);
            startAttackSound = soundPool.load(Engine.activity, R.raw.sfx_start_attack, 1);
            defeatSound = soundPool.load(Engine.activity, R.raw.sfx_defeat, 1);
            resultItemSound = soundPool.load(Engine.activity, R.raw.sfx_result_item, 1);
            soldierOutSound = soundPool.load(Engine.activity, R.raw.sfx_soldier_out, 1);
            loadUnitSounds(2);
            // Type 3, which brings the shared arrow sound, loads only when the profile's count for
            // Unit.getTroopId(3) is above zero.
            if (Battle.profile.getCount(Unit.getTroopId(3)) > 0) {
                loadUnitSounds(3);
            }
        }
    }

    public static void updateMusic() {
        if (!musicEnabled) {
            return;
        }
        try {
            // The body runs only once the interval has passed since the last check. With
            // lastMusicCheck at 0, the first call passes as soon as the adjusted time exceeds
            // 1000.
            if (ServerProtocol.getAdjustedTime() - lastMusicCheck > musicCheckInterval) {
                // A new track starts only when no player exists or the current one has finished or
                // been stopped; a playing track is left alone.
                if (musicPlayer == null || !musicPlayer.isPlaying()) {
                    if (musicPlayer != null) {
                        musicPlayer.release();
                    }
                    // alternate between the two music tracks
                    int nextTrack = musicTrack + 1;
                    musicTrack = nextTrack;
                    // Example: after track 2, nextTrack is 3, so musicTrack wraps back to 1.
                    if (nextTrack > 2) {
                        musicTrack = 1;
                    }
                    switch (musicTrack) {
                        case 1:
                            musicPlayer = MediaPlayer.create(Engine.activity, R.raw.m01);
                            break;
                        case 2:
                            musicPlayer = MediaPlayer.create(Engine.activity, R.raw.m02);
                            break;
                    }
                    // MediaPlayer.create returns null when it fails. This call then throws, the
                    // catch clears musicPlayer, and lastMusicCheck is not updated, so the next
                    // call tries again at once.
                    musicPlayer.setVolume(0.4f, 0.4f);
                    musicPlayer.start();
                }
                lastMusicCheck = ServerProtocol.getAdjustedTime();
                // From the first completed check on, later checks come every 5000.
                musicCheckInterval = 5000L;
            }
        } catch (Exception e) {
            musicPlayer = null;
        }
    }

    /**
     * Loads one unit type's sounds into the pool, at most once per group. Types 9 and 10 share the
     * troll group and 11 and 12 the beast group, and both groups also pull in the club sounds.
     * Types 14 and 15 share frost, and unlisted types load nothing. soundPool must already exist,
     * which init ensures.
     */
    public static void loadUnitSounds(int unitType) {
        if (!soundEnabled) {
            return;
        }
        switch (unitType) {
            case 2:
                if (heroDeathSound != -1) {
                    return;
                }
                heroDeathSound = soundPool.load(Engine.activity, R.raw.s_hero_death01, 1);
                heroAttack1Sound = soundPool.load(Engine.activity, R.raw.s_hero_attack01, 1);
                heroAttack2Sound = soundPool.load(Engine.activity, R.raw.s_hero_attack02, 1);
                heroAttack3Sound = soundPool.load(Engine.activity, R.raw.s_hero_attack03, 1);
                sword1Sound = soundPool.load(Engine.activity, R.raw.s_sword01, 1);
                sword2Sound = soundPool.load(Engine.activity, R.raw.s_sword02, 1);
                sword3Sound = soundPool.load(Engine.activity, R.raw.s_sword03, 1);
                return;
            case 3:
                // Type 3 loads only the arrow, so it uses the arrow's own guard.
                if (arrowSound != -1) {
                    return;
                }
                arrowSound = soundPool.load(Engine.activity, R.raw.s_arrow01, 1);
                return;
            case 4:
                if (spearmanDeathSound != -1) {
                    return;
                }
                spearmanDeathSound = soundPool.load(Engine.activity, R.raw.s_spearman_death01, 1);
                spearmanAttack1Sound = soundPool.load(Engine.activity, R.raw.s_spearman_attack01, 1);
                spearmanAttack2Sound = soundPool.load(Engine.activity, R.raw.s_spearman_attack02, 1);
                spearmanAttack3Sound = soundPool.load(Engine.activity, R.raw.s_spearman_attack03, 1);
                spearSound = soundPool.load(Engine.activity, R.raw.s_spear01, 1);
                return;
            case 5:
                if (archerDeathSound != -1) {
                    return;
                }
                archerDeathSound = soundPool.load(Engine.activity, R.raw.s_archer_death01, 1);
                archerAttack1Sound = soundPool.load(Engine.activity, R.raw.s_archer_attack01, 1);
                archerAttack2Sound = soundPool.load(Engine.activity, R.raw.s_archer_attack02, 1);
                // The archer group and the arrow have separate guards, so an arrow already loaded
                // for type 3 is not loaded twice.
                if (arrowSound != -1) {
                    return;
                }
                arrowSound = soundPool.load(Engine.activity, R.raw.s_arrow01, 1);
                return;
            case 6:
                // The guard here is axemanAttack1Sound, the field that starts at -1, not the death
                // sound loaded first.
                if (axemanAttack1Sound != -1) {
                    return;
                }
                axemanDeathSound = soundPool.load(Engine.activity, R.raw.s_axeman_death01, 1);
                axemanAttack1Sound = soundPool.load(Engine.activity, R.raw.s_axeman_attack01, 1);
                axemanAttack2Sound = soundPool.load(Engine.activity, R.raw.s_axeman_attack02, 1);
                axemanAttack3Sound = soundPool.load(Engine.activity, R.raw.s_axeman_attack03, 1);
                axe1Sound = soundPool.load(Engine.activity, R.raw.s_axe01, 1);
                axe2Sound = soundPool.load(Engine.activity, R.raw.s_axe02, 1);
                return;
            case 7:
                if (healSound != -1) {
                    return;
                }
                healSound = soundPool.load(Engine.activity, R.raw.s_heal01, 1);
                healerDeathSound = soundPool.load(Engine.activity, R.raw.s_healer_death01, 1);
                return;
            case 8:
                if (wizardDeathSound != -1) {
                    return;
                }
                wizardDeathSound = soundPool.load(Engine.activity, R.raw.s_wizard_death01, 1);
                spellSound = soundPool.load(Engine.activity, R.raw.s_spell01, 1);
                return;
            case 9:
            case 10:
                if (trollDeathSound != -1) {
                    return;
                }
                trollDeathSound = soundPool.load(Engine.activity, R.raw.s_troll_death01, 1);
                trollAttack1Sound = soundPool.load(Engine.activity, R.raw.s_troll_attack01, 1);
                trollAttack2Sound = soundPool.load(Engine.activity, R.raw.s_troll_attack02, 1);
                trollAttack3Sound = soundPool.load(Engine.activity, R.raw.s_troll_attack03, 1);
                // The club sounds are shared with the beast group, and loadClubSounds' own guard
                // stops a second load.
                loadClubSounds();
                return;
            case 11:
            case 12:
                if (beastDeathSound != -1) {
                    return;
                }
                beastDeathSound = soundPool.load(Engine.activity, R.raw.s_beast_death01, 1);
                beastAttack1Sound = soundPool.load(Engine.activity, R.raw.s_beast_attack01, 1);
                beastAttack2Sound = soundPool.load(Engine.activity, R.raw.s_beast_attack02, 1);
                beastAttack3Sound = soundPool.load(Engine.activity, R.raw.s_beast_attack03, 1);
                loadClubSounds();
                return;
            case 13:
                if (thunderSound != -1) {
                    return;
                }
                thunderSound = soundPool.load(Engine.activity, R.raw.s_thunder, 1);
                return;
            case 14:
            case 15:
                if (frostSound != -1) {
                    return;
                }
                frostSound = soundPool.load(Engine.activity, R.raw.s_frost, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Loads the three club hit sounds once, guarded by club1Sound; called from the troll and beast
     * cases.
     */
    public static void loadClubSounds() {
        if (club1Sound != -1) {
            return;
        }
        club1Sound = soundPool.load(Engine.activity, R.raw.s_club01, 1);
        club2Sound = soundPool.load(Engine.activity, R.raw.s_club02, 1);
        club3Sound = soundPool.load(Engine.activity, R.raw.s_club03, 1);
    }

    /**
     * Creates, but does not start, the voice clip for the given number. 3 and 12 share a clip, as
     * do 17 and 21. An earlier player is released first, so any other number leaves voicePlayer
     * null, and voicePlayer can be null if creation fails.
     */
    public static void loadVoice(int voice) {
        if (!soundEnabled) {
            return;
        }
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
        switch (voice) {
            case 1:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_troll01);
                break;
            case 2:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander01);
                break;
            case 3:
            case 12:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander02);
                break;
            case 4:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_troll02);
                break;
            case 5:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander03);
                break;
            case 6:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander04);
                break;
            case 7:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander05);
                break;
            case 8:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_troll03);
                break;
            case 9:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_beast01);
                break;
            case 10:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander06);
                break;
            case 11:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_beast02);
                break;
            case 13:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_queen01);
                break;
            case 14:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_beast03);
                break;
            case 15:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander07);
                break;
            case 16:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_beast04);
                break;
            case 17:
            case 21:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander08);
                break;
            case 18:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_queen02);
                break;
            case 19:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander09);
                break;
            case 20:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_beast05);
                break;
            case 22:
                voicePlayer = MediaPlayer.create(Engine.activity, R.raw.s_commander10);
                break;
        }
    }

    /**
     * Plays a pooled sound once at normal rate, at 60% of the given volume on both channels. It
     * does nothing before init has built the pool or while sound is off. Example: volume 0.5 plays
     * at 0.3.
     */
    public static void play(int soundId, float volume, int priority) {
        if (!soundEnabled) {
            return;
        }
        if (soundPool == null) {
            return;
        }
        float scaledVolume = 0.6f * volume;
        soundPool.play(soundId, scaledVolume, scaledVolume, priority, 0, 1.0f);
    }

    /**
     * Stops and releases the music and voice players, leaving the pool and its loaded sounds in
     * place. Returns false if any player call throws.
     */
    public static boolean stopAll() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stop();
                }
                musicPlayer.release();
                musicPlayer = null;
            }
            if (voicePlayer != null) {
                if (voicePlayer.isPlaying()) {
                    voicePlayer.stop();
                }
                voicePlayer.release();
                voicePlayer = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns music off and stops the playing track. updateMusic starts no new track while music is
     * off; the voice player is left alone.
     */
    public static void muteMusic() {
        musicEnabled = false;
        try {
            if (musicPlayer != null) {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.stop();
                }
                musicPlayer.release();
                musicPlayer = null;
            }
        } catch (Exception e) {
            // On failure the reference is dropped anyway, so updateMusic later treats it as having
            // no player.
            musicPlayer = null;
        }
    }

    /**
     * Called while sound is still off, before the caller turns soundEnabled on: builds the pool
     * and the common sounds that init skipped while sound was off. init forces soundEnabled on,
     * so it is put back here and the caller's toggle decides.
     */
    public static void enableSound() {
        init();
        soundEnabled = false;
    }

    /** Volume falls off linearly with horizontal distance from the listener. */
    public static float volumeFor(Vector3 position) {
        // Only the x axis is compared, against the camera target. Example: target x 0 and position
        // x 35 give distance 35, which is 25 beyond the 10-unit full-volume range, so volume is 1
        // - 25/50 = 0.5. Within 10 the volume is 1, and from 60 on it is 0.
        float distance = Battle.cameraTarget.x - position.x;
        if (distance < 0.0f) {
            distance = -distance;
        }
        float beyondRange = distance - 10.0f;
        if (beyondRange < 0.0f) {
            beyondRange = 0.0f;
        }
        float volume = 1.0f - (beyondRange / 50.0f);
        if (volume < 0.0f) {
            return 0.0f;
        }
        return volume;
    }

    /**
     * Plays a unit type's weapon sound at priority 2, scaled by 0.6 like play. Example: volume 0.5
     * becomes 0.3 and plays, while any volume under about 0.167 scales below 0.1 and is skipped.
     * soundPool is not checked here, so init must have run first.
     */
    public static void playWeaponSound(int unitType, float volume) {
        if (!soundEnabled) {
            return;
        }
        float scaledVolume = volume * 0.6f;
        if (scaledVolume < 0.1f) {
            return;
        }
        // Each type plays one fixed sample, such as sword3 for type 2. Types 6, 7 and 8 fall to
        // default and play nothing here.
        switch (unitType) {
            case 2:
                soundPool.play(sword3Sound, scaledVolume, scaledVolume, 2, 0, 1.0f);
                return;
            case 3:
            case 5:
                soundPool.play(arrowSound, scaledVolume, scaledVolume, 2, 0, 1.0f);
                return;
            case 4:
                // Spear hits, and the club hits below, play only when Battle.randomInt(1, 2)
                // returns 2, not on every hit.
                if (Battle.randomInt(1, 2) == 2) {
                    soundPool.play(spearSound, scaledVolume, scaledVolume, 2, 0, 1.0f);
                    return;
                }
                return;
            default:
                return;
            case 9:
            case 10:
            case 11:
            case 12:
                if (Battle.randomInt(1, 2) == 2) {
                    soundPool.play(club2Sound, scaledVolume, scaledVolume, 2, 0, 1.0f);
                    return;
                }
                return;
            case 13:
                soundPool.play(thunderSound, scaledVolume, scaledVolume, 2, 0, 1.0f);
                return;
            case 14:
            case 15:
                soundPool.play(frostSound, scaledVolume, scaledVolume, 2, 0, 1.0f);
                return;
        }
    }
}
