/*
 * Approximates a blur by drawing the input into a smaller target and then running Kawase passes
 * that alternate between two targets, with sample offsets that grow on later passes. When the
 * working size is below the input and the radius is under 30, the result is blended with the
 * original at full size. The pass count and offset step are fixed in the constructor, and all
 * size-dependent targets are built in onInputSizeChanged. The returned target belongs to the
 * filter and is overwritten on the next call.
 */
package renderfilter.effect;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_BUFFER_BIT;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_MIRRORED_REPEAT;
import static android.opengl.GLES20.GL_TRIANGLES;

import android.content.Context;
import android.opengl.GLES20;

import renderfilter.RenderFilter;
import camera.Camera;
import camera.Mesh;
import camera.OrthographicCamera;
import graphics.PixelFormat;
import graphics.QuadGeometry;
import graphics.RenderTarget;
import graphics.Texture;
import math.Vector3;
import shader.ShaderProgram;
import util.GlRenderUtils;

public class KawaseBlurFilter extends SingleInputFilter {

    private Camera projectionCamera;
    private Mesh quad;

    private ShaderProgram downscaleProgram;
    private ShaderProgram blurProgram;
    private ShaderProgram mixProgram;
    private RenderTarget ping, pong, mixTarget;

    private final Context context = RenderFilter.getInstance().getAppContext();

    /**
     * Besides setting the pass count, this also decides whether mixing happens and how strong it
     * is.
     */
    private final float blurRadius;
    /**
     * A multiplier for the working size; for example, 0.5 halves each side.
     */
    private final float downscale;
    private final float passes;
    private final float offsetStep;

    /**
     * The pass count is capped at ceil(blurRadius / 3). For example, blurRadius 12 with 5 passes
     * gives 4 passes and an offsetStep of 1. With zero passes no blur pass runs, and filter
     * returns only the shrunk copy.
     */
    public KawaseBlurFilter(float blurRadius, float downscale, int passes) {
        this.blurRadius = blurRadius;
        this.downscale = downscale;

        float radiusByPasses = blurRadius / 3.0f;
        this.passes = Math.min(passes, (int) Math.ceil(radiusByPasses));
        this.offsetStep = radiusByPasses / this.passes;
    }

    /**
     * The offset grows with the pass index, and max(1, pass) makes passes 0 and 1 equal. With
     * offsetStep 1 the steps are 1, 1, 2, 3. The step is divided by inputWidth and inputHeight
     * from BaseFilter.
     */
    private void blurPass(Texture source, RenderTarget output, int pass) {
        output.begin();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        blurProgram.use();
        blurProgram.setUniformMatrix4("u_projectionViewMatrix", projectionCamera.projectionViewMatrix);

        source.bind(1, GL_LINEAR, GL_MIRRORED_REPEAT);
        blurProgram.setUniformInt("u_blur_texture", 1);

        float step = (float) Math.max(1, pass) * offsetStep;
        blurProgram.setUniformVec2("in_blurOffset", step / inputWidth, step / inputHeight);

        quad.draw(blurProgram, GL_TRIANGLES);
        blurProgram.unuse();

        output.end();
    }

    private void downscale(Texture source, RenderTarget output) {
        output.begin();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        downscaleProgram.use();
        downscaleProgram.setUniformMatrix4("u_projectionViewMatrix", projectionCamera.projectionViewMatrix);

        source.bind(1, GLES20.GL_LINEAR, GLES20.GL_REPEAT);
        downscaleProgram.setUniformInt("u_photo", 1);

        quad.draw(downscaleProgram, GL_TRIANGLES);
        downscaleProgram.unuse();

        output.end();
    }

    /**
     * Blends the original input with the blurred result at full input size. u_mixFactor is
     * blurRadius / 30, so a radius of 15 gives 0.5.
     */
    private void mixPass(Texture origin, Texture blur, RenderTarget output) {
        output.begin();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        mixProgram.use();
        mixProgram.setUniformMatrix4("u_projectionViewMatrix", projectionCamera.projectionViewMatrix);
        origin.bind(1, GL_LINEAR, GL_MIRRORED_REPEAT);
        blur.bind(2, GL_LINEAR, GL_MIRRORED_REPEAT);
        mixProgram.setUniformInt("u_origin_texture", 1);
        mixProgram.setUniformInt("u_blur_texture", 2);
        mixProgram.setUniformFloat("u_mixFactor", blurRadius / 30f);
        quad.draw(mixProgram, GL_TRIANGLES);
        mixProgram.unuse();

        output.end();
    }

