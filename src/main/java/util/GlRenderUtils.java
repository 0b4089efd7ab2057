/*
 * Static helpers for an OpenGL ES 2.0 rendering layer. checkGlError and checkFramebufferStatus
 * turn bad GL state into a logged stack trace and an IllegalStateException with a readable name.
 * Shader sources come from app assets: loadAssetText reads one file as UTF-8, resolveIncludes
 * splices in the assets named by #include directives, and loadShaderPair applies both steps to a
 * vertex and a fragment shader. The other helpers dispose objects without letting exceptions
 * escape, and compare floats within a fixed tolerance.
 */
package util;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import app.error.RenderException;
import lifecycle.Disposable;
import renderfilter.RenderFilter;
import shader.ShaderProgram;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlRenderUtils {

    private static final float[] RGB_TO_YUV = {
            // BT.601
            0.299f, 0.587f, 0.114f,
            -0.16874f, -0.33126f, 0.5f,
            0.5f, -0.41869f, -0.08131f,
    };
    private static final float[] YUV_TO_RGB = {
            1.0f, 0.0f, 1.402f,
            1.0f, -0.34414f, -0.71414f,
            1.0f, 1.772f, 0.0f,
    };

    /**
     * Run on the thread holding the current GL context, after the calls to be checked. glGetError
     * returns and clears one recorded error per call, so when several are pending only one is
     * reported. Codes outside the switch print as lowercase hex with no prefix, e.g. 4096 becomes
     * "1000".
     */
    public static void checkGlError() {
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = "";
            switch (error) {
                case GLES20.GL_INVALID_ENUM:
                    msg = "GL_INVALID_ENUM";
                    break;
                case GLES20.GL_INVALID_VALUE:
                    msg = "GL_INVALID_VALUE";
                    break;
                case GLES20.GL_INVALID_OPERATION:
                    msg = "GL_INVALID_OPERATION";
                    break;
                case GLES20.GL_OUT_OF_MEMORY:
                    msg = "GL_OUT_OF_MEMORY";
                    break;
                case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                    msg = "GL_INVALID_FRAMEBUFFER_OPERATION";
                    break;
                default:
                    msg = Integer.toHexString(error);
                    break;
            }
            final String result = "glError: " + msg;
            // The new Exception is never thrown; it only gives the log entry a stack trace of the
            // caller.
            Log.e("RenderFilter", result, new Exception());
            throw new IllegalStateException(result);
        }
    }

    /**
     * Unlike checkGlError, this check is skipped unless RenderFilter.assertNoErrors is true. It
     * tests whatever framebuffer is bound to GL_FRAMEBUFFER at call time.
     */
    public static void checkFramebufferStatus() {
        if (!RenderFilter.assertNoErrors) {
            return;
        }
        final int result = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (result != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            String msg = "";
            switch (result) {
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                    msg = "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT";
                    break;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                    msg = "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT";
                    break;
                case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                    msg = "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS";
                    break;
                case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
                    msg = "GL_FRAMEBUFFER_UNSUPPORTED";
                    break;
                default:
                    msg = Integer.toHexString(result);
            }
            final String error = "checkFramebufferStatus failed: " + msg;
            Log.e("RenderFilter", error, new Exception());
            throw new IllegalStateException(error);
        }
    }

    public static ShaderProgram loadShaderPair(final Context context, final String vertexAssetPath, final String fragmentAssetPath) {
        final String vertShader = resolveIncludes(context, loadAssetText(context, vertexAssetPath));
        final String fragShader = resolveIncludes(context, loadAssetText(context, fragmentAssetPath));
        return new ShaderProgram(vertShader, fragShader);
    }

    /**
     * A null argument is ignored, and any exception from dispose is logged at debug level and
     * swallowed, so a caller releasing several objects in a row reaches them all.
     */
    public static void disposeQuietly(final Disposable disposable) {
        if (disposable != null) {
            try {
                disposable.dispose();
            } catch (final Exception ex) {
                Log.d("RenderFilter", "dispose failed", ex);
            }
        }
    }

    /**
     * The tolerance is absolute, not relative: 1.0f and 1.0000005f compare equal, but near 100
     * adjacent floats are about 7.6e-6 apart, so only identical values pass there. NaN never
     * compares equal.
     */
    public static boolean nearlyEquals(final float l, final float r) {
        return Math.abs(l - r) <= 1e-06f;
    }

    /**
     * The path is relative to the assets root. Any failure is caught and wrapped in an outer
     * RenderException that keeps the specific cause, and that includes the empty-content
     * RenderException thrown inside the try.
     */
    public static String loadAssetText(final Context context, final String assetPath) {
        try {
            final InputStream inputStream = context.getAssets().open(assetPath);
            final String text = StreamUtils.readString(inputStream, "UTF-8");
            if (TextUtils.isEmpty(text)) {
                throw new RenderException("loadAssetsString failed, content=null, context=" + context
                        + ", path=" + assetPath);
            }
            return text;
        } catch (final Exception ex) {
            throw new RenderException("loadAssetsString failed, context=" + context
                    + ", path=" + assetPath, ex);
        }

    }

    /**
     * Replaces each #include <path> or #include "path" with the text of that asset. Expansion goes
     * one level deep: the matcher scans only the original text, so an #include inside inserted
     * text stays as written.
     */
    public static String resolveIncludes(final Context context, final String text) {
        final Pattern pattern = Pattern.compile("#include\\s+(<([^>]+)>|\"([^\"]+)\")");
        final Matcher matcher = pattern.matcher(text);
        final StringBuffer buffer = new StringBuffer(text.length());
        while (matcher.find()) {
            String assetPath = matcher.group(2);
            if (assetPath == null) {
                assetPath = matcher.group(3);
                if (assetPath == null) {
                    assetPath = "";
                }
            }
            final String include = loadAssetText(context, assetPath);
            // quoteReplacement stops appendReplacement from reading any $ or \ in the included
            // source as a group reference or escape.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(include));
        }
        // Copies the text after the last directive; without this call the shader would be cut off
        // there.
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
