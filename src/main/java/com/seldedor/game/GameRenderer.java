/*
 * Runs an Android GLSurfaceView game loop. onSurfaceCreated compiles and links eight shader
 * programs into static Battle fields. On the first call it also builds the menu resources and the
 * camera; later calls release and relink the same program objects and upload textures again.
 * onSurfaceChanged records the screen size, the aspect ratio and the projection. onDrawFrame first
 * drains the static pendingEvents queue, turning touch, back, server and purchase events into
 * ScreenDrawer, Battle and profile changes, and then runs the frame step chosen from gameState.
 * All shared state lives in static fields of Battle, ScreenDrawer, ServerProtocol and Engine, and
 * Battle.initialized and Battle.gameDataLoaded decide which setup path each surface creation
 * takes.
 */
package com.seldedor.game;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import app.graphics.BillingHelper;
import app.graphics.Bone;
import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Joint;
import app.graphics.Lookup;
import app.graphics.Matrix4;
import app.graphics.BillboardBatch;
import app.graphics.RenderBatch;
import app.graphics.SceneLoader;
import app.graphics.Shader;
import app.graphics.ShaderProgram;
import app.graphics.Texture;
import app.graphics.TextureManager;
import app.graphics.Transform;
import app.graphics.Vector3;

import app.texture.Battle;
import app.texture.BillingServiceConnection;
import app.texture.BitmapCanvas;
import app.texture.ParticleSystem;
import app.texture.LeagueInfo;
import app.texture.LevelManager;
import app.texture.SaveProfile;
import app.texture.Slot;
import app.texture.SoundManager;
import app.texture.TextureCache;
import app.texture.Unit;

