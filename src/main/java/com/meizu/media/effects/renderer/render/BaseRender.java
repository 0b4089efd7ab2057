/*
 * Keeps a renderer's input and output sizes and forwards lifecycle calls to hooks that subclasses
 * implement. create stores all four sizes and then calls onCreated, render calls onRender, and
 * release calls onDestroyed. The size setters only record a change and raise a flag. That change
 * reaches onSizeChanged on the next update call, so callers set sizes and then call update before
 * render.
 */
package com.meizu.media.effects.renderer.render;

public abstract class BaseRender {
    /**
     * Set by either size setter when a value differs and cleared by update, so several changes
     * before one update produce a single onSizeChanged call carrying the latest sizes.
     */
    private boolean mIsChangedSize = false;
    protected int mInputWidth;
    protected int mInputHeight;
    protected int mOutputWidth;
    protected int mOutputHeight;

    /**
     * The fields are assigned before onCreated runs, so the hook can read them as well as its
     * arguments; the resize flag is left untouched.
     */
    public void create(final int inputWidth, final int inputHeight,
                       final int outputWidth, final int outputHeight) {
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
        onCreated(mInputWidth, mInputHeight, mOutputWidth, mOutputHeight);
    }


    public int getInputHeight() {
        return mInputHeight;
    }

    public int getInputWidth() {
        return mInputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    protected abstract void onCreated(final int inputWidth, final int inputHeight,
                                      final int outputWidth, final int outputHeight);

    protected abstract void onSizeChanged(final int inputWidth, final int inputHeight,
                                          final int outputWidth, final int outputHeight);

    protected abstract void onDestroyed();

    protected abstract void onRender();

    public void release() {
        onDestroyed();
    }

    public void render() {
        onRender();
    }

    public void setInputSize(final int inputWidth, final int inputHeight) {
        // Passing the same size again does not raise the flag; for example, 640x480 followed by
        // 640x480 triggers no resize.
        if ((mInputWidth != inputWidth) || (mInputHeight != inputHeight)) {
            mInputWidth = inputWidth;
            mInputHeight = inputHeight;
            mIsChangedSize = true;
        }
    }

    public void setOutputSize(final int outputWidth, final int outputHeight) {
        if ((mOutputWidth != outputWidth) || (mOutputHeight != outputHeight)) {
            mOutputWidth = outputWidth;
            mOutputHeight = outputHeight;
            mIsChangedSize = true;
        }
    }

    public void update() {
        if (mIsChangedSize) {
            mIsChangedSize = false;
            onSizeChanged(mInputWidth, mInputHeight, mOutputWidth, mOutputHeight);
        }
    }

    /**
     * Does nothing here; subclasses override it to receive an external texture.
     */
    public void setPreviewTexture(int textureID, float[] textureMatrix)
    {

    }
}
