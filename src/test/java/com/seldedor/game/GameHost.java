/*
 * Runs the game's activity under Robolectric as the test's device. The constructor starts the
 * local GameServer over HTTPS unless server.host is set, and makes HttpsURLConnection trust its
 * certificate. launch builds the activity, surface gives the renderer its GL callbacks, and
 * frames, until and settle move the game on by idling the main looper and then calling
 * onDrawFrame. A tap turns a node's pivot into screen pixels and sends a down and up pair to the
 * GL view. All waits are real time with a 20 ms sleep per frame, and describe reports the static
 * game state when a wait or lookup fails.
 */
package com.seldedor.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import app.graphics.Joint;
import app.texture.Battle;
import app.texture.SaveProfile;
import billing.UnpaidStore;

import com.seldedor.sheed2.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Does the host's part of running the game, as Android and a device would: the game's server
 * stand-in (started here unless -Dserver.host names one), the store's billing stand-in, the
 * activity's life cycle, the GL thread's surface callbacks and frames, taps and the name prompt.
 */
public final class GameHost {

    /**
     * The surface size given to the renderer, also used to turn node coordinates into touch
     * pixels.
     */
    public static final int WIDTH = 1280, HEIGHT = 720;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public UnpaidStore store;

    public GameHost() throws Exception {
        // start is given this path and password, and the .pem beside it is read below.
        String keystore = new File(System.getProperty("java.io.tmpdir"), "gameserver-keystore.p12").getPath();
        if (System.getProperty("server.host") == null) {
            // Port 0 lets the server pick a free port, which is read back from the HttpServer's
            // address.
            Object server = Class.forName("GameServer").getMethod("start", int.class, String.class, String.class)
                    .invoke(null, 0, keystore, "changeit");
            InetSocketAddress address = ((com.sun.net.httpserver.HttpServer) server).getAddress();
            ServerProtocol.host = "127.0.0.1:" + address.getPort();
        }
        // The trust store holds just that certificate; the .pem must exist even when server.host
        // is set, or the FileInputStream throws.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (FileInputStream in = new FileInputStream(keystore.replace(".p12", ".pem"))) {
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // This sets the default for every HttpsURLConnection made after it in the whole JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Every media source gets a 1000 ms length and no preparation delay, so the shadow
        // MediaPlayer can prepare and play sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Installs the store's service as a device that has the store would. */
    public GameHost withStore() {
        // Makes the billing bind intent resolve to an in-process UnpaidStore, which the shadow
        // application hands back when the game binds that component.
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        store = new UnpaidStore(application);
        Intent intent = new Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "ir.mservices.market";
        info.serviceInfo.name = "billing.UnpaidStore";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("ir.mservices.market", "billing.UnpaidStore"), store);
        return this;
    }

    /** Starts the activity and its surface, then runs frames until the main menu or a battle shows. */
    public GameHost launch() {
        // setup takes the activity through its start-up life cycle before the surface callbacks
        // run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        surface();
        // Either gameState 6, the menu page, or 5, a battle, ends the wait, with a limit of 20
        // seconds.
        return until(() -> GameRenderer.gameState == 6 || GameRenderer.gameState == 5, 20000);
    }

    /** The GL thread's callbacks for a new surface. */
    public void surface() {
        // The renderer gets null GL objects; idling the looper then runs any main-thread work
        // queued so far.
        activity.renderer.onSurfaceCreated(null, null);
        activity.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        ShadowLooper.idleMainLooper();
    }

    public GameHost frames(int count) {
        for (int i = 0; i < count; i++) frame();
        return this;
    }

    public GameHost until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each frame, so a condition that is already true costs
            // no frame, and five more frames always follow.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + describe());
            frame();
        }
        return frames(5);
    }

    /** Runs frames until no request is pending and the frame queue is empty. */
    public GameHost settle() {
        // Both the server reply and the renderer's queued events must be finished before the test
        // goes on.
        return until(() -> !ServerProtocol.requestPending && GameRenderer.pendingEvents.isEmpty(), 20000);
    }

    void frame() {
        try {
            // With the 20 ms sleep, frames run at most about 50 to a second of real time, which
            // the deadlines count in.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper();
        activity.renderer.onDrawFrame(null);
    }

    public Joint node(int kind) {
        // Only visible nodes count, and when several share a kind the first in activeNodes wins.
        for (Joint node : ScreenDrawer.activeNodes) {
            if (node.visible && node.kind == kind) return node;
        }
        return null;
    }

    /** Taps the middle of the visible node of that kind, then lets its button animation finish. */
    public GameHost tap(int kind) {
        Joint node = node(kind);
        if (node == null) throw new AssertionError("no visible node " + kind + ": " + describe());
        // Pivot x divided by aspectRatio and shifted by 0.5 gives the fraction of the width, and y
        // is flipped so that up is positive. Worked: aspect 1.78 and pivot (0.89, 0) give pixel
        // 1280, 360.
        float x = (node.pivot.x / GameRenderer.aspectRatio + 0.5f) * WIDTH;
        float y = (0.5f - node.pivot.y) * HEIGHT;
        return touch(x, y);
    }

    public GameHost touch(float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up share a position and lie 50 ms apart in event time, and both go straight to
        // the GL view.
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        activity.glView.dispatchTouchEvent(down);
        activity.glView.dispatchTouchEvent(up);
        return frames(40);
    }

    public GameHost back() {
        // onBackPressed is called directly, without dispatching a key event.
        activity.onBackPressed();
        return frames(20);
    }

    /** Types into the name prompt and presses its OK button; returns the prompt's message. */
    public String answer(String text) {
        // The looper is idled first, so a prompt opened by the last tap is showing before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no prompt: " + describe());
        ((EditText) dialog.findViewById(R.id.userInput)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(5);
        // The message is read after five frames, from the same dialog, so it holds whatever text
        // the OK handler left.
        return ((android.widget.TextView) dialog.findViewById(R.id.textView)).getText().toString();
    }

    public static String describe() {
        StringBuilder kinds = new StringBuilder();
        for (Joint node : ScreenDrawer.activeNodes) {
            // Nodes with a negative kind are left out of the list.
            if (node.visible && node.kind >= 0) kinds.append(' ').append(node.kind);
        }
        SaveProfile p = Battle.profile;
        // The profile part is skipped while Battle.profile is null, before any profile is loaded.
        return "gameState=" + GameRenderer.gameState + " menu=" + ScreenDrawer.activeMenu
                + " page=" + ScreenDrawer.currentMode + " nodes=[" + kinds.toString().trim() + "]"
                + (p == null ? "" : " name=" + p.nickname + " coins=" + p.coins + " gems=" + p.gems + " level=" + p.level)
                + " request=" + ServerProtocol.lastRequestType + (ServerProtocol.requestPending ? " (pending)" : "")
                + " status=" + ServerProtocol.statusCode;
    }
}
