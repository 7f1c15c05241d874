/*
 * Creates, compiles and deletes one GL shader object. Both compile methods share one path that
 * first frees any earlier shader, so handle is always either a successfully compiled shader or 0.
 */
package app.graphics;

import android.opengl.GLES20;
import android.util.Log;

/**
 * One compiled GLSL shader stage.
 */
public final class Shader {

    /**
     * GL shader name; 0 when nothing is compiled.
     */
    public int handle;

    /**
     * Compiles source as the vertex stage. Returns false when it fails.
     */
    public boolean compileVertex(String source) {
        return compile(GLES20.GL_VERTEX_SHADER, source);
    }

    /**
     * Compiles source as the fragment stage. Returns false when it fails.
     */
    public boolean compileFragment(String source) {
        return compile(GLES20.GL_FRAGMENT_SHADER, source);
    }

    private boolean compile(int type, String source) {
        delete();
        // A null source fails after the earlier shader has already been deleted, which leaves
        // handle at 0.
        if (source == null) return false;
        handle = GLES20.glCreateShader(type);
        if (handle == 0) return false;
        GLES20.glShaderSource(handle, source);
        GLES20.glCompileShader(handle);
        int[] status = new int[1];
        GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is logged with the info log, and the object is then deleted so that
        // handle never names a shader that did not compile.
        if (status[0] == 0) {
            Log.e("Shader", "compile failed: " + GLES20.glGetShaderInfoLog(handle));
            GLES20.glDeleteShader(handle);
            handle = 0;
            return false;
        }
        return true;
    }

    public void delete() {
        if (handle != 0) {
            GLES20.glDeleteShader(handle);
            handle = 0;
        }
    }
}
