/*
 * Blurs a texture by rendering back and forth between two scaled-down framebuffers with a shared
 * blur shader. Radius, pass count and scale come from the effect options. The first framebuffer is
 * released before returning, and the second is kept in the Result. The drawer and shader
 * parameters are reused across calls and reset at the end.
 */
package app.render;

import app.gl.FrameBuffer;
import app.gl.GLCanvas;
import app.gl.GLResourceManager;
import app.gl.ShaderParameters;
import texture.BasicTexture;

public class BlurEffect extends Effect {
    protected TextureDrawer drawer = new TextureDrawer();
    protected ShaderParameters params = new ShaderParameters();
    private BlurShader blurShader;

    public BlurEffect(GLCanvas gLCanvas) {
        super(gLCanvas);
        this.blurShader = BlurShader.getInstance(gLCanvas);
        this.name = "__static_blur";
    }

    @Override
    public Result applyBlur(BasicTexture basicTexture, int i, int i2) {
        if (isSkipped()) {
            // A skipped effect returns null instead of a Result, so callers must check for it.
            return null;
        }
        // Effective radius is radius × spread with a floor of 1: radius 10 and spread 1.5 give 15.
        int max = (int) Math.max(this.options.getRadius() * this.options.getSpread(), 1.0f);
        int passes = this.options.getPasses();
        float scale = this.options.getScale();
        // Buffers are sized by scale with a 1-pixel floor; a 1080×1920 input at scale 0.25 gives
        // 270×480.
        int max2 = (int) Math.max(((float) i) * scale, 1.0f);
        int max3 = (int) Math.max(scale * ((float) i2), 1.0f);
        FrameBuffer createFrameBuffer = GLResourceManager.getInstance().createFrameBuffer(max2, max3, true);
        FrameBuffer createFrameBuffer2 = GLResourceManager.getInstance().createFrameBuffer(max2, max3, true);
        createFrameBuffer.attachToCanvas(this.canvas);
        createFrameBuffer2.attachToCanvas(this.canvas);
        this.params.width = max2;
        this.params.height = max3;
        this.params.texture = this.drawer;
        this.canvas.getState().resetState();
        this.canvas.getState().enableBlend();
        this.canvas.getState().setBlendFunc();
        this.blurShader.setRadius(max);
        // Each pass blurs horizontally into the first buffer, then vertically into the second
        for (int i3 = 0; i3 < passes; i3++) {
            // Pass 0 reads the source texture, and later passes read the second buffer, so each
            // pass blurs the previous result. With zero passes nothing is drawn into either
            // buffer.
            this.drawer.draw(i3 == 0 ? basicTexture : createFrameBuffer2.getTexture(), 0, 0, max2, max3);
            this.canvas.getState().bindFramebuffer(createFrameBuffer.getFramebufferId());
            this.blurShader.setDirection(false);
            this.blurShader.draw(this.params);
            this.drawer.draw(createFrameBuffer.getTexture(), 0, 0, max2, max3);
            this.canvas.getState().bindFramebuffer(createFrameBuffer2.getFramebufferId());
            this.blurShader.setDirection(true);
            this.blurShader.draw(this.params);
        }
        this.canvas.getState().restoreState();
        GLResourceManager.getInstance().releaseFrameBuffer(createFrameBuffer, true);
        this.params.reset();
        this.drawer.target = null;
        return Result.create(createFrameBuffer2);
    }
}
