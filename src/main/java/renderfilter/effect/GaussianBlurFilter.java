/*
 * Blurs an input texture with a separable Gaussian kernel. The input is first drawn into a smaller
 * target, then a horizontal pass writes into a second target and a vertical pass writes back into
 * the first. The kernel is computed once in the constructor; radii above 12 are reached by
 * shrinking the working size rather than widening the kernel. The render targets, camera and quad
 * are rebuilt whenever the input size changes. The returned texture belongs to the filter, has the
 * working size rather than the input size, and is overwritten on the next call.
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

public class GaussianBlurFilter extends SingleInputFilter {

    private Camera projectionCamera;
    private Mesh quad;
    private ShaderProgram downscaleProgram;
    private ShaderProgram blurProgram;
    /**
     * Ratio of the input size to the working size. A value of 1 means the input is copied at full
     * size.
     */
    private float downscaleFactor = 1.0f;

    private RenderTarget downscaled;
    private RenderTarget blurred;
    /**
     * weights and offsets are parallel arrays of linearly sampled taps. Index 0 is the centre tap,
     * and each later entry stands for a pair of integer taps on both sides.
     */
    private float[] weights;
    private float[] offsets;
    /**
     * The size of one working-target texel in texture coordinates; it is set in
     * onInputSizeChanged.
     */
    private float scaleX;
    private float scaleY;

    /**
     * The context is fetched at construction, so RenderFilter must already be set up before this
     * filter is created.
     */
    private final Context context = RenderFilter.getInstance().getAppContext();

    /**
     * The requested radius is scaled by 0.4 before use; for example, 10 becomes a radius of 4,
     * which is then used as sigma.
     */
    public GaussianBlurFilter(float radius) {
        setRadius(radius * 0.4f);
    }

    /**
     * The step selects one texel per tap, and u_horizontal picks the axis. u_radius receives the
     * number of merged taps, not the pixel radius. Mirrored repeat keeps samples near the edges
     * inside the image.
     */
    private void blurPass(Texture texture, RenderTarget output, float xScale, float yScale, boolean reversed) {
        output.begin();
        GLES20.glClearColor(1, 0, 0, 1);
        GLES20.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        blurProgram.use();
        blurProgram.setUniformMatrix4("u_projectionViewMatrix", projectionCamera.projectionViewMatrix);

        texture.bind(1, GL_LINEAR, GL_MIRRORED_REPEAT);
        blurProgram.setUniformInt("u_blur_texture", 1);
        blurProgram.setUniformInt("u_radius", weights.length);
        blurProgram.setUniformVec2("u_step", xScale, yScale);
        blurProgram.setUniformFloatArray("u_weights", weights,0,  weights.length);
        blurProgram.setUniformFloatArray("u_offsets", offsets,0,  offsets.length);
        blurProgram.setUniformInt("u_horizontal", reversed ? 1 : 0);

        quad.draw(blurProgram, GL_TRIANGLES);
        blurProgram.unuse();

        output.end();
    }

    /**
     * The whole input is drawn onto a quad that fills the smaller target, and linear filtering
     * averages neighbouring texels as it shrinks.
     */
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
     * Samples the normal density at 0..radius and then normalises the result. Every tap except the
     * centre is counted twice, since it appears on both sides, so the full symmetric kernel sums
     * to 1.
     */
    private float[] createGaussianWeights(int radius, double sigma) {
        float[] weights = new float[radius + 1];
        float sum = 0;

        for (int i = 0; i <= radius; i++) {
            double weight = (1 / Math.sqrt(2 * Math.PI * Math.pow(sigma, 2))) * Math.exp(-Math.pow(i, 2) / (2 * Math.pow(sigma, 2)));
            weights[i] = (float) weight;
            sum += i == 0 ? weight : 2 * weight;
        }

        for (int i = 0; i <= radius; i++) {
            weights[i] *= 1 / sum;
        }

        return weights;
    }

    /**
     * Radii below 2 give a single tap with weight 1, so both passes just copy the texture.
     */
    private void setRadius(float radius) {
        if (radius < 2) {
            weights = new float[] {1};
            offsets = new float[] {0};
            downscaleFactor = 1;
            return;
        }

        // Radii above 12 are reached by downscaling the input instead of widening the kernel.
        if (radius > 12) {
            // For example, a radius of 30 gives downscaleFactor 2.5 and a kernel radius of 12.
            downscaleFactor = radius / 12;
            radius = 12;
        } else {
            downscaleFactor = 1f;
        }

        double sigma = radius;
        double alpha_min = 1f / 256;

        // This finds the distance at which the density drops to 1/256. For sigma 4: sqrt(2π·16) is
        // about 10.03, times 1/256 is about 0.0392, ln is about -3.24, times -32 is about 103.7,
        // and sqrt gives 10.18, which floors to 10.
        int max_radius = (int) Math.floor(Math.sqrt(-2 * Math.pow(sigma, 2) * Math.log(alpha_min * (Math.sqrt(2 * Math.PI * Math.pow(sigma, 2))))));
        // Rounding up to an even size lets the taps after the centre pair up exactly.
        int kernel_size = max_radius + (max_radius % 2);

        float[] integer_weights = createGaussianWeights(kernel_size, sigma);

        // The centre plus one merged sample per pair; a kernel size of 10 gives 6 entries.
        int width = kernel_size / 2 + 1;
        weights = new float[width];
        offsets = new float[width];

        weights[0] = integer_weights[0];
        offsets[0] = 0;

        // Merge each pair of neighbouring taps into one linearly interpolated sample.
        for (int i = 1, j = 1; j + 1 < integer_weights.length; i++, j += 2) {
            weights[i] = integer_weights[j] + integer_weights[j + 1];
            // The offset is the weighted position between taps j and j+1; two equal weights give j
            // + 0.5. One bilinear fetch at that point returns both taps' weighted sum.
            offsets[i] = (j * integer_weights[j] + (j + 1) * integer_weights[j + 1]) / weights[i];
        }
    }

    @Override
    protected String getTraceName() {
        return "GaussianBlurFilter";
    }

    @Override
    protected void onCreate() {
        // These are loaded on the first process call; the targets and quad wait for the input
        // size.
        downscaleProgram = GlRenderUtils.loadShaderPair(context,
                                                        "renderfilter/downscaling/downscaling_vertex.glsl",
                                                        "renderfilter/downscaling/downscaling_frag.glsl");
        blurProgram = GlRenderUtils.loadShaderPair(context, "renderfilter/blur/gaussian/gaussian_vertex.glsl",
                                                   "renderfilter/blur/gaussian/gaussian_frag.glsl");
    }

    @Override
    public void onRelease() {
        GlRenderUtils.disposeQuietly(quad);
        GlRenderUtils.disposeQuietly(downscaleProgram);
        GlRenderUtils.disposeQuietly(blurProgram);
        GlRenderUtils.disposeQuietly(downscaled);
        GlRenderUtils.disposeQuietly(blurred);

        quad = null;
        downscaleProgram = null;
        blurProgram = null;
        downscaled = null;
        blurred = null;
    }

    @Override
    protected void onInputSizeChanged(int newWidth, int newHeight) {
        super.onInputSizeChanged(newWidth, newHeight);

        // The working size is the input size divided by the factor, and at least 1. For example,
        // 1080x1920 with a factor of 2.5 gives 432x768.
        int scaledW = Math.max(1, (int) (newWidth * (1f / downscaleFactor)));
        int scaledH = Math.max(1, (int) (newHeight * (1f / downscaleFactor)));

        GlRenderUtils.disposeQuietly(downscaled);
        downscaled = new RenderTarget(PixelFormat.RGB888, scaledW, scaledH, false, false);

        GlRenderUtils.disposeQuietly(blurred);
        blurred = new RenderTarget(PixelFormat.RGB888, scaledW, scaledH, false, false);

        // The camera is centred on the origin, so the quad from -w/2 to w/2 fills the whole
        // target.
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

        // These are the per-texel steps that blurPass sends as u_step.
        scaleX = 1f / (float) scaledW;
        scaleY = 1f / (float) scaledH;
    }

    @Override
    protected Texture filter(Texture inputTexture) {
        // Within one call, blurred serves only as scratch; the vertical pass writes the result
        // back into downscaled.
        downscale(inputTexture, downscaled);
        blurPass(downscaled, blurred, scaleX, scaleY, true);
        blurPass(blurred, downscaled, scaleX, scaleY, false);

        return downscaled;
    }
}
