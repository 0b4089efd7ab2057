/*
 * Draws a source texture onto the clip rect of the current surface, applying alpha, saturation, a
 * tint and an optional rounded-corner mask in one shader pass. drawDecor first runs
 * BaseFilter.process, which loads the shader on the first call. It then rebuilds the camera when
 * the surface size changes, the quad when the clip or the surface changes, and the mask when the
 * clip size or radius calls for it. After that it binds the textures, sets the uniforms and draws.
 * lastWidth, lastHeight, clipRect and cornerMask act as caches that let later calls skip this
 * rebuilding.
 */
package renderfilter.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Trace;

import com.alnovia.renderfilter.functor.DrawGlInfo;

import renderfilter.RenderFilter;
import camera.Camera;
import camera.Mesh;
import camera.OrthographicCamera;
import graphics.BitmapTexture;
import graphics.QuadGeometry;
import graphics.Texture;
import math.Vector3;
import shader.ShaderProgram;
import util.GlRenderUtils;

/**
 * Draws a texture into the clip rect with alpha, saturation, a color filter and optional rounded corners.
 *
 * @hide
 */
public class DecorFilter extends BaseFilter {

    /**
     * Scratch buffer for the 3x3 texture matrix. It is static, so every instance overwrites it on
     * each drawDecor call.
     */
    private static final float[] matrixValues = new float[9];

    private ShaderProgram shader;
    private Camera projectionCamera;
    private Mesh quad;

    /**
     * Packed ARGB colour. The transparent default sends an all-zero vector to u_colorFilter.
     */
    private int tint = Color.TRANSPARENT;
    private int cornerRadius = 0;
    /**
     * Expected range is 0 to 255. It is divided by 255 when passed to the shader.
     */
    private int alpha = 0xFF;
    private float saturation = 1f;

    /**
     * Starting at -1 ensures the first drawDecor call always builds the camera.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Holds the clip used for the current quad and mask, so a change can be detected by comparing
     * rects.
     */
    private final Rect clipRect = new Rect();
    private BitmapTexture cornerMask = null;

    /**
     * Builds an ALPHA_8 mask the size of the clip, containing an antialiased white rounded rect.
     * The mask is rebuilt only when its size no longer matches the clip. If the radius is zero or
     * the clip is empty, any existing mask is disposed and the shader draws with no mask.
     */
    private void updateCornerMask() {
        if (cornerRadius > 0 && clipRect.width() > 0 && clipRect.height() > 0) {
            if (cornerMask == null || cornerMask.getWidth() != clipRect.width() || cornerMask.getHeight() != clipRect.height()) {
                Trace.beginSection("updateCornerBitmap");
                Bitmap bitmap = Bitmap.createBitmap(clipRect.width(), clipRect.height(), Bitmap.Config.ALPHA_8);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                canvas.drawRoundRect(0, 0, clipRect.width(), clipRect.height(), cornerRadius, cornerRadius, paint);
                cornerMask = BitmapTexture.create(bitmap);
                Trace.endSection();
            }
        } else {
            GlRenderUtils.disposeQuietly(cornerMask);
            cornerMask = null;
        }
    }

    @Override
    protected void onCreate() {
        // Only the shader is made here; the camera, quad and mask are built lazily in drawDecor,
        // because they depend on the draw info.
        shader = GlRenderUtils.loadShaderPair(RenderFilter.getInstance().getAppContext(),
                "renderfilter/decor/decor_vertex.glsl",
                "renderfilter/decor/decor_frag.glsl");
    }

    @Override
    protected void onRelease() {
        GlRenderUtils.disposeQuietly(shader);
        GlRenderUtils.disposeQuietly(quad);
        GlRenderUtils.disposeQuietly(cornerMask);
        // lastWidth and lastHeight are not reset on release, so emptying clipRect is what forces
        // the next drawDecor to rebuild the quad that was just disposed.
        clipRect.set(0, 0, 0, 0);
        shader = null;
        quad = null;
        cornerMask = null;
    }