    /**
     * True only when the working size differs from the input and the radius is below 30.
     */
    private boolean shouldMix() {
        return !GlRenderUtils.nearlyEquals(downscale, 1f) && blurRadius < 30;
    }

    @Override
    protected String getTraceName() {
        return "KawaseBlurFilter";
    }

    /**
     * The mix shader is not loaded here; onInputSizeChanged loads it only when shouldMix holds.
     */
    @Override
    protected void onCreate() {
        downscaleProgram = GlRenderUtils.loadShaderPair(context,
                                                        "renderfilter/downscaling/downscaling_vertex.glsl",
                                                        "renderfilter/downscaling/downscaling_frag.glsl");
        blurProgram = GlRenderUtils.loadShaderPair(context, "renderfilter/blur/kawase/kawase_vertex.glsl",
                                                   "renderfilter/blur/kawase/kawase_frag.glsl");
    }

    @Override
    public void onRelease() {
        GlRenderUtils.disposeQuietly(downscaleProgram);
        GlRenderUtils.disposeQuietly(blurProgram);
        GlRenderUtils.disposeQuietly(mixProgram);
        GlRenderUtils.disposeQuietly(ping);
        GlRenderUtils.disposeQuietly(pong);
        GlRenderUtils.disposeQuietly(mixTarget);
        GlRenderUtils.disposeQuietly(quad);

        downscaleProgram = null;
        blurProgram = null;
        mixProgram = null;
        ping = null;
        pong = null;
        mixTarget = null;
        quad = null;
    }

    @Override
    protected void onInputSizeChanged(int newWidth, int newHeight) {
        super.onInputSizeChanged(newWidth, newHeight);

        // For example, 1080x1920 with a downscale of 0.25 gives 270x480.
        int scaledW = Math.max(1, (int) (newWidth * downscale));
        int scaledH = Math.max(1, (int) (newHeight * downscale));

        projectionCamera = new OrthographicCamera(scaledW, scaledH);
        projectionCamera.viewMatrix.translate(0, 0, 1);
        projectionCamera.setPosition(new Vector3(0, 0, 0));
        projectionCamera.near = 0;
        projectionCamera.far = 2;
        projectionCamera.update();

        GlRenderUtils.disposeQuietly(this.quad);
        this.quad = QuadGeometry.createQuad(-scaledW / 2f, scaledH / 2f, 0,
                                            scaledW / 2f, scaledH / 2f, 0,
                                            scaledW / 2f, -scaledH / 2f, 0,
                                            -scaledW / 2f, -scaledH / 2f, 0,
                                            0, 0, 1);

        GlRenderUtils.disposeQuietly(ping);
        ping = new RenderTarget(PixelFormat.RGB888, scaledW, scaledH, false, false);

        GlRenderUtils.disposeQuietly(pong);
        pong = new RenderTarget(PixelFormat.RGB888, scaledW, scaledH, false, false);

        if (shouldMix()) {
            GlRenderUtils.disposeQuietly(mixTarget);
            // The mix target uses the full input size, because the blend samples the original at
            // its own resolution.
            mixTarget = new RenderTarget(PixelFormat.RGB888, newWidth, newHeight, false, false);
            GlRenderUtils.disposeQuietly(mixProgram);
            mixProgram = GlRenderUtils.loadShaderPair(context, "renderfilter/blur/kawase/mix_vertex.glsl",
                                                      "renderfilter/blur/kawase/mix_frag.glsl");
        }
    }

    @Override
    protected Texture filter(Texture inputTexture) {
        downscale(inputTexture, ping);

        // After each pass the roles swap, so read always holds the latest result. After the loop,
        // read is the output.
        RenderTarget read = ping, write = pong;
        for (int n = 0; n < passes; n++) {
            blurPass(read, write, n);

            RenderTarget temp = read;
            read = write;
            write = temp;
        }

        if (shouldMix()) {
            mixPass(inputTexture, read, mixTarget);
            return mixTarget;
        }

        return read;
    }
}
