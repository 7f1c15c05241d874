package com.seldedor.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import app.graphics.BillingHelper;
import app.graphics.Engine;

import app.texture.Battle;
import app.texture.SoundManager;
import app.texture.SaveProfile;

import com.seldedor.sheed2.R;

import java.io.FileInputStream;

/**
 * Hosts the GL surface and forwards touch, back-key and purchase results to the render thread
 * through GameRenderer.pendingEvents and static fields.
 */
public class MainActivity extends Activity {

    public static final int DEFAULT_FLAG = 0;
    /**
     * True, if we are waiting for user input (name/random code)
     */
    public boolean awaitingName = false;
    /**
     * On screen view
     */
    public GLSurfaceView glView = null;
    /***
     * Game's render engine
     */
    public GameRenderer renderer;
    public boolean surfaceActive = false;
    public boolean glReady = false;

    /**
     * Callback when a purchase was made on google play
     *
     * @param requestCode result
     * @param resultCode  code
     * @param resultData  data
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        // Only request codes 1271 to 1280 inclusive are handled; any other result is ignored.
        if (requestCode >= 1271 && requestCode <= 1280) {
            int responseCode;
            try {
                // A null intent or missing extras throws here and is treated like an unknown type,
                // as -1.
                final Object o = resultData.getExtras().get("RESPONSE_CODE");

                // A missing RESPONSE_CODE counts as 0, the same as success.
                if (o == null) {
                    responseCode = 0;
                } else if (o instanceof Integer) {
                    responseCode = (Integer) o;
                } else if (o instanceof Long) {
                    // A Long code is narrowed to int.
                    responseCode = (int) ((Long) o).longValue();
                } else {
                    responseCode = -1;
                }
            } catch (Exception ignored) {
                responseCode = -1;
            }

            // Both the activity result and the response code must signal success; anything else
            // clears fastForward and saves the profile.
            if (resultCode == RESULT_OK && responseCode == 0) {
                BillingHelper.purchaseData = resultData.getStringExtra("INAPP_PURCHASE_DATA");
                BillingHelper.developerPayload = resultData.getStringExtra("INAPP_DATA_SIGNATURE");
                // The purchase is checked later on the render thread, after the two static fields
                // above are set.
                GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_CHECK_PURCHASE);
            } else {
                Battle.profile.fastForward = false;
                Battle.profile.save();
            }
        }
    }

    /**
     * Entry point of the game
     *
     * @param savedInstanceState State of last saved application
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set first: the profile read and MediaPlayer.create below go through
        // Engine.activity.
        Engine.activity = this;

        ServerProtocol.currentLocalTime = System.currentTimeMillis();

        // Profile load, the start request and the first music run only while Battle.initialized is
        // false; the view is rebuilt either way.
        if (!Battle.initialized) {
            int requestType = 20;
            Battle.profile = new SaveProfile();

            boolean exists;
            try {
                final FileInputStream inputStream = Engine.activity.openFileInput("s2_profile.pro");
                final byte[] raw = new byte[96];
                // A single read call; any part of the 96 bytes it does not fill stays zero.
                inputStream.read(raw, 0, 96);
                inputStream.close();
                Battle.profile.load(raw);
                Battle.profile.hasProfile = true;
                exists = true;
            } catch (final Exception ignored) {
                exists = false;
                Battle.profile.hasProfile = false;
            }

            if(exists) {
                // Request type 2 with a saved profile, 20 without.
                requestType = 2;
            } else {
                final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // threshold is in bytes, so this is about 76 MiB; music is switched off only when
                // no profile was found.
                if (memoryInfo.threshold < 80000000)
                    Battle.highDetail = false;
            }

            ServerProtocol.startRequest(requestType);

            if (SoundManager.musicEnabled) {
                SoundManager.musicPlayer = MediaPlayer.create(Engine.activity, R.raw.m_first);
                SoundManager.musicPlayer.setVolume(0.8f, 0.8f);
                SoundManager.musicPlayer.start();
            }
        }

        setupGlView();
        setContentView(glView);

        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set here so the onResume that follows creation does not build a second view.
        surfaceActive = true;
    }

    /**
     * Check if user input code is a valid one: twelve digits followed by two letters
     *
     * @param activity Calling activity
     * @param code     User input code
     */
    public static boolean isValidCode(final MainActivity activity, final String code) {
        // code must not be null. Example: "123456789012ab" passes the length check; 13 or 15
        // characters never pass.
        if (code.length() != 14) {
            return false;
        }

        final String digits = code.substring(0, 12);
        try {
            // Long.valueOf takes a leading sign, which is no digit.
            if (digits.charAt(0) == '+' || digits.charAt(0) == '-') return false;
            Long.valueOf(digits);
        } catch (Exception ignored) {
            return false;
        }

        final char x = code.charAt(12);
        final char y = code.charAt(13);
        // Both trailing characters must be ASCII letters, so "123456789012a1" is rejected.
        return (x >= 'a' && x <= 'z' || x >= 'A' && x <= 'Z') && (y >= 'a' && y <= 'z' || y >= 'A' && y <= 'Z');
    }