    protected String getTraceName() {
        throw new AbstractMethodError();
    }

    /**
     * Must run on the render thread with the target framebuffer bound. The matrix is passed as
     * u_texture_transform to map the source's texture coordinates, and the source's size is
     * tracked through BaseFilter.process.
     */
    public void drawDecor(Texture source, DrawGlInfo drawInfo, Matrix matrix) {
        Trace.beginSection("DecorFilter");
        super.process(source, drawInfo);
        Trace.beginSection("decor");

        boolean needUpdateCamera = (lastWidth != drawInfo.width || lastHeight != drawInfo.height);
        if (needUpdateCamera) {
            lastWidth = drawInfo.width;
            lastHeight = drawInfo.height;
            projectionCamera = new OrthographicCamera(lastWidth, lastHeight);
            // The camera is centred on half the surface size, so the quad below can be given
            // directly in surface pixel coordinates.
            projectionCamera.viewMatrix.translate(drawInfo.width / 2f, drawInfo.height / 2f, 1f);
            projectionCamera.setPosition(new Vector3(drawInfo.width / 2f, drawInfo.height / 2f, 0f));
            // The near and far planes of 0 and 2 enclose the quad, which lies at z 0.
            projectionCamera.near = 0;
            projectionCamera.far = 2;
            projectionCamera.update();
        }

        // The quad is rebuilt when the clip rect or the surface size changes. Its y values are
        // flipped to a bottom origin. For example, with height 1000 and a clip from 100 to 300,
        // the quad spans y 900 down to 700.
        boolean needUpdateGeometry = needUpdateCamera || !clipRect.equals(new Rect(drawInfo.clipLeft, drawInfo.clipTop, drawInfo.clipRight, drawInfo.clipBottom));
        if (needUpdateGeometry) {
            clipRect.set(drawInfo.clipLeft, drawInfo.clipTop, drawInfo.clipRight, drawInfo.clipBottom);
            GlRenderUtils.disposeQuietly(this.quad);
            this.quad = QuadGeometry.createQuad(drawInfo.clipLeft, drawInfo.height - drawInfo.clipTop, 0,
                                                drawInfo.clipRight, drawInfo.height - drawInfo.clipTop, 0,
                                                drawInfo.clipRight, drawInfo.height - drawInfo.clipBottom, 0,
                                                drawInfo.clipLeft, drawInfo.height - drawInfo.clipBottom, 0,
                                                0, 0, 1);
        }

        // This runs after clipRect has been updated, so the mask is compared against the current
        // clip.
        updateCornerMask();

        shader.use();
        shader.setUniformMatrix4("u_projectionViewMatrix", projectionCamera.projectionViewMatrix);
        // The source uses unit 1 and the mask uses unit 2, so the two never share a binding.
        source.bind(1, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
        shader.setUniformInt("u_texture", 1);
        matrix.getValues(matrixValues);
        shader.setUniformMatrix3("u_texture_transform", matrixValues, false);
        if (cornerMask != null) {
            cornerMask.bind(2, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
            shader.setUniformInt("u_corner_texture", 2);
        }
        // When this is 0, u_corner_texture is left unset and the shader must not sample unit 2.
        shader.setUniformInt("u_has_corner", cornerMask == null ? 0 : 1);
        shader.setUniformFloat("u_alpha", alpha / 255f);
        shader.setUniformFloat("u_saturation", saturation);
        // Each channel is scaled to 0..1. For example, a tint of 0x80FF0000 gives (1, 0, 0, about
        // 0.502).
        shader.setUniformVec4("u_colorFilter",
                Color.red(tint) / 255f, Color.green(tint) / 255f, Color.blue(tint) / 255f, Color.alpha(tint) / 255f);

        quad.draw(shader, GLES20.GL_TRIANGLES);
        shader.unuse();

        Trace.endSection();
        Trace.endSection();
    }


    /**
     * The value is not clamped, so callers must keep it between 0 and 255.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setTint(int tint) {
        this.tint = tint;
    }
}
