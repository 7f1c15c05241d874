package app.texture;

import android.content.Context;

import app.graphics.Engine;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Player progress and settings. toBytes saves only the settings and the difficulty. Gold, level
 * and the slots are not written.
 */
public final class SaveProfile {
    public boolean changed;
    public boolean hintsEnabled;
    public boolean tutorialSeen;
    public boolean hasProfile;
    public boolean rated;
    public boolean vibrationEnabled;
    public int profileId;
    public String playerName;
    public String nickname;
    public int experience;
    public int gold;
    public int goldLimit;
    public int level;
    public int wins;
    public int losses;
    public int kills;
    // Story progress: the highest story level the player may start.
    public int difficulty;
    public int lastScreen;
    public int streak;
    public long playTime;
    // Energy, spent to start story levels and league battles.
    public float energy;
    public int chapter;
    public int mission;
    public int deaths;
    public int rank;
    public int medals;
    public ArrayList<Slot> slots;
    // Filled from the server (ServerProtocol.parseProfile and friends, copied by
    // GameRenderer.applyProfile). Currencies follow ScreenDrawer.buildCountBadge's index:
    // 1 coins, 2 gems, 3 energy (declared above).
    public int coins;
    public int gems;
    // Bit-flag word sent by the server before the session block.
    public int flags;
    public int retries;
    // Gear levels of the hero (main, offhand, accessory) and of the companion (main, accessory).
    public int heroMain;
    public int heroOffhand;
    public int heroAccessory;
    public int companionMain;
    public int companionAccessory;
    public int tutorialStep;
    // Set while a store purchase waits for verification.
    public boolean fastForward;

    public SaveProfile() {
        this.slots = new ArrayList<>();
        reset();
    }

    /**
     * Restores progress and settings to the starting values. It leaves profileId, the names,
     * experience, rank, medals and slots unchanged, as well as every field declared after slots.
     */
    public final void reset() {
        this.changed = false;
        this.hintsEnabled = true;
        this.tutorialSeen = false;
        this.hasProfile = false;
        this.vibrationEnabled = false;
        this.rated = false;
        this.gold = 400;
        this.goldLimit = 1000;
        this.level = 1;
        this.wins = 0;
        this.losses = 0;
        this.kills = 0;
        this.chapter = 1;
        this.mission = 1;
        this.deaths = 0;
        this.difficulty = 1;
        this.streak = 0;
        this.playTime = 0L;
        this.lastScreen = 512;
        this.energy = 20.0f;
    }

    /**
     * Integer division gives steps of five levels: levels 1-4 give 10, 5-9 give 20, and level 12
     * gives 30.
     */
    public final int levelBonus() {
        return ((this.level / 5) + 1) * 10;
    }

    public final boolean save() {
        try {
            byte[] data = toBytes();
            if (data == null) {
                return false;
            }
            // Each save replaces the whole file.
            FileOutputStream stream = Engine.activity.openFileOutput("s2_profile.pro", Context.MODE_PRIVATE);
            try {
                stream.write(data, 0, data.length);
            } finally {
                stream.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first slot with the id, or null if there is none.
     */
    public final Slot findSlot(int id) {
        int size = this.slots.size();
        for (int index = 0; index < size; index++) {
            Slot slot = this.slots.get(index);
            if (slot.id == id) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Returns the count of the first matching slot, or 0 when the id is absent.
     */
    public final int getCount(int id) {
        int size = this.slots.size();
        for (int index = 0; index < size; index++) {
            Slot slot = this.slots.get(index);
            if (slot.id == id) {
                return slot.count;
            }
        }
        return 0;
    }

    /**
     * Layout: version, profileId, the name's bytes cut or zero-padded to 16, then eight ints, in a
     * zero-filled 96-byte array, so the later fields stay where load reads them. A null name makes
     * this return null.
     */
    public final byte[] toBytes() {
        byte[] data = new byte[96];
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.position(0);
        // format version
        buffer.putInt(1);
        buffer.putInt(this.profileId);
        try {
            buffer.put(Arrays.copyOf(this.playerName.getBytes("UTF-8"), 16));
            buffer.putInt(this.hintsEnabled ? 1 : 0);
            buffer.putInt(SoundManager.soundEnabled ? 1 : 0);
            buffer.putInt(SoundManager.musicEnabled ? 1 : 0);
            buffer.putInt(this.tutorialSeen ? 1 : 0);
            buffer.putInt(this.vibrationEnabled ? 1 : 0);
            buffer.putInt(this.difficulty);
            buffer.putInt(this.hasProfile ? 1 : 0);
            buffer.putInt(this.rated ? 1 : 0);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes into SoundManager statics as well as this profile. Data shorter than 8
     * bytes throws here, outside the catch.
     */
    public final void load(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.position(0);
        // format version, not checked
        buffer.getInt();
        this.profileId = buffer.getInt();
        try {
            byte[] nameBytes = new byte[16];
            buffer.get(nameBytes, 0, 16);
            // The zero padding of a shorter name is dropped.
            this.playerName = new String(nameBytes, "UTF-8").trim();
            this.hintsEnabled = buffer.getInt() == 1;
            SoundManager.soundEnabled = buffer.getInt() == 1;
            SoundManager.musicEnabled = buffer.getInt() == 1;
            this.tutorialSeen = buffer.getInt() == 1;
            this.vibrationEnabled = buffer.getInt() == 1;
            this.difficulty = buffer.getInt();
            this.hasProfile = buffer.getInt() == 1;
            this.rated = buffer.getInt() == 1;
        } catch (Exception e) {
            // Fields read before the failure keep their new values; the rest keep their old ones.
            this.playerName = "";
        }
    }
}