import com.seldedor.sheed2.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every field this class reads or writes is static, here or in the helper classes. A second
 * renderer instance would therefore share and overwrite the same game state rather than hold its
 * own.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * In this file the queue is drained only by onDrawFrame, which removes entries from the end,
     * so the most recently added event is handled first. Events stay queued while aspectRatio is
     * below 1, because onDrawFrame returns before it reaches the loop.
     */
    public static ArrayList<GameEvent> pendingEvents = new ArrayList<>();
    /**
     * Width divided by height, written in onSurfaceChanged. The starting value of 1.0 passes
     * onDrawFrame's below-1 check. The value also sets the opponent row layout and the hero-info
     * node position during loading.
     */
    public static float aspectRatio = 1.0F;
    /**
     * Starts at 1. The first-time branch of onSurfaceCreated sets it to 2, and events and frame
     * steps move it among 3, 4, 5 and 7. onDrawFrame passes it through Lookup.ordinal before
     * choosing a frame branch.
     */
    public static int gameState = 1;
    public static float pressX, pressY;

    /**
     * onDrawFrame switches on each constant's ordinal, so a constant's position in this list is
     * its dispatch key: EVENT_TOUCH_CLICK is 2 and EVENT_PURCHASE_DONE is 22. Inserting or
     * reordering constants changes which handler runs. EVENT_TOUCH_DOWN (0) and EVENT_TOUCH_UP (1)
     * reach the default case and are dropped.
     */
    public enum GameEvent {
        EVENT_TOUCH_DOWN,
        EVENT_TOUCH_UP,
        EVENT_TOUCH_CLICK,
        EVENT_BACK,
        EVENT_SAVE_PROFILE,
        EVENT_CONNECTION_ERROR,
        EVENT_SITUATION,
        EVENT_DATA_RECEIVED,
        EVENT_UPGRADE_RECEIVED,
        EVENT_TROOP_FINISHED,
        EVENT_TROOP_UNLOCKED,
        EVENT_HERO_ACCESSORY_BOUGHT,
        EVENT_COIN_PURCHASED,
        EVENT_BATTLE_RESULT,
        EVENT_TRN_LEADERBOARD_RECEIVED,
        EVENT_LEAGUE_LEADERBOARD_RECEIVED,
        EVENT_OPPONENT_RECEIVED,
        EVENT_CHANGE_NAME,
        EVENT_NAME_CHANGED,
        EVENT_LOAD_BY_UID,
        EVENT_NETWORK_OK,
        EVENT_CHECK_PURCHASE,
        EVENT_PURCHASE_DONE
    }

    /**
     * GLSurfaceView calls this on the GL thread each time a new EGL surface is created, including
     * after the context is lost. The method resets GL state, binds billing if it is not ready, and
     * rebuilds every shader program. It then takes one of three paths: a full texture upload when
     * game data is loaded, a plain texture reload when only the first setup has run, or the
     * one-time setup that creates menu resources and the camera.
     */
    @Override
    public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // The clear color is opaque black and depth is cleared to 1.0, the far end of the range,
        // so under the GL_LESS test set below any drawn fragment passes over a cleared pixel.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClearDepthf(1.0F);
        // Battle.initialized is false only before the first full setup, so the batch is inserted at
        // index 0 just once.
        if (!Battle.initialized) {
            TextureManager.materials.add(0, new RenderBatch());
        }
        // Blending starts off; onDrawFrame turns it on only around UI drawing.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        Engine.lastFrameTime = System.currentTimeMillis();
        // Binding happens only while billingReady is false, and each such call replaces any
        // earlier listener with a new BillingServiceConnection. queryIntentServices is checked
        // first, so bindService runs only when an installed service answers the bind action. Any
        // exception from the query or the bind is swallowed, so shader setup still runs. The flag
        // 1 is Context.BIND_AUTO_CREATE.
        if (!BillingHelper.billingReady) {
            BillingHelper.billingListener = new BillingServiceConnection();
            SaveProfile saveProfile = Battle.profile;
            Intent intent = new Intent("ir.mservices.market.InAppBillingService.BIND");
            intent.setPackage("ir.mservices.market");
            try {
                if (!Engine.activity.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
                    Engine.activity.bindService(intent, BillingHelper.billingListener, 1);
                }
            } catch (Exception e) {
            }
        }
        // On re-creation each program is released and its two compiled shaders deleted. The
        // ShaderProgram objects themselves are kept and relinked below, so references to
        // Battle.terrainShader and the others taken earlier still point to the relinked programs.
        if (Battle.initialized) {
            Battle.terrainShader.release();
            Battle.terrainShader.vertexShader.delete();
            Battle.terrainShader.fragmentShader.delete();
            Battle.textureShader.release();
            Battle.textureShader.vertexShader.delete();
            Battle.textureShader.fragmentShader.delete();
            Battle.flatShader.release();
            Battle.flatShader.vertexShader.delete();
            Battle.flatShader.fragmentShader.delete();
            Battle.lineShader.release();
            Battle.lineShader.vertexShader.delete();
            Battle.lineShader.fragmentShader.delete();
            Battle.glowShader.release();
            Battle.glowShader.vertexShader.delete();
            Battle.glowShader.fragmentShader.delete();
            Battle.spriteShader.release();
            Battle.spriteShader.vertexShader.delete();
            Battle.spriteShader.fragmentShader.delete();
            Battle.particleShader.release();
            Battle.particleShader.vertexShader.delete();
            Battle.particleShader.fragmentShader.delete();
            Battle.blurShader.release();
            Battle.blurShader.vertexShader.delete();
            Battle.blurShader.fragmentShader.delete();
        }

        // --- Color Shader (Terrain/Landscape) ---
        String vsLand = Engine.readRawText(R.raw.vs_land);
        // Sources are read from raw resources and compiled into new Shader objects on every call;
        // only the ShaderProgram wrapper survives from earlier calls.
        String psLand = Engine.readRawText(R.raw.ps_land);

        Shader landVs = new Shader();
        landVs.compileVertex(vsLand);

        Shader landFs = new Shader();
        landFs.compileFragment(psLand);

        if (!Battle.initialized) {
            Battle.terrainShader = new ShaderProgram();
        }
        // Across every program in this method, each uniform name gets the same id:
        // u_mTransformation 4, u_mVxP 5, u_mBlendMatrices 6, u_vLightDir 8, the light colors 10 to
        // 12, u_Color 19 and u_vEye 20. Keep new programs consistent with this.
        Battle.terrainShader.link(landVs, landFs);
        Battle.terrainShader.bindUniform("u_mTransformation", 4);
        Battle.terrainShader.bindUniform("u_vLightDir", 8);
        Battle.terrainShader.bindUniform("u_vDLDiffuseColor", 10); // Diffuse-color of directional light source
        Battle.terrainShader.bindUniform("u_vDLAmbientColor", 11); // Ambient-color of directional light source
        // Skinned layout of 14 floats: position 0–2, bone weights 3–5, bone indices 6–8, normal
        // 9–11 and UV 12–13. Offsets count floats and the stride counts bytes, so 14 × 4 = 56. A
        // mesh built with a different layout needs both changed together.
        Battle.terrainShader.bindAttribute("a_Position", 0, 3, 56); // Position
        Battle.terrainShader.bindAttribute("a_BWeights", 3, 3, 56);
        Battle.terrainShader.bindAttribute("a_BIndices", 6, 3, 56);
        Battle.terrainShader.bindAttribute("a_Normal", 9, 3, 56); // Normal
        Battle.terrainShader.bindAttribute("a_TextureCoordinates", 12, 2, 56); // Texture coordinates
        // bindSampler maps each sampler name to a texture unit. Terrain samples three units, 0, 1
        // and 2.
        Battle.terrainShader.bindSampler("u_TextureUnit1", 0);
        Battle.terrainShader.bindSampler("u_TextureUnit2", 1);
        Battle.terrainShader.bindSampler("u_TextureUnit3", 2);

        // --- Texture Shader (Character Rendering) ---
        String vsChar;
        String psChar;
        // highDetail selects the normal-mapped sources here and for the flat shader. The attribute
        // bindings further down must follow the same branch.
        if (Battle.highDetail) {
            // Normal-mapped variant
            vsChar = Engine.readRawText(R.raw.vs_char_h);
            psChar = Engine.readRawText(R.raw.ps_nm);
        } else {
            vsChar = Engine.readRawText(R.raw.vs_char);
            psChar = Engine.readRawText(R.raw.ps_normal);
        }

        Shader charVs;
        charVs = new Shader();
        charVs.compileVertex(vsChar);

        Shader charFs = new Shader();
        charFs.compileFragment(psChar);

        if (!Battle.initialized) {
            Battle.textureShader = new ShaderProgram();
        }
        Battle.textureShader.link(charVs, charFs);
        Battle.textureShader.enabled = false;
        Battle.textureShader.bindUniform("u_mVxP", 5);
        Battle.textureShader.bindUniform("u_mBlendMatrices", 6);
        // The array length is blendVectorCount × 4, here 200 × 4 = 800 floats for
        // u_mBlendMatrices, so the two values change together.
        Battle.textureShader.uniformData = new float[800];
        Battle.textureShader.blendVectorCount = 200;
        Battle.textureShader.bindUniform("u_vLightDir", 8);
        Battle.textureShader.bindUniform("u_vDLDiffuseColor", 10); // Diffuse-color of directional light source
        Battle.textureShader.bindUniform("u_vDLAmbientColor", 11); // Ambient-color of directional light source
        Battle.textureShader.bindUniform("u_vDLSpecularColor", 12); // Specular-color of directional light source
        Battle.textureShader.bindUniform("u_vEye", 20);

        // The character layout is 20 floats, or 80 bytes: the same first 14 floats as the terrain
        // plus tangents at 14–16 and 17–19. Both detail branches use this stride, so a mesh keeps
        // one layout. The low-detail branch reads the normal at 9, and the high-detail branch
        // reads the tangents instead.
        Battle.textureShader.bindAttribute("a_Position", 0, 3, 80); // Position
        Battle.textureShader.bindAttribute("a_BWeights", 3, 3, 80);
        Battle.textureShader.bindAttribute("a_BIndices", 6, 3, 80);
        Battle.textureShader.bindAttribute("a_TextureCoordinates", 12, 2, 80); // Texture coordinates
        Battle.textureShader.bindSampler("u_TextureUnit", 0);

        // Bind normal mapping attributes only if enabled
        if (Battle.highDetail) {
            Battle.textureShader.bindAttribute("a_Tangent1", 14, 3, 80);
            Battle.textureShader.bindAttribute("a_Tangent2", 17, 3, 80);
            Battle.textureShader.bindSampler("u_NMUnit", 1);
        } else {
            Battle.textureShader.bindAttribute("a_Normal", 9, 3, 80); // Mesh Normal
        }

        // The line shader uses the low-detail vs_normal and ps_normal sources whatever highDetail
        // says. Its layout is 8 floats (32 bytes): position 0–2, normal 3–5 and UV 6–7.
        String vsLine = Engine.readRawText(R.raw.vs_normal);
        String psLine = Engine.readRawText(R.raw.ps_normal);

        Shader lineVs = new Shader();
        lineVs.compileVertex(vsLine);

        Shader lineFs = new Shader();
        lineFs.compileFragment(psLine);

        if (!Battle.initialized) {
            Battle.lineShader = new ShaderProgram();
        }
        Battle.lineShader.link(lineVs, lineFs);
        Battle.lineShader.bindUniform("u_mWorld", 1); // MODEL-WORLD Matrix
        Battle.lineShader.bindUniform("u_mVxP", 5); // VIEW-PROJECTION (VP) Matrix
        Battle.lineShader.bindUniform("u_vLightDir", 8);
        Battle.lineShader.bindUniform("u_vDLDiffuseColor", 10); // Diffuse-color of directional light source
        Battle.lineShader.bindUniform("u_vDLAmbientColor", 11); // Ambient-color of directional light source
        Battle.lineShader.bindUniform("u_vDLSpecularColor", 12); // Specular-color of directional light source
        Battle.lineShader.bindUniform("u_vEye", 20);

        Battle.lineShader.bindAttribute("a_Position", 0, 3, 32); // Position
        Battle.lineShader.bindAttribute("a_Normal", 3, 3, 32); // Mesh Normal
        Battle.lineShader.bindAttribute("a_TextureCoordinates", 6, 2, 32); // Texture coordinates
        Battle.lineShader.bindSampler("u_TextureUnit", 0);

        // --- Flat Shader (Non-character Models) ---
        String vsFlat;
        String psFlat;
        // Takes the same highDetail branch as the character shader, so both either use
        // normal-mapped sources or both use plain ones.
        if (Battle.highDetail) {
            vsFlat = Engine.readRawText(R.raw.vs_normal_h);
            psFlat = Engine.readRawText(R.raw.ps_nm);
        } else {
            vsFlat = Engine.readRawText(R.raw.vs_normal);
            psFlat = Engine.readRawText(R.raw.ps_normal);
        }

        Shader flatVs = new Shader();
        flatVs.compileVertex(vsFlat);

        Shader flatFs = new Shader();
        flatFs.compileFragment(psFlat);

        if (!Battle.initialized) {
            Battle.flatShader = new ShaderProgram();
        }

        Battle.flatShader.link(flatVs, flatFs);
        Battle.flatShader.bindUniform("u_mWorld", 1); // MODEL-WORLD Matrix
        Battle.flatShader.bindUniform("u_mVxP", 5); // VIEW-PROJECTION (VP) Matrix
        Battle.flatShader.bindUniform("u_vLightDir", 8);
        Battle.flatShader.bindUniform("u_vDLDiffuseColor", 10); // Diffuse-color of directional light source
        Battle.flatShader.bindUniform("u_vDLAmbientColor", 11); // Ambient-color of directional light source
        Battle.flatShader.bindUniform("u_vDLSpecularColor", 12); // Specular-color of directional light source
        Battle.flatShader.bindUniform("u_vEye", 20);

        // Flat layout of 14 floats: position 0–2, normal 3–5, UV 6–7, then the two tangents at
        // 8–10 and 11–13. The normal keeps its slot in the high-detail branch even though it is
        // not bound there.
        Battle.flatShader.bindAttribute("a_Position", 0, 3, 56); // Position
        Battle.flatShader.bindAttribute("a_TextureCoordinates", 6, 2, 56); // Texture coordinates
        Battle.flatShader.bindSampler("u_TextureUnit", 0);
        if (Battle.highDetail) {
            Battle.flatShader.bindAttribute("a_Tangent1", 8, 3, 56);
            Battle.flatShader.bindAttribute("a_Tangent2", 11, 3, 56);
            Battle.flatShader.bindSampler("u_NMUnit", 1);
        } else {
            Battle.flatShader.bindAttribute("a_Normal", 3, 3, 56); // Mesh Normal
        }

        // --- Sprite Shader (2D UI Elements) ---
        String vsSprite = Engine.readRawText(R.raw.vs_nolight);
        String psSprite = Engine.readRawText(R.raw.ps_nolight);

        Shader spriteVs = new Shader();
        spriteVs.compileVertex(vsSprite);

        Shader spriteFs = new Shader();
        spriteFs.compileFragment(psSprite);

        if (!Battle.initialized) {
            Battle.spriteShader = new ShaderProgram();
        }
        Battle.spriteShader.link(spriteVs, spriteFs);
        // The sprite program takes a single transformation matrix, not separate world and
        // view-projection matrices, and has no lighting uniforms.
        Battle.spriteShader.bindUniform("u_mTransformation", 4);
        // 5 floats per vertex (20 bytes): position then UV, the same layout as
        // BillboardBatch.drawBatch.
        Battle.spriteShader.bindAttribute("a_Position", 0, 3, 20); // Position
        Battle.spriteShader.bindAttribute("a_TextureCoordinates", 3, 2, 20); // Texture coordinates
        Battle.spriteShader.bindUniform("u_Color", 19);
        Battle.spriteShader.bindSampler("u_TextureUnit", 0);

        // --- Blur Shader (same sources as the sprite shader, 32-byte stride) ---
        Shader blurVs = new Shader();
        // The sprite sources are compiled a second time into new Shader objects rather than
        // sharing spriteVs and spriteFs. With a 32-byte stride and UV at float 6, blur reads the
        // same 8-float layout as the line shader and skips floats 3–5.
        blurVs.compileVertex(vsSprite);

        Shader blurFs = new Shader();
        blurFs.compileFragment(psSprite);

        if (!Battle.initialized) {
            Battle.blurShader = new ShaderProgram();
        }
        Battle.blurShader.link(blurVs, blurFs);
        Battle.blurShader.bindUniform("u_mTransformation", 4);
        Battle.blurShader.bindAttribute("a_Position", 0, 3, 32); // Position
        Battle.blurShader.bindAttribute("a_TextureCoordinates", 6, 2, 32); // Texture coordinates
        Battle.blurShader.bindUniform("u_Color", 19);
        Battle.blurShader.bindSampler("u_TextureUnit", 0);

        // --- Glow Shader ---
        String vsGlow = Engine.readRawText(R.raw.vs_char);
        // Unlike textureShader, glow always uses the low-detail character sources and binds the
        // 56-byte skinned layout shared with the terrain, not the 80-byte character layout.
        String psGlow = Engine.readRawText(R.raw.ps_normal);

        Shader glowVs = new Shader();
        glowVs.compileVertex(vsGlow);

        Shader glowFs = new Shader();
        glowFs.compileFragment(psGlow);

        if (!Battle.initialized) {
            Battle.glowShader = new ShaderProgram();
        }
        Battle.glowShader.link(glowVs, glowFs);
        Battle.glowShader.enabled = false;
        Battle.glowShader.bindUniform("u_mVxP", 5); // VIEW-PROJECTION (VP) Matrix
        Battle.glowShader.bindUniform("u_mBlendMatrices", 6);
        Battle.glowShader.uniformData = new float[800];
        Battle.glowShader.blendVectorCount = 200;
        Battle.glowShader.bindUniform("u_vLightDir", 8);
        Battle.glowShader.bindUniform("u_vDLDiffuseColor", 10); // Diffuse-color of directional light source
        Battle.glowShader.bindUniform("u_vDLAmbientColor", 11); // Ambient-color of directional light source
        Battle.glowShader.bindUniform("u_vDLSpecularColor", 12); // Specular-color of directional light source
        Battle.glowShader.bindUniform("u_vEye", 20);

        Battle.glowShader.bindAttribute("a_Position", 0, 3, 56); // Position
        Battle.glowShader.bindAttribute("a_BWeights", 3, 3, 56);
        Battle.glowShader.bindAttribute("a_BIndices", 6, 3, 56);
        Battle.glowShader.bindAttribute("a_Normal", 9, 3, 56); // Normal
        Battle.glowShader.bindAttribute("a_TextureCoordinates", 12, 2, 56); // Texture coordinates
        Battle.glowShader.bindSampler("u_TextureUnit", 0);

        // --- Mask Shader (Effect Particle Systems) ---
        String vsParticle = Engine.readRawText(R.raw.vs_4tex_ps);
        String psParticle = Engine.readRawText(R.raw.ps_4tex_ps);

        Shader particleVs = new Shader();
        particleVs.compileVertex(vsParticle);

        Shader particleFs = new Shader();
        particleFs.compileFragment(psParticle);

        if (!Battle.initialized) {
            Battle.particleShader = new ShaderProgram();
        }
        Battle.particleShader.link(particleVs, particleFs);
        Battle.particleShader.bindUniform("u_mVxP", 5);
        Battle.particleShader.bindUniform("u_Color", 19);
        // A uniform location is valid only for the link it came from, so these three are looked up
        // again after every relink and stored in Battle.
        Battle.particleDataLocation = Battle.particleShader.getUniformLocation("u_vData");
        Battle.particleUvLocation = Battle.particleShader.getUniformLocation("u_vUV");
        Battle.particlePointSizeLocation = Battle.particleShader.getUniformLocation("u_fPointSize"); // pointsize

        // 4 floats per vertex (16 bytes): position plus one index. This matches ParticleSystem.shader,
        // whose fourth float is the point's index.
        Battle.particleShader.bindAttribute("a_Position", 0, 3, 16); // Position
        Battle.particleShader.bindAttribute("a_Index", 3, 1, 16);
        Battle.particleShader.bindSampler("u_TextureUnit", 0);

        // gameDataLoaded is set at the end of the state-2 load, so this branch covers a context lost
        // after the game data was loaded: every cached texture is uploaded again at sampleSize 1.
        if (Battle.gameDataLoaded) {
            // The cached current-program id is reset to -1, which no GL program name equals,
            // because every program was relinked in this new context.
            Engine.renderState.currentProgram = -1;
            TextureManager.reloadTextures();
            int entryCount = TextureCache.entries.size();
            // Each count is read once before its loop, so the list must not grow or shrink while
            // load() runs.
            for (int n = 0; n < entryCount; n++) {
                Texture texture = TextureCache.entries.get(n).texture;
                texture.sampleSize = 1;
                texture.load();
            }
            int specialCount = TextureCache.specialEntries.size();
            for (int n = 0; n < specialCount; n++) {
                Texture texture2 = TextureCache.specialEntries.get(n).texture;
                texture2.sampleSize = 1;
                texture2.load();
            }
            int levelCount = LevelManager.textureCache.size();
            for (int n = 0; n < levelCount; n++) {
                Texture texture3 = LevelManager.textureCache.get(n);
                texture3.sampleSize = 1;
                texture3.load();
            }
        } else if (Battle.initialized) {
            // Only the first setup has run and no game data exists yet. The programs were relinked
            // above, so only TextureManager's textures are reloaded, and the menu resources are
            // not built again.
            Engine.renderState.currentProgram = -1;
            TextureManager.reloadTextures();
        } else {
            // GLSurfaceView calls onSurfaceCreated before onSurfaceChanged, so this first
            // projection setup, with true, happens before the surface size is known.
            // onSurfaceChanged calls it again with false.
            ScreenDrawer.setupProjection(true);
            // BitmapCanvas.paint is static and carries the asset font with filtering and
            // antialiasing. It is set here, before any label below is rendered into a canvas.
            Typeface typeface = Typeface.createFromAsset(Engine.activity.getAssets(), "davat.ttf");
            BitmapCanvas.paint = new Paint();
            BitmapCanvas.paint.setFilterBitmap(true);
            BitmapCanvas.paint.setAntiAlias(true);
            BitmapCanvas.paint.setTypeface(typeface);
            // The menu background is loaded with Battle.textureDivisor, while the network icon
            // below always uses a divisor of 1.
            ScreenDrawer.background = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_bg_menu, Battle.textureDivisor));
            ScreenDrawer.dialogCanvas = new BitmapCanvas();
            // textureDivisor divides texture sizes and must be nonzero. A value of 1 gives
            // 512×512, and 2 gives 256×256.
            int canvasSize = 512 / Battle.textureDivisor;
            ScreenDrawer.dialogCanvas.create(canvasSize, canvasSize);
            ScreenDrawer.dialogMaterial = Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(ScreenDrawer.dialogCanvas.bitmap));
            ScreenDrawer.networkIcon = ScreenDrawer.addPlainNode(0.18F, 0.18F, 0.0F, 0.0F, 0.0F, Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_net, 1)));
            ScreenDrawer.greenButtonImage = ScreenDrawer.loadScaledBitmap(R.raw.img_bgbtn_green);
            // The red button bitmap is needed only to render the decline label, so it is recycled
            // right after that label is made. The green and normal images stay in ScreenDrawer
            // because the state-2 load builds more labels from them.
            BitmapCanvas redCanvas = ScreenDrawer.loadScaledBitmap(R.raw.img_bgbtn_red);
            ScreenDrawer.normalButtonImage = ScreenDrawer.loadScaledBitmap(R.raw.img_bgbtn_normal);
            ScreenDrawer.acceptLabel = ScreenDrawer.makeLabelTexture(ScreenDrawer.greenButtonImage, Engine.activity.getString(R.string.accept), 46);
            ScreenDrawer.declineLabel = ScreenDrawer.makeLabelTexture(redCanvas, Engine.activity.getString(R.string.decline), 52);
            ScreenDrawer.againLabel = ScreenDrawer.makeLabelTexture(ScreenDrawer.normalButtonImage, Engine.activity.getString(R.string.again), 46);
            redCanvas.recycle();
            // updatePose runs before the target is set to (-20, 4, 15) and zoomDistance to 60, so
            // it sees a zero target and whatever zoomDistance held before.
            Battle.cameraTarget = new Vector3();
            Battle.camera = new Transform();
            Battle.camera.updatePose(Battle.cameraTarget, Battle.cameraPitch, Battle.zoomDistance);
            // The renderer state and Battle hold the same Transform instance, so pose changes made
            // through either one show in both.
            Engine.renderState.camera = Battle.camera;
            Battle.cameraTarget.set(-20.0F, 4.0F, 15.0F);
            Battle.zoomDistance = 60.0F;
            // gameState 2 makes the next frame run the one-time resource load. initialized marks
            // GL objects as existing, so later onSurfaceCreated calls take the release-and-reload
            // path.
            gameState = 2;
            Battle.initialized = true;
        }
    }

    /**
     * Runs after onSurfaceCreated and on every later size change. aspectRatio is width divided by
     * height: 1920 × 1080 gives about 1.78, while 1080 × 1920 gives 0.56, and onDrawFrame then
     * does nothing until a landscape size arrives. Battle.camera must already exist, which the
     * first-time branch of onSurfaceCreated provides.
     */
    @Override
    public final void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Height goes to screenHeight and width to screenWidth; the tap handler passes them to
        // unproject as (width, height).
        Battle.screenHeight = height;
        Battle.screenWidth = width;
        aspectRatio = (float) width / Battle.screenHeight;
        ScreenDrawer.setupProjection(false);
        GLES20.glViewport(0, 0, width, height);
        Battle.camera.projection.perspective(0.7F, aspectRatio, 320.0F);
        // dragEpsilon grows with width: 1920 / 1000 × 0.002 = 0.00384.
        Battle.dragEpsilon = (width / 1000.0F) * 0.002F;
        // Until the state-2 load has finished, every size change shows the logo again.
        if (!Battle.gameDataLoaded) {
            ScreenDrawer.showLogo();
        }
    }

    /**
     * Each frame has two phases: drain pendingEvents, then run the step for gameState. Events come
     * first, so a state change made by an event, such as gameState 3 or 7, takes effect in the
     * same frame. Branches that return skip the trailing Engine.updateDeltaTime; the two UI-only
     * branches break and reach it.
     */
    @Override
    public final void onDrawFrame(GL10 gl10) {
        // Below 1, the whole frame is skipped, event handling included, so queued events wait for
        // a landscape surface.
        if (aspectRatio < 1.0F) {
            return;
        }
        // The loop walks down from the last index and removes as it goes, so a removal never
        // shifts an entry it has not visited yet. An event appended during the loop lands past the
        // current index and waits for the next frame.
        for (int i = pendingEvents.size() - 1; i > -1; i--) {
            int event = pendingEvents.remove(i).ordinal();
            switch (event) {
                // EVENT_TOUCH_CLICK. There are three hit-test modes keyed on
                // ScreenDrawer.activeMenu. A value of -1 accepts only nodes of kind 500 to 999.
                // Values of 0 or below, other than -1, test every visible node. Positive values
                // accept kinds 1000 to 4999. Only the middle mode can leave handled false while
                // touch is enabled.
                case 2: {
                    boolean handled;
                    if (ScreenDrawer.touchEnabled) {
                        // Called before the node scans, which all test ScreenDrawer.touchX and
                        // touchY.
                        ScreenDrawer.updateTouchPosition();
                        int nodeCount = ScreenDrawer.activeNodes.size();
                        int menu = ScreenDrawer.activeMenu;
                        handled = true;
                        if (menu == -1) {
                            // Only visible, dirty nodes with a kind from 500 to 999 count, and
                            // only the first one hit in list order. The click sound plays even
                            // when isActionAllowed refuses. handled stays true whether or not a
                            // node was hit, so with activeMenu -1 a tap never places a spell.
                            for (int n = 0; n < nodeCount; n++) {
                                Joint node = ScreenDrawer.activeNodes.get(n);
                                if (node.visible && node.dirty) {
                                    int kind = node.kind;
                                    if (kind >= 0 && kind >= 500 && kind < 1000 && ScreenDrawer.isNodeHit(node, ScreenDrawer.touchX, ScreenDrawer.touchY)) {
                                        SoundManager.play(SoundManager.clickMenuSound, 0.8F, 3);
                                        if (ScreenDrawer.isActionAllowed(node)) {
                                            ScreenDrawer.pendingAction = node.kind;
                                            ScreenDrawer.clearNodeFlags(1);
                                        }
                                        break;
                                    }
                                }
                            }
                        } else if (menu <= 0) {
                            // A blocking node makes the whole tap count as handled with no hit
                            // test. Otherwise the first visible hit node with kind of 0 or more
                            // decides. State bit 16 swallows the tap silently. Bit 2 with a
                            // positive kind queues that kind and clears flag 2. A node with
                            // neither bit goes to dispatchAction, and a result of 0 or less lets
                            // the scan continue. Unlike the other modes, dirty is not tested here.
                            if (!ScreenDrawer.hasBlockingNode()) {
                                handled = false;
                                for (int n = 0; n < nodeCount; n++) {
                                    Joint node = ScreenDrawer.activeNodes.get(n);
                                    if (node.visible && node.kind >= 0 && ScreenDrawer.isNodeHit(node, ScreenDrawer.touchX, ScreenDrawer.touchY)) {
                                        int flags = node.state;
                                        if ((flags & 16) > 0) {
                                            handled = true;
                                            break;
                                        }
                                        if ((flags & 2) > 0 && node.kind > 0) {
                                            if (ScreenDrawer.isActionAllowed(node)) {
                                                SoundManager.play(SoundManager.clickButtonSound, 0.6F, 3);
                                                ScreenDrawer.pendingAction = node.kind;
                                                ScreenDrawer.clearNodeFlags(2);
                                            }
                                            handled = true;
                                            break;
                                        }
                                        // A positive result from dispatchAction counts as a handled
                                        // tap.
                                        if (ScreenDrawer.dispatchAction(node.kind) > 0) {
                                            SoundManager.play(SoundManager.clickButtonSound, 0.6F, 3);
                                            handled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            boolean hasRootNode = false;
                            boolean stopped = false;
                            // A hit on a kind from 1000 to 4999 ends the scan. Bit 16 in its state
                            // mutes it; otherwise it plays the menu click and, if allowed, queues
                            // the kind and clears flag 8. A kind-0 hit only sets hasRootNode and
                            // the scan goes on, so a later action node still wins.
                            for (int n = 0; n < nodeCount; n++) {
                                Joint node = ScreenDrawer.activeNodes.get(n);
                                if (node.visible && node.dirty && node.kind >= 0 && ScreenDrawer.isNodeHit(node, ScreenDrawer.touchX, ScreenDrawer.touchY)) {
                                    int kind = node.kind;
                                    if (kind >= 1000 && kind < 5000) {
                                        if ((node.state & 16) == 0) {
                                            SoundManager.play(SoundManager.clickMenuSound, 0.8F, 3);
                                            if (ScreenDrawer.isActionAllowed(node)) {
                                                ScreenDrawer.pendingAction = node.kind;
                                                ScreenDrawer.clearNodeFlags(8);
                                            }
                                        }
                                        stopped = true;
                                        break;
                                    }
                                    if (kind == 0) {
                                        hasRootNode = true;
                                    }
                                }
                            }
                            // A tap that hit neither an action node nor a kind-0 node resets
                            // pendingAction to 0 and clears flag 8, if input is accepted.
                            if (!stopped && !hasRootNode && ScreenDrawer.canAcceptInput()) {
                                ScreenDrawer.pendingAction = 0;
                                ScreenDrawer.clearNodeFlags(8);
                            }
                        }
                    } else {
                        handled = false;
                    }
                    // Reached when touchEnabled is false, or when no node took the tap in the
                    // activeMenu-0-or-below branch.
                    if (!handled) {
                        int spell = ScreenDrawer.pendingSpell;
                        if (spell > 0) {
                            int unitType;
                            // spell 1, 2 and 3 select unit types 13, 14 and 15; any larger
                            // count selects type 1. Zero places nothing.
                            if (spell == 1) {
                                unitType = 13;
                            } else if (spell == 2) {
                                unitType = 14;
                            } else if (spell == 3) {
                                unitType = 15;
                            } else {
                                unitType = 1;
                            }

                            // The ray goes through the first touch point in Battle.touchX[0] and
                            // Battle.touchY[0], not ScreenDrawer's coordinates, and raycastGround
                            // writes the ground hit into Engine.scratchVector2. A miss skips the
                            // energy cost, the spawn and clearPendingActions.
                            Vector3 rayStart = new Vector3();
                            Vector3 rayEnd = new Vector3();
                            BillingHelper.unproject(Battle.screenWidth, Battle.screenHeight, Battle.touchX[0], Battle.touchY[0], Battle.camera.projection, Battle.camera.view, rayStart, rayEnd);
                            if (LevelManager.raycastGround(rayStart, rayEnd, Engine.scratchVector2)) {
                                Battle.playerEnergy -= Unit.getEnergyCost(unitType);
                                // The spawn count is the profile's count for the troop id of the
                                // chosen unit type, and the unit is placed at the ray's ground
                                // hit.
                                Battle.spawnUnitAtPosition(unitType, Battle.profile.getCount(Unit.getTroopId(unitType)), false, Engine.scratchVector2);
                                ScreenDrawer.clearPendingActions();
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    // EVENT_BACK is ignored when activeMenu is -1. At 0 or below it acts on the
                    // mapped gameState: state 4 calls updateStateIfEmpty, and state 5 shows an
                    // exit confirmation with 523 and 501 in the two slots showConnectionError
                    // calls retryCode and cancelCode. A positive menu is closed with the same
                    // reset of pendingAction and flag 8 that a missed tap uses.
                    int menu = ScreenDrawer.activeMenu;
                    if (menu != -1) {
                        if (menu <= 0) {
                            int state = Lookup.ordinal(gameState);
                            if (state == 4) {
                                ScreenDrawer.updateStateIfEmpty();
                            } else if (state == 5) {
                                ScreenDrawer.drawDialog(Engine.activity.getString(R.string.confirm_exit), Engine.activity.getString(R.string.ask_exit_story_3), null, null, 523, 501);
                            }
                        } else if (ScreenDrawer.canAcceptInput()) {
                            ScreenDrawer.pendingAction = 0;
                            ScreenDrawer.clearNodeFlags(8);
                        }
                    }
                    break;
                }
                case 4: {
                    // hasProfile is set only after save() returns, so anything save() writes is
                    // produced while hasProfile still holds its previous value.
                    Battle.profile.save();

                    Battle.profile.hasProfile = true;
                    break;
                }
                case 5: {
                    // EVENT_CONNECTION_ERROR clears the pending flag, re-enables touch and hides
                    // the loading icon before showConnectionError runs. The icon is null-checked
                    // because in this file it is created only by the state-2 load, which may not
                    // have run yet.
                    ServerProtocol.requestPending = false;
                    ScreenDrawer.touchEnabled = true;
                    Joint loadingIcon = ScreenDrawer.loadingIcon;
                    if (loadingIcon != null) {
                        loadingIcon.visible = false;
                    }
                    showConnectionError();
                    break;
                }
                case 6: {
                    // EVENT_SITUATION reacts to Lookup.ordinal(statusCode). Status 1 asks for an
                    // update, 2 reports maintenance, 3 not found, 4 a sync error, 5 a ban, 6 no
                    // opponent and 7 tournament time. Status 8 consumes a purchase, and 9 clears
                    // fastForward and saves. Statuses 1, 2 and 5 also call exitToMenu. Any other
                    // status only clears the loading state.
                    ServerProtocol.requestPending = false;
                    Joint loadingIcon = ScreenDrawer.loadingIcon;
                    if (loadingIcon != null) {
                        loadingIcon.visible = false;
                    }
                    ScreenDrawer.touchEnabled = true;
                    // Moves 5 to 7, as showConnectionError and the request timeout also do;
                    // EVENT_BATTLE_RESULT moves 7 back to 5.
                    if (gameState == 5) {
                        gameState = 7;
                    }
                    int status = Lookup.ordinal(ServerProtocol.statusCode);
                    if (status != 1) {
                        if (status == 2) {
                            // exitToMenu is skipped while gameState is 2.
                            if (gameState != 2) {
                                Battle.exitToMenu(false, false);
                            }
                            ScreenDrawer.drawDialog(Engine.activity.getString(R.string.maintenance), Engine.activity.getString(R.string.maintenance_msg1), Engine.activity.getString(R.string.maintenance_msg2), Engine.activity.getString(R.string.maintenance_msg3), 502, 500);
                        } else if (status == 3) {
                            if (ServerProtocol.lastRequestType == 19) {
                                ScreenDrawer.drawDialog(Engine.activity.getString(R.string.error), Engine.activity.getString(R.string.not_found), null, null, 522, 0);
                            } else {
                                // For any request type other than 19, a not-found status wipes the
                                // local profile: hasProfile is cleared, reset() runs, and the file
                                // s2_profile.pro is deleted before the dialog appears.
                                Battle.profile.hasProfile = false;
                                Battle.profile.reset();

                                Engine.activity.deleteFile("s2_profile.pro");
                                ScreenDrawer.drawDialog(Engine.activity.getString(R.string.error), Engine.activity.getString(R.string.not_found), null, null, 523, 0);
                            }
                        } else if (status == 4) {
                            ScreenDrawer.drawDialog(Engine.activity.getString(R.string.error), Engine.activity.getString(R.string.sync_error_1), Engine.activity.getString(R.string.sync_error_2), Engine.activity.getString(R.string.sync_error_3), 522, 0);
                        } else if (status == 5) {
                            if (gameState != 2) {
                                Battle.exitToMenu(false, false);
                            }
                            ScreenDrawer.drawDialog(Engine.activity.getString(R.string.error), Engine.activity.getString(R.string.ban_msg_1), Engine.activity.getString(R.string.ban_msg_2), null, 502, 500);
                        } else if (status == 6) {
                            ScreenDrawer.drawDialog(Engine.activity.getString(R.string.no_opponent), Engine.activity.getString(R.string.no_opponent_1), Engine.activity.getString(R.string.no_opponent_2), Engine.activity.getString(R.string.no_opponent_3), 525, 0);
                        } else if (status == 7) {
                            ScreenDrawer.drawDialog(Engine.activity.getString(R.string.error), Engine.activity.getString(R.string.tournament_time), null, null, 522, 0);
                        } else if (status == 8) {
                            BillingHelper.consumePurchase();
                        } else if (status == 9) {
                            Battle.profile.fastForward = false;
                            SaveProfile profile = Battle.profile;
                            profile.save();
                        }
                    } else {
                        if (gameState != 2) {
                            Battle.exitToMenu(false, false);
                        }
                        ScreenDrawer.drawDialog(Engine.activity.getString(R.string.good_news), Engine.activity.getString(R.string.update_game_1), Engine.activity.getString(R.string.update_game_2), Engine.activity.getString(R.string.update_game_3), 524, 500);
                    }
                    break;
                }
                case 7: {
                    // EVENT_DATA_RECEIVED copies the server player state without refreshing the
                    // HUD, then acts on lastRequestType. Types 1 and 16 start stage 1, 8 starts
                    // stage 2 and 13 starts stage 3. Type 9 clears the battle and rebuilds the
                    // menu for Battle.mode, and types 2, 17 and 19 advance loading. Other request
                    // types only copy the profile.
                    applyProfile(false);
                    int requestType = ServerProtocol.lastRequestType;
                    if (requestType == 1 || requestType == 16) {
                        ScreenDrawer.touchEnabled = true;
                        ScreenDrawer.resetMenuState();
                        Battle.startStage(1);
                    } else if (requestType == 8) {
                        ScreenDrawer.touchEnabled = true;
                        ScreenDrawer.resetMenuState();
                        Battle.startStage(2);
                    } else if (requestType == 9) {
                        Battle.clearBattle();

                        SoundManager.stopAll();

                        // Modes 0, 1 and 2 build menus 512, 256 and 1024; any other mode builds no
                        // menu here.
                        int mode = Lookup.ordinal(Battle.mode);
                        if (mode == 0) {
                            Battle.buildMenu(512);
                        } else if (mode == 1) {
                            Battle.buildMenu(256);
                        } else if (mode == 2) {
                            Battle.buildMenu(1024);
                        }
                    } else if (requestType == 13) {
                        ScreenDrawer.touchEnabled = true;
                        ScreenDrawer.resetMenuState();
                        Battle.startStage(3);
                    } else if (requestType == 2 || requestType == 17 || requestType == 19) {
                        // Before game data is loaded this sets state 3. During the load state 2 it
                        // jumps to 4. Otherwise it only refreshes the HUD, which
                        // applyProfile(false) above skipped.
                        if (!Battle.gameDataLoaded) {
                            gameState = 3;
                        } else if (gameState == 2) {
                            gameState = 4;
                        } else {
                            ScreenDrawer.updateHudTick();
                        }
                    }
                    break;
                }
                case 8:
                    // EVENT_UPGRADE_RECEIVED here, and EVENT_TROOP_FINISHED and
                    // EVENT_TROOP_UNLOCKED below, all copy the profile with a HUD refresh and
                    // update the slot node for ServerProtocol.unitKind. The two troop events also
                    // redraw that unit's card and pass true.
                    applyProfile(true);
                    ScreenDrawer.updateSlotNode(ServerProtocol.unitKind, false);
                    break;
                case 9, 10:
                    applyProfile(true);
                    ScreenDrawer.redrawUnitCard(ServerProtocol.unitKind);
                    ScreenDrawer.updateSlotNode(ServerProtocol.unitKind, true);
                    break;
                case 11: {
                    // EVENT_HERO_ACCESSORY_BOUGHT removes kind-200 nodes only when heroMain,
                    // heroOffhand and heroAccessory all equal 5; any other combination leaves them
                    // in place.
                    applyProfile(true);
                    SaveProfile profile = Battle.profile;
                    if (profile.heroMain == 5 && profile.heroOffhand == 5 && profile.heroAccessory == 5) {
                        ScreenDrawer.removeNodesByKind(200);
                    }
                    break;
                }
                case 12:
                    applyProfile(true);
                    ScreenDrawer.drawDialog(Engine.activity.getString(R.string.purchase_coin), Engine.activity.getString(R.string.purchase_done_1), Engine.activity.getString(R.string.purchase_done_2), null, 501, 0);
                    break;
                case 13:
                    // EVENT_BATTLE_RESULT shows nothing unless BillingHelper.battleResultSent is
                    // set. When it is, the flag-8 nodes are removed, a battleResult of 1 plays the
                    // defeat sound, and screen 6 is shown.
                    ServerProtocol.requestPending = false;
                    if (gameState == 7) {
                        gameState = 5;
                    }
                    if (BillingHelper.battleResultSent) {
                        ScreenDrawer.removeNodesByFlag(8);
                        if (BillingHelper.battleResult == 1) {
                            SoundManager.play(SoundManager.defeatSound, 1.0F, 1);
                        }
                        ScreenDrawer.showScreen(6);
                    }
                    break;
                case 14: {
                    ServerProtocol.requestPending = false;
                    // Unlike the error handlers, this does not null-check loadingIcon; it must
                    // already exist from the state-2 load. The same holds for the opponent,
                    // name-change and name-changed events.
                    ScreenDrawer.loadingIcon.visible = false;
                    // The scroll list is filled only if the matching menu is still open: 9 takes
                    // the top entries and 8 the others. showConnectionError checks the same menus
                    // 9 and 8 before showing a dialog for a type-10 failure.
                    int menu = ScreenDrawer.activeMenu;
                    if (menu == 9) {
                        ScreenDrawer.initScroll(ServerProtocol.trnTopEntries, true);
                    } else if (menu == 8) {
                        ScreenDrawer.initScroll(ServerProtocol.trnOtherEntries, false);
                    }
                    break;
                }
                case 15: {
                    ServerProtocol.requestPending = false;
                    ScreenDrawer.loadingIcon.visible = false;
                    // League version of the tournament list: menu 13 takes the top entries and 12
                    // the others, matching showConnectionError's menu check for type 15.
                    int menu = ScreenDrawer.activeMenu;
                    if (menu == 13) {
                        ScreenDrawer.initScroll(ServerProtocol.leagueTopEntries, true);
                    } else if (menu == 12) {
                        ScreenDrawer.initScroll(ServerProtocol.leagueOtherEntries, false);
                    }
                    break;
                }
                case 16: {
                    ServerProtocol.requestPending = false;
                    // points is copied here, before applyProfile would run, because the card below
                    // tests it.
                    Battle.profile.energy = ServerProtocol.playerState.energy;
                    ScreenDrawer.loadingIcon.visible = false;
                    ScreenDrawer.drawRewardSlots();
                    // The card and buttons are built only in mode 1024 and only while
                    // findNodeById(9) returns null.
                    if (ScreenDrawer.currentMode == 1024 && ScreenDrawer.findNodeById(9) == null) {
                        LeagueInfo leagueInfo = ServerProtocol.leagueInfo;
                        String opponentName = leagueInfo.name;
                        int level = leagueInfo.level;
                        int trophies = leagueInfo.rating;
                        // Layout of the 512 × 128 card. The level badge sits at x 440, with the
                        // level centred at 472 (font 50 above level 99, else 58). The name is
                        // right-aligned at 432 after fitText. The cup sits at the left edge with
                        // the rating beside it at x 72 (font 56 above 999, else 62), and the win
                        // and lose deltas share the bottom line at y 112.
                        BitmapCanvas card = new BitmapCanvas();
                        card.create(512, 128);
                        card.clear();
                        card.setColor(Color.BLACK);
                        card.drawBitmap(ScreenDrawer.levelBackground.bitmap, 440, 10, 64, 64);
                        card.setTextStyle(level > 99 ? 50.0F : 58.0F, false, Paint.Align.CENTER);
                        card.drawText(String.valueOf(level), 472.0F, 56.0F);

                        ScreenDrawer.fitText(card, opponentName, 60, 4, Paint.Align.RIGHT, 250.0F);
                        card.setColor(Color.WHITE);
                        card.drawText(opponentName, 432.0F, 56.0F);
                        card.drawBitmap(ScreenDrawer.cupTexture.getBitmap(), 0, 0, 70, 70);
                        card.setColorGray();
                        if (trophies > 999) {
                            card.setTextStyle(56.0F, false, Paint.Align.LEFT);
                        } else {
                            card.setTextStyle(62.0F, false, Paint.Align.LEFT);
                        }
                        card.drawText(String.valueOf(trophies), 72.0F, 56.0F);
                        card.setColor(Color.GREEN);
                        card.setTextStyle(36.0F, false, Paint.Align.RIGHT);
                        String winLabel = Engine.activity.getString(R.string.win);
                        // The win line is always drawn. The lose line appears only when
                        // ratingChange(false) is negative, printed negated with a trailing minus,
                        // so -12 shows as 12-.
                        card.drawText(winLabel + ": " + String.valueOf(Battle.ratingChange(true)) + "+", 400.0F, 112.0F);
                        if (Battle.ratingChange(false) < 0) {
                            card.setColor(Color.RED);
                            String loseLabel = Engine.activity.getString(R.string.lose);
                            card.drawText(loseLabel + ": " + String.valueOf(-Battle.ratingChange(false)) + "-", 200.0F, 112.0F);
                        }
                        // The finished card is uploaded as a new texture and becomes a button node
                        // above the row, at y 0.25.
                        ScreenDrawer.addButtonNode(0.8F, 0.2F, 0.0F, 0.25F, 4.5F, 1152, 0, Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(card.bitmap)), true);

                        // The next-opponent button and its count badge appear only when the
                        // profile's energy is at least 1.0. The battle and decline buttons below
                        // are always added, with 7 and 8 in the slot where the badge uses 6.
                        if (Battle.profile.energy >= 1.0F) {
                            ScreenDrawer.addButtonNode(0.64F, 0.08F, 0.3F, -0.17F, 4.5F, 1152, 0, ScreenDrawer.buildTextSprite(Engine.activity.getString(R.string.next_opponent), -1, 48), true);
                            ScreenDrawer.addButtonNode(0.28F, 0.07F, 0.3F, -0.25F, 4.5F, 1152, 6, ScreenDrawer.buildCountBadge(null, ScreenDrawer.normalButtonImage, 1, 3), true);
                        }
                        ScreenDrawer.addButtonNode(0.28F, 0.07F, 0.0F, -0.25F, 4.5F, 1152, 7, ScreenDrawer.makeLabelTexture(ScreenDrawer.greenButtonImage, Engine.activity.getString(R.string.battle), 56), true);
                        ScreenDrawer.addButtonNode(0.28F, 0.07F, -0.3F, -0.25F, 4.5F, 1152, 8, ScreenDrawer.declineLabel, false);
                        int itemCount = ServerProtocol.leagueInfo.heroes.size();
                        // Row width is 0.22 per card, with one card fewer counted when a slot for
                        // troop 17's id is present. For 5 heroes without that slot: 4 × 0.22 =
                        // 0.88.
                        float rowWidth = (Battle.findSlot(Unit.getTroopId(17), ServerProtocol.leagueInfo.heroes) != null ? itemCount - 2 : itemCount - 1) * 0.22F;
                        float ratio = aspectRatio;
                        // A row that fits starts at -(rowWidth - 0.2) / 2: with 0.88 and an aspect
                        // of 1.78, posX = -0.34. A row wider than aspectRatio - 0.02 starts at
                        // -(aspectRatio - 0.2) / 2 + 0.02: with an aspect of 1.5, that is -0.63.
                        float posX = rowWidth > ratio - 0.02F ? (-(ratio - 0.2F)) * 0.5F + 0.02F : (-(rowWidth - 0.2F)) * 0.5F;
                        // The first pass places only mapped kinds 1 and 2, the first into
                        // buttonSelected and the second into buttonFocused. Any other kind hits
                        // continue before posX advances, so it leaves no gap.
                        for (int n = 0; n < itemCount; n++) {
                            Slot slot = ServerProtocol.leagueInfo.heroes.get(n);
                            int soundKey = Unit.getKindForTroop(slot.id);
                            int kind = Lookup.ordinal(soundKey);
                            if (kind == 1) {
                                ScreenDrawer.buttonSelected = ScreenDrawer.addButtonNode(0.2F, 0.2F, posX, 0.0F, 4.5F, 1156, 0, ScreenDrawer.makeItemCard(null, soundKey, slot.count, 0, true), true);
                            } else if (kind == 2) {
                                ScreenDrawer.buttonFocused = ScreenDrawer.addButtonNode(0.2F, 0.2F, posX, 0.0F, 4.5F, 1156, 0, ScreenDrawer.makeItemCard(null, soundKey, slot.count, 0, true), true);
                            } else {
                                continue;
                            }
                            posX += 0.22F;
                        }
                        // The second pass places every kind except 1, 2, 14, 15 and 16 after them.
                        // Each one overwrites buttonFocused, so that field ends as the last card
                        // placed.
                        for (int n = 0; n < itemCount; n++) {
                            Slot slot = ServerProtocol.leagueInfo.heroes.get(n);
                            int soundKey = Unit.getKindForTroop(slot.id);
                            int kind = Lookup.ordinal(soundKey);
                            if (kind != 1 && kind != 2) {
                                switch (kind) {
                                    case 14:
                                    case 15:
                                    case 16:
                                        break;
                                    default:
                                        ScreenDrawer.buttonFocused = ScreenDrawer.addButtonNode(0.2F, 0.2F, posX, 0.0F, 4.5F, 1156, 0, ScreenDrawer.makeItemCard(null, soundKey, slot.count, 0, true), true);
                                        posX += 0.22F;
                                        break;
                                }
                            }
                        }
                    }
                    break;
                }
                case 17:
                    // EVENT_CHANGE_NAME is dropped while a request is pending; otherwise it shows
                    // the loading icon and starts request type 18.
                    if (ServerProtocol.requestPending) {
                        break;
                    } else {
                        ScreenDrawer.loadingIcon.visible = true;
                        ServerProtocol.startRequest(18);
                        break;
                    }
                case 18:
                    ServerProtocol.requestPending = false;
                    // EVENT_NAME_CHANGED hides the loading icon and redraws the hero info canvas
                    // built during the state-2 load.
                    ScreenDrawer.loadingIcon.visible = false;
                    ScreenDrawer.drawHeroInfo();
                    break;
                case 19:
                    // EVENT_LOAD_BY_UID leaves to the menu with both flags true, but only when no
                    // request is pending; a pending request drops the event.
                    if (!ServerProtocol.requestPending) {
                        Battle.exitToMenu(true, true);
                        break;
                    } else {
                        break;
                    }
                case 20:
                    ServerProtocol.requestPending = false;
                    // EVENT_NETWORK_OK sets state 3 whatever the current state is.
                    gameState = 3;
                    break;
                case 21:
                    // EVENT_CHECK_PURCHASE runs verification only when no request is pending;
                    // otherwise the event is dropped.
                    if (!ServerProtocol.requestPending) {
                        BillingHelper.verifyPurchaseData();
                        break;
                    }
                    break;
                case 22:
                    // EVENT_PURCHASE_DONE consumes the purchase, then refreshes the offer and the
                    // reward slots before showing the confirmation dialog.
                    ServerProtocol.requestPending = false;
                    BillingHelper.consumePurchase();
                    ScreenDrawer.showOffer();
                    ScreenDrawer.drawRewardSlots();
                    ScreenDrawer.drawDialog(Engine.activity.getString(R.string.new_message), Engine.activity.getString(R.string.purchase_done_1), Engine.activity.getString(R.string.purchase_done_2), null, 501, 0);
                    break;
                default:
                    break;
            }
        }
        // Stamped once per frame after the events. frameCounter counts every frame that passes the
        // aspect check, whatever branch runs after it.
        ServerProtocol.currentLocalTime = System.currentTimeMillis();
        Engine.frameCounter++;
        switch (Lookup.ordinal(gameState)) {
            case 1:
                // UI-only step. Blending is enabled just for drawNodes and disabled again, which
                // restores the default onSurfaceCreated set.
                ScreenDrawer.updateFrame();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_BLEND);
                ScreenDrawer.drawNodes();
                GLES20.glDisable(GLES20.GL_BLEND);
                break;
            case 2: {
                // One-time load, done within a single frame. It ends by setting gameDataLoaded and
                // state 4 and returns without clearing the screen or calling updateDeltaTime.
                if (SoundManager.soundEnabled) {
                    SoundManager.init();
                }
                // (2, -2, -1.5) has length √10.25 ≈ 3.20, so after normalize the light direction
                // is about (0.625, -0.625, -0.469).
                Engine.scratchVector1.set(2.0F, -2.0F, -1.5F);
                Engine.scratchVector1.normalize();
                Bone light = Battle.light;
                Vector3 lightDir = Engine.scratchVector1;
                float dirX = lightDir.x;
                float dirY = lightDir.y;
                float dirZ = lightDir.z;
                light.kind = 3;
                float[] ambient = light.ambient;
                ambient[0] = 1.0F;
                ambient[1] = 0.7F;
                ambient[2] = 0.7F;
                ambient[3] = 0.7F;
                float[] diffuse = light.diffuse;
                diffuse[0] = 1.0F;
                diffuse[1] = 0.7F;
                diffuse[2] = 0.7F;
                diffuse[3] = 0.7F;
                float[] specular = light.specular;
                specular[0] = 1.0F;
                specular[1] = 0.0F;
                specular[2] = 0.0F;
                specular[3] = 0.0F;
                Vector3 direction = light.direction;
                direction.x = dirX;
                direction.y = dirY;
                direction.z = dirZ;

                // After these writes ambient is {1, 0.4, 0.4, 0.4}, diffuse {1, 0.7, 0.7, 0.7} and
                // specular {1, 0.8, 0.8, 0.8}.
                ambient[3] = 0.4F;
                ambient[2] = 0.4F;
                ambient[1] = 0.4F;
                specular[3] = 0.8F;
                specular[2] = 0.8F;
                specular[1] = 0.8F;
                Engine.renderState.lightCount = 1;
                // The lights array is replaced with one holding only Battle.light, and lightCount
                // 1 matches its length.
                Engine.renderState.lights = new Bone[]{Battle.light};

                // 82 points of 4 floats. The first three are zero and the fourth is the point's
                // index, read by particleShader as a_Index.
                DrawBatch dustMesh = new DrawBatch();
                ParticleSystem.pointMesh = dustMesh;
                dustMesh.primitiveMode = GLES20.GL_POINTS;
                dustMesh.stride = 4;
                dustMesh.vertexCount = 82;
                float[] zeroVertex = {0.0F, 0.0F, 0.0F, 0.0F};
                // 82 points × 4 floats × 4 bytes = 1312 bytes. Each relative put advances the
                // position by stride, while the absolute put at stride × n + 3 leaves it
                // unchanged; for n = 5 it writes 5 into float 23.
                dustMesh.vertices = ByteBuffer.allocateDirect(1312).order(ByteOrder.nativeOrder()).asFloatBuffer();
                for (int n = 0; n < 82; n++) {
                    dustMesh.vertices.put(zeroVertex, 0, dustMesh.stride);
                    // the fourth component of each point holds its index
                    dustMesh.vertices.put(dustMesh.stride * n + 3, n);
                }
                // Rewinds the buffer that the relative puts advanced to its end.
                dustMesh.vertices.position(0);
                Texture dustTexture = TextureManager.loadTexture(R.raw.tex_dust, 1);
                // The spark and tint materials share the particle shader and the dust texture;
                // only the spark material gets emissive values.
                RenderBatch sparkBatch = new RenderBatch();
                ParticleSystem.sparkMaterial = sparkBatch;
                sparkBatch.shader = Battle.particleShader;
                sparkBatch.putChannel(0, dustTexture);
                float[] emissive = ParticleSystem.sparkMaterial.emissive;
                emissive[0] = 0.15F;
                emissive[1] = 0.05F;
                emissive[2] = 0.05F;
                emissive[3] = 0.05F;
                RenderBatch tintBatch = new RenderBatch();
                ParticleSystem.tintMaterial = tintBatch;
                tintBatch.shader = Battle.particleShader;
                tintBatch.putChannel(0, dustTexture);

                Battle.shadowMesh = new SceneLoader();
                // The skeleton is cleared and loadOptions.enabled turned off before load, so the
                // shadow mesh loads under those settings. Its single sprite material is passed
                // through tempMaterials[0].
                Battle.setSkeleton(null);

                Battle.loadOptions.enabled = false;
                Battle.shadowMesh.load(Engine.openRaw(R.raw.char_shadow), Battle.loadOptions);
                Battle.tempMaterials[0] = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_char_shadow, 1));
                Battle.shadowMesh.assignMaterials(Battle.tempMaterials);

                // The quad is static and survives later loads, so it is built only once. Its four
                // strip vertices run top-left, top-right, bottom-left, bottom-right on a unit
                // square centred at the origin. Each has 5 floats, 20 in all, or 80 bytes, with v
                // = 0 on the top edge.
                if (BillboardBatch.drawBatch == null) {
                    BillboardBatch.drawBatch = new DrawBatch();
                    BillboardBatch.drawBatch.primitiveMode = GLES20.GL_TRIANGLE_STRIP;
                    BillboardBatch.drawBatch.stride = 5;
                    BillboardBatch.drawBatch.vertexCount = 4;
                    BillboardBatch.drawBatch.vertices = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    BillboardBatch.drawBatch.vertices.put(new float[]{-0.5F, 0.5F, 0.0F, 0.0F, 0.0F, 0.5F, 0.5F, 0.0F, 1.0F, 0.0F, -0.5F, -0.5F, 0.0F, 0.0F, 1.0F, 0.5F, -0.5F, 0.0F, 1.0F, 1.0F});
                    BillboardBatch.drawBatch.vertices.position(0);
                    BillboardBatch.billboardMatrix = new Matrix4();
                }
                Battle.renderer = new BillboardBatch();
                // The billboard material starts with a null texture.
                Battle.renderer.material = Battle.createMaterial(Battle.spriteShader, null);
                Battle.whiteTexture = TextureManager.loadTexture(R.raw.tex_white, 1);
                Battle.healthBarTexture = TextureManager.loadTexture(R.raw.tex_hpback, 1);
                ScreenDrawer.gemImage = ScreenDrawer.loadScaledBitmap(R.raw.img_gem);
                ScreenDrawer.coinTexture = TextureManager.loadTexture(R.raw.tex_coin, 1); // coin image
                ScreenDrawer.cupTexture = TextureManager.loadTexture(R.raw.tex_cup, 1);
                ScreenDrawer.cupMaterial = Battle.createMaterial(Battle.spriteShader, ScreenDrawer.cupTexture);
                ScreenDrawer.arrowIcon = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_btn_next, 1));
                ScreenDrawer.energyImage = ScreenDrawer.loadScaledBitmap(R.raw.img_energy);
                ScreenDrawer.cardFrameImage = ScreenDrawer.loadScaledBitmap(R.raw.img_bg_btn);
                ScreenDrawer.itemCardBackground = ScreenDrawer.loadScaledBitmap(R.raw.img_bg_btn_chars);
                ScreenDrawer.commentBackground = ScreenDrawer.loadScaledBitmap(R.raw.img_bg_comment);
                ScreenDrawer.levelBackground = ScreenDrawer.loadScaledBitmap(R.raw.img_bg_level);
                ScreenDrawer.barBackground = ScreenDrawer.loadScaledBitmap(R.raw.img_bg_bar);
                ScreenDrawer.resourceBackground = ScreenDrawer.loadScaledBitmap(R.raw.img_bg_resource);
                ScreenDrawer.pageHeader = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_page_header, 1));
                ScreenDrawer.canvas = new BitmapCanvas();
                // 1024×1024 at a textureDivisor of 1, 512×512 at 2.
                int canvasSize = 1024 / Battle.textureDivisor;
                ScreenDrawer.canvas.create(canvasSize, canvasSize);
                ScreenDrawer.frame = Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(ScreenDrawer.canvas.bitmap));
                ScreenDrawer.closeButton = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_btn_close, 1));
                ScreenDrawer.infoButton = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_btn_info, 1));
                ScreenDrawer.selectionFrame = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_selection_frame, 1));
                ScreenDrawer.accessoriesOnButton = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_btn_hero_accessories, 1));
                ScreenDrawer.accessoriesOffButton = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_btn_accessories_off, 1));
                ScreenDrawer.upgradeLabel = ScreenDrawer.makeLabelTexture(ScreenDrawer.normalButtonImage, Engine.activity.getString(R.string.upgrade), 50);
                ScreenDrawer.trainLabel = ScreenDrawer.makeLabelTexture(ScreenDrawer.normalButtonImage, Engine.activity.getString(R.string.train), 50);
                ScreenDrawer.buyLabel = ScreenDrawer.makeLabelTexture(ScreenDrawer.normalButtonImage, Engine.activity.getString(R.string.buy), 50);
                ScreenDrawer.prizesLabel = ScreenDrawer.makeLabelTexture(ScreenDrawer.normalButtonImage, Engine.activity.getString(R.string.prizes), 58);
                ScreenDrawer.startLabel = ScreenDrawer.makeLabelTexture(ScreenDrawer.greenButtonImage, Engine.activity.getString(R.string.start), 58);
                ScreenDrawer.heroInfoCanvas = new BitmapCanvas();
                // 256 × 64 at a divisor of 2.
                int bottomWidth = 512 / Battle.textureDivisor;
                int bottomHeight = 128 / Battle.textureDivisor;
                ScreenDrawer.heroInfoCanvas.create(bottomWidth, bottomHeight);
                ScreenDrawer.heroInfoMaterial = Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(ScreenDrawer.heroInfoCanvas.bitmap));
                ScreenDrawer.drawHeroInfo();
                // The hero-info canvas and its material exist before drawHeroInfo runs. The node's
                // x, (0.44 - aspectRatio) / 2, puts its centre half its 0.44 width in from
                // -aspectRatio / 2; at an aspect of 1.78 that is -0.67.
                ScreenDrawer.heroInfoNode = ScreenDrawer.addPlainNode(0.44F, 0.11F, (0.44F - aspectRatio) * 0.5F, 0.445F, 4.5F, ScreenDrawer.heroInfoMaterial);
                ScreenDrawer.coinBarCanvas = new BitmapCanvas();
                // The coin, gem and cup bar canvases are a fixed 256 × 64 and do not use
                // textureDivisor.
                ScreenDrawer.coinBarCanvas.create(256, 64);
                ScreenDrawer.coinBarMaterial = Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(ScreenDrawer.coinBarCanvas.bitmap));
                ScreenDrawer.gemBarCanvas = new BitmapCanvas();
                ScreenDrawer.gemBarCanvas.create(256, 64);
                ScreenDrawer.gemBarMaterial = Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(ScreenDrawer.gemBarCanvas.bitmap));
                ScreenDrawer.cupBarCanvas = new BitmapCanvas();
                ScreenDrawer.cupBarCanvas.create(256, 64);
                ScreenDrawer.cupBarMaterial = Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(ScreenDrawer.cupBarCanvas.bitmap));
                // This is the only place in this file that creates loadingIcon. It starts hidden,
                // and several event handlers dereference it without a null check.
                ScreenDrawer.loadingIcon = ScreenDrawer.addSpriteNode(0.1F, 0.1F, 0.0F, 0.0F, 0.2F, 0, 0, Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_loading_icon, 1)), false);
                ScreenDrawer.loadingIcon.visible = false;
                ScreenDrawer.storyLevel = Battle.profile.difficulty;
                LevelManager.initScene();
                // onSurfaceCreated relies on gameDataLoaded to choose the full texture reload.
                Battle.gameDataLoaded = true;
                gameState = 4;
                return;
            }
            case 3: {
                // Draws the current nodes, removes kind-167 nodes and builds the menu for
                // profile.lastScreen. Nothing in this branch changes gameState, so it repeats
                // every frame until other code does.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_BLEND);
                ScreenDrawer.drawNodes();
                GLES20.glDisable(GLES20.GL_BLEND);
                ScreenDrawer.removeNodesByKind(167);
                Battle.buildMenu(Battle.profile.lastScreen);
                return;
            }
            case 4:
                // Battle step: update, then render, then the delta update. A request whose
                // adjusted time has run more than 10000 past its start switches to state 7.
                Battle.update();
                Battle.render(true);
                Engine.updateDeltaTime();
                // A request still pending more than 10000 after requestStartTime moves the game to
                // state 7.
                if (ServerProtocol.requestPending && ServerProtocol.getAdjustedTime() - ServerProtocol.requestStartTime > 10000L) {
                    gameState = 7;
                    return;
                }
                return;
            case 5:
                // Same UI-only drawing as the first branch.
                ScreenDrawer.updateFrame();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_BLEND);
                ScreenDrawer.drawNodes();
                GLES20.glDisable(GLES20.GL_BLEND);
                break;
            case 6: {
                // The battle scene renders with deltaTime forced to 0, under the UI nodes. The
                // state returns to 5 once a menu other than -1 or 16 is active and no request is
                // pending.
                ScreenDrawer.updateFrame();
                Engine.deltaTime = 0.0f;
                Battle.render(false);
                Engine.updateDeltaTime();
                GLES20.glEnable(GLES20.GL_BLEND);
                ScreenDrawer.drawNodes();
                GLES20.glDisable(GLES20.GL_BLEND);
                int menu = ScreenDrawer.activeMenu;
                if (menu != -1 && menu != 16 && !ServerProtocol.requestPending) {
                    gameState = 5;
                    return;
                }
                return;
            }
            default:
                return;
        }
        // Reached only by the two UI-only branches, which break instead of returning.
        Engine.updateDeltaTime();
    }

    /**
     * Shows the failure dialog for ServerProtocol.lastRequestType. The first failure after
     * retryCount is 0 retries silently instead; this method never resets retryCount, so every
     * later failure shows a dialog.
     */
    public final void showConnectionError() {
        // First failure: retry the last request once
        if (ServerProtocol.retryCount == 0) {
            ServerProtocol.retryCount++;
            ServerProtocol.startRequest(ServerProtocol.lastRequestType);
        } else {
            // Each request type picks the dialog's two action codes. Types not listed, including
            // 19, return with no dialog, and type 21 keeps the default retry code 501. Types 10
            // and 15 return unless their leaderboard menu is open.
            int requestType = ServerProtocol.lastRequestType;
            int retryCode = 501;
            int cancelCode;

            switch (requestType) {
                case 1:
                    retryCode = 503;
                    cancelCode = 500;
                    break;
                case 2:
                    retryCode = 502;
                    cancelCode = 500;
                    break;
                case 3:
                    retryCode = 504;
                    cancelCode = 501;
                    break;
                case 4:
                    retryCode = 505;
                    cancelCode = 501;
                    break;
                case 5:
                    retryCode = 506;
                    cancelCode = 501;
                    break;
                case 6:
                    retryCode = 507;
                    cancelCode = 501;
                    break;
                case 7:
                    retryCode = 508;
                    cancelCode = 500;
                    break;
                case 8:
                    retryCode = 509;
                    cancelCode = 501;
                    break;
                case 9:
                    retryCode = 510;
                    cancelCode = 500;
                    break;
                case 10: {
                    int menu = ScreenDrawer.activeMenu;
                    if (menu != 9 && menu != 8) {
                        return;
                    }
                    retryCode = 511;
                    cancelCode = 512;
                    break;
                }
                case 11:
                    retryCode = 513;
                    cancelCode = 500;
                    break;
                case 12:
                    retryCode = 514;
                    cancelCode = 501;
                    break;
                case 13:
                    retryCode = 515;
                    cancelCode = 501;
                    break;
                case 14:
                    retryCode = 516;
                    cancelCode = 500;
                    break;
                case 15: {
                    int menu = ScreenDrawer.activeMenu;
                    if (menu != 13 && menu != 12) {
                        return;
                    }
                    retryCode = 517;
                    cancelCode = 512;
                    break;
                }
                case 16:
                    retryCode = 518;
                    cancelCode = 501;
                    break;
                case 17:
                    retryCode = 519;
                    cancelCode = 501;
                    break;
                case 18:
                    retryCode = 521;
                    cancelCode = 501;
                    break;
                case 20:
                    retryCode = 526;
                    cancelCode = 0;
                    break;
                case 21:
                    cancelCode = 0;
                    break;
                default:
                    return;
            }

            // Build and draw the dialog
            String title = Engine.activity.getString(R.string.connection_error);
            String msg1 = Engine.activity.getString(R.string.connection_error_1);
            String msg2 = Engine.activity.getString(R.string.connection_error_2);
            String msg3 = Engine.activity.getString(R.string.connection_error_3);

            ScreenDrawer.drawDialog(title, msg1, msg2, msg3, retryCode, cancelCode);

            // Handle specific state transitions
            if (gameState == 5) {
                gameState = 7;
            }
        }
    }

    /**
     * Copies the server's playerState into Battle.profile field by field and replaces the
     * profile's slots with ServerProtocol.heroes. It also clears requestPending and hides the
     * loading icon, so its callers, the data, upgrade, troop, accessory and coin events, get both.
     * updateHud false skips updateHudTick, as EVENT_DATA_RECEIVED does before it rebuilds screens.
     */
    public final void applyProfile(boolean updateHud) {
        ServerProtocol.requestPending = false;
        Battle.profile.coins = ServerProtocol.playerState.coins;
        Battle.profile.gems = ServerProtocol.playerState.gems;
        Battle.profile.level = ServerProtocol.playerState.level;
        Battle.profile.kills = ServerProtocol.playerState.kills;
        Battle.profile.wins = ServerProtocol.playerState.wins;
        Battle.profile.losses = ServerProtocol.playerState.losses;

        // In state 6 the current difficulty is kept
        if (gameState != 6) {
            Battle.profile.difficulty = ServerProtocol.playerState.difficulty;
        }

        Battle.profile.retries = ServerProtocol.playerState.retries;
        Battle.profile.playTime = ServerProtocol.playerState.playTime;
        Battle.profile.energy = ServerProtocol.playerState.energy;
        Battle.profile.heroMain = ServerProtocol.playerState.heroMain;
        Battle.profile.heroOffhand = ServerProtocol.playerState.heroOffhand;
        Battle.profile.heroAccessory = ServerProtocol.playerState.heroAccessory;
        Battle.profile.companionMain = ServerProtocol.playerState.companionMain;
        Battle.profile.companionAccessory = ServerProtocol.playerState.companionAccessory;

        // Update the combat slots list
        Battle.profile.slots.clear();
        // Clearing before addAll makes the slot list hold exactly the server list, with no stale
        // or duplicated entries.
        Battle.profile.slots.addAll(ServerProtocol.heroes);

        // loadingIcon is null until the state-2 load, and EVENT_DATA_RECEIVED can arrive before
        // that load, as its gameDataLoaded check shows.
        if (ScreenDrawer.loadingIcon != null) {
            ScreenDrawer.loadingIcon.visible = false;
        }

        if (updateHud) {
            ScreenDrawer.updateHudTick();
        }
    }
}