    /**
     * Create OpenGl surface view and attach to application
     */
    public final void setupGlView() {
        glView = new GLSurfaceView(this);
        // Must come before setRenderer, which fixes the EGL context.
        glView.setEGLContextClientVersion(2);
        renderer = new GameRenderer();
        // setRenderer may be called only once per GLSurfaceView, which is why every rebuild
        // creates a new view and renderer.
        glView.setRenderer(renderer);
        // Guards the glView calls in onPause and onResume.
        glReady = true;

        //Touch input on surface view
        glView.setOnTouchListener(new View.OnTouchListener() {

            // Runs on the UI thread and talks to the renderer only through static fields and
            // queued events.
            boolean handleOnTouch(final View view, final MotionEvent e) {
                if (e == null) {
                    return false;
                }

                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        //First touch
                        final float x = e.getX();
                        final float y = e.getY();
                        Battle.dragHorizontal = false;
                        //Keep the previous position of the first pointer
                        Battle.prevTouchX[0] = Battle.touchX[0];
                        Battle.prevTouchY[0] = Battle.touchY[0];
                        Battle.touchX[0] = x;
                        Battle.touchY[0] = y;
                        // The press point; ACTION_UP measures its displacement from here.
                        GameRenderer.pressX = x;
                        GameRenderer.pressY = y;
                        Battle.dragging = true;
                        GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_TOUCH_DOWN);
                        break;
                    }

                    // Lifting one finger only ends the pinch; the drag state is kept.
                    case MotionEvent.ACTION_POINTER_UP:
                        //End of one of two finger pinch
                        Battle.pinching = false;
                        Battle.pinchReady = false;
                        break;

                    case MotionEvent.ACTION_UP: {
                        //Release of input
                        view.performClick();
                        final float x = e.getX();
                        final float y = e.getY();
                        // x is scaled by screenWidth and y by screenHeight. Example: with dragEpsilon
                        // 0.01 and screenWidth 1000, a release within 60 px horizontally counts as a
                        // click. A zero divisor gives infinity or NaN, and no click is queued.
                        final float dx = (x - GameRenderer.pressX) / Battle.screenWidth;
                        final float dy = (y - GameRenderer.pressY) / Battle.screenHeight;
                        //Keep the previous position of the first pointer
                        Battle.prevTouchX[0] = Battle.touchX[0];
                        Battle.prevTouchY[0] = Battle.touchY[0];
                        Battle.touchX[0] = x;
                        Battle.touchY[0] = y;

                        //A release close to the press point counts as a click
                        if (dx < 6.0f * Battle.dragEpsilon && dx > -Battle.dragEpsilon * 6.0f && dy < 6.0f * Battle.dragEpsilon && dy > -Battle.dragEpsilon * 6.0f) {
                            // Queued before TOUCH_UP, so the click is handled first.
                            GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_TOUCH_CLICK);
                        }
                        GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_TOUCH_UP);
                        Battle.dragging = false;
                        Battle.dragHorizontal = false;
                        Battle.pinching = false;
                        Battle.pinchReady = false;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                        //Dragging on screen, only the first two pointers are tracked
                        final int pointerCount = e.getPointerCount();
                        // Positions are read by index but stored by pointer id; ids above 1 are
                        // dropped, so the touch arrays need two entries.
                        for (int p = 0; p < pointerCount; ++p) {
                            final int pointerId = e.getPointerId(p);
                            final float x = e.getX(p);
                            final float y = e.getY(p);
                            if (pointerId <= 1) {
                                Battle.prevTouchX[pointerId] = Battle.touchX[pointerId];
                                Battle.prevTouchY[pointerId] = Battle.touchY[pointerId];
                                Battle.touchX[pointerId] = x;
                                Battle.touchY[pointerId] = y;
                            }
                        }
                        // Takes the previous pinching value, so pinchReady is true only from the
                        // second multi-pointer move on.
                        Battle.pinchReady = Battle.pinching;
                        Battle.pinching = pointerCount > 1;
                        Battle.dragHorizontal = Battle.dragging;
                        Battle.dragging = true;
                        break;

                    // No click is queued, and the pinch flags are left as they were.
                    case MotionEvent.ACTION_CANCEL:
                        //Reset all
                        GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_TOUCH_UP);
                        Battle.dragging = false;
                        Battle.dragHorizontal = false;
                        break;

