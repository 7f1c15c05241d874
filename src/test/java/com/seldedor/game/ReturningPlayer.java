/*
 * Gives tests a returning player. Accounts are made with request 1, and the device's own is
 * written to the profile file the game reads at start. Later requests go over HTTPS to
 * ServerProtocol.host, and account fields are changed by reflection on the server's objects.
 */
package com.seldedor.game;

import app.texture.SaveProfile;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

/**
 * A player who has played before on this device: an account on the game's server (made there as
 * request 1 makes it, after new GameHost() has started the server) and the profile file the game
 * saved for it, so that launch() takes the returning start (request 2) to the main menu. Earlier
 * sessions' server requests (spent energy, bought gems) are sent with play().
 */
final class ReturningPlayer {
    final int id;
    final String uid;

    ReturningPlayer() throws Exception {
        // Fields 4 and 5 of the '#'-separated answer hold the id and UID; both are sent again with
        // every play request.
        String[] fields = post("req_type=1").split("#");
        id = Integer.parseInt(fields[4]);
        uid = fields[5];
        SaveProfile saved = new SaveProfile();
        saved.profileId = id;
        saved.playerName = uid;
        // Only id and UID are set, so the rest of the saved profile keeps SaveProfile's defaults.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro").toPath(), saved.toBytes());
    }

    /** A request of an earlier session, e.g. play(16, "&s_level=1"); returns the server's answer. */
    String play(int type, String extra) throws Exception {
        return post("req_type=" + type + "&id=" + id + "&uid=" + uid + extra);
    }

    static String post(String fields) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + ServerProtocol.host + "/s2_main.php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Every body starts with the code and version=10, then the caller's fields after an
            // '&'.
            out.write(("s2_code=S2_CODE_PLACEHOLDER&version=10&" + fields).getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Object account(int id) throws Exception {
        return Class.forName("GameServer").getMethod("account", int.class).invoke(null, id);
    }

    /** Sets a field of the server stand-in's account. */
    static void set(int id, String name, Object value) throws Exception {
        // getDeclaredField looks only at the account's own class; Field.set unboxes the value for
        // primitive fields, so an Integer fits an int field and a Float a float field.
        Field field = account(id).getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(account(id), value);
    }

    /** An account made by request 1; this device's is saved as the device saves it. */
    static int newAccount(boolean mine) throws Exception {
        String[] fields = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile saved = new SaveProfile();
        saved.profileId = Integer.parseInt(fields[4]);
        saved.playerName = fields[5];
        // With mine false the account exists only on the server; with mine true the file is
        // overwritten, so the last such call decides the device's account.
        if (mine) Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro").toPath(), saved.toBytes());
        return saved.profileId;
    }
}
