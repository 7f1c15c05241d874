/*
 * Checks how the client handles each '%' status answer. A local HTTPS server that holds
 * GameServer's certificate replies to every request with the text in the field answer. The test
 * switches ServerProtocol.host between that server and GameServer's address and sets answer before
 * each request. It then reads the texts the dialog drew back from the shadow of the dialog canvas.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.texture.Battle;
import app.texture.SaveProfile;

import com.seldedor.sheed2.R;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Each '%' status answer of the server, as the program parses it and the dialog (or effect) it shows. */
@RunWith(RobolectricTestRunner.class)
public class StatusAnswersTest {

    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private static volatile String answer;

    /** A server, with the in-process server's certificate, that answers every request with `answer`. */
    private static String statusServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Loads GameServer's keystore with its default password, so a client that trusts
        // GameServer's certificate accepts this server too. The file must already exist, or
        // FileInputStream throws.
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("java.io.tmpdir"), "gameserver-keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        // Port 0 takes a free port, and the returned host:port string reports which one was taken.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // The body is read and dropped, so path, method and request fields make no difference
            // to the reply.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The texts of the dialog drawn last. */
    private static String dialog() {
        ShadowLegacyCanvas canvas = Shadow.extract(ScreenDrawer.dialogCanvas.canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.append(canvas.getDrawnTextEvent(i).text).append('|');
        // Clearing the history makes each call return only the text drawn since the previous call,
        // and an empty string when nothing was drawn.
        canvas.resetCanvasHistory();
        return texts.toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * answer must be set before the request starts, because the handler reads it when the request
     * arrives. Request 2 is the plain sync.
     */
    private static void sync(GameHost host, String status) {
        answer = status;
        ServerProtocol.startRequest(2);
        host.settle();
    }

    @Test
    public void statusAnswers() throws Exception {
        GameHost host = new GameHost();
        String server = ServerProtocol.host;
        // The account is created on GameServer before the switch, so the profile written next is
        // one GameServer knows again once the host is set back.
        String[] f = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile p = new SaveProfile();
        p.profileId = Integer.parseInt(f[4]);
        p.playerName = f[5];
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro");
        Files.write(file.toPath(), p.toBytes());
        ServerProtocol.host = statusServer();

        // At the start (gameState 2) the dialogs show over the logo.
        answer = "%maintenance";
        // The activity is built here with the status server already in place, so the very first
        // request at startup gets %maintenance.
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        host.surface();
        host.until(() -> host.node(502) != null, 20000);
        assertEquals(3, ServerProtocol.statusCode);
        assertNotNull(host.node(500));
        assertTrue(dialog().contains(text(R.string.maintenance_msg1)));
        // Each new answer is set before the dialog's button is tapped, because that tap sends the
        // request again and receives whatever answer holds at that moment.
        answer = "%banned";
        host.tap(502).settle();
        assertEquals(6, ServerProtocol.statusCode);
        assertNotNull(host.node(502));
        assertTrue(dialog().contains(text(R.string.ban_msg_1)));
        answer = "%invalid";
        host.tap(502).settle();
        assertNotNull(host.node(522));
        assertTrue(dialog().contains(text(R.string.sync_error_1)));
        answer = "%tournament_time";
        host.tap(522).settle();
        assertNotNull(host.node(522));
        assertTrue(dialog().contains(text(R.string.tournament_time)));
        ServerProtocol.host = server;
        host.tap(522).settle();
        assertEquals(6, GameRenderer.gameState);
        assertEquals(0, ScreenDrawer.activeMenu);

        // On the menu, %update first leaves the menu; its button opens the store page and quits.
        ServerProtocol.host = statusServer();
        sync(host, "%update");
        assertEquals(2, GameRenderer.gameState);
        assertTrue(dialog().contains(text(R.string.update_game_1)));
        assertNotNull(host.node(500));
        host.tap(524);
        assertEquals("myket://download/com.example.game", shadowOf(host.activity).getNextStartedActivity().getDataString());
        assertTrue(host.activity.isFinishing());

        sync(host, "%no_opponent");
        assertEquals(7, ServerProtocol.statusCode);
        assertNotNull(host.node(525));
        assertTrue(dialog().contains(text(R.string.no_opponent_1)));
        sync(host, "%unknown");
        assertEquals("an unknown status keeps the last one", 7, ServerProtocol.statusCode);
        assertTrue("and shows its dialog again", dialog().contains(text(R.string.no_opponent_1)));
        host.tap(525);
        assertEquals("closing it goes back to the menu under both", 0, ScreenDrawer.activeMenu);

        // fastForward is set by hand to the value a pending purchase leaves (see the store test),
        // and both purchase statuses must clear it.
        Battle.profile.fastForward = true;
        sync(host, "%invalid_purchase");
        assertFalse(Battle.profile.fastForward);
        Battle.profile.fastForward = true;
        sync(host, "%consume");
        assertFalse(Battle.profile.fastForward);
        // The previous dialog() call cleared the history, so an empty string shows that neither
        // answer drew any text.
        assertEquals("no dialog of their own", "", dialog());

        sync(host, "%not_found");
        assertNotNull(host.node(523));
        assertTrue(dialog().contains(text(R.string.not_found)));
        assertFalse("the account is forgotten", Battle.profile.hasProfile);
        assertFalse(file.exists());
    }
}