                    default:
                        break;
                }
                // The event is always consumed; returning true on ACTION_DOWN is needed to receive
                // the rest of the gesture.
                return true;
            }

            @Override
            public final boolean onTouch(final View view, final MotionEvent e) {
                return handleOnTouch(view, e);
            }
        });
    }


    /**
     * Shows the name prompt dialog on the UI thread
     *
     * @param mode          Prompt mode, 1 for code input
     * @param event         Event queued after valid input
     * @param message       Message shown above the input
     * @param maxCharacters Maximum number of characters
     */
    public final void showNamePrompt(final int mode, final GameRenderer.GameEvent event, final String message, final int maxCharacters) {
        // Set on the calling thread before the dialog exists. It is cleared only by decline or a
        // valid confirm.
        awaitingName = true;
        // Dialogs must be built on the UI thread; the caller may be the render thread.
        runOnUiThread(new NamePromptDialog(this, maxCharacters, message, mode, event));
    }


    @Override
    public final void onBackPressed() {
        // super is not called, so back never finishes the activity; the game handles EVENT_BACK.
        GameRenderer.pendingEvents.add(GameRenderer.GameEvent.EVENT_BACK);
    }

    /**
     * Called on application end
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The flag is cleared first, so the unbind runs at most once.
        if (BillingHelper.billingReady) {
            BillingHelper.billingReady = false;

            //if google play service is active
            if (BillingHelper.billingListener != null) {
                // Unbinds through Engine.activity, not through this instance.
                final Context context = Engine.activity;

                //If active
                if (context != null) {
                    //Unbind
                    context.unbindService(BillingHelper.billingListener);
                }
            }

            // Cleared even when no listener was bound.
            BillingHelper.billingListener = null;
            BillingHelper.billingService = null;
        }
    }

    /**
     * Called when the activity is paused; stops music and pauses the surface
     */
    @Override
    public final void onPause() {
        super.onPause();
        SoundManager.stopAll();
        // Makes onResume build a fresh view and renderer after every pause.
        surfaceActive = false;
        if (glReady) {
            glView.onPause();
        }
    }

    /**
     * Called when the activity resumes; recreates the surface if needed
     */
    @Override
    public final void onResume() {
        super.onResume();

        // False only after onPause, so a new GLSurfaceView and GameRenderer replace the paused
        // ones.
        if (!surfaceActive) {
            setupGlView();
            setContentView(glView);
            surfaceActive = true;
        }

        if (glReady) {
            // Pairs with glView.onPause.
            glView.onResume();
        }
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive sticky mode is applied again on each focus gain because the system can
            // clear these flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }
}
