/*
 * Shares one ring of ten reduced-size textures that are handed out in turn. getCurrentTexture
 * returns the next slot and shifts a three-slot history, and getLastTexture returns the oldest
 * history entry, which is the texture from the third most recent getCurrentTexture call.
 */
package com.meizu.media.renderer.filter;

import com.meizu.media.renderer.gles.GLTexture;

import java.util.ArrayList;

/**
 * 提供TEXTURE_COUNT个纹理供渲染轮流使用，尺寸为输入分辨率的四分之一。
 */
public final class FilterContext {
    private static final int TEXTURE_COUNT = 10;
    private ArrayList<GLTexture> mTextures = new ArrayList<>();
    private int mCurrentTextureID = -1;
    private int mLastTextureID1 = -1, mLastTextureID2 = -2, mLastTextureID3 = -3;

    private static FilterContext sInstance;

    private FilterContext() {
    }

    public static FilterContext getInstance() {
        if (sInstance == null) {
            sInstance = new FilterContext();
        }
        return sInstance;
    }

    /**
     * Only an empty ring is filled, so a later call with another size keeps the old textures and
     * only rewinds the cursor. Each side is integer-divided by 4, so 1920x1080 gives 480x270.
     */
    public void initTextures(int width, int height) {
        int downScale = 4;
        if (mTextures.size() == 0) {
            for (int i = 0; i < TEXTURE_COUNT; i++) {
                mTextures.add(GLTexture.createTexture(width / downScale, height / downScale));
            }
        }
        mCurrentTextureID = 0;
        // The negative history values keep getLastTexture returning null until three
        // getCurrentTexture calls have shifted a real slot into mLastTextureID3.
        mLastTextureID1 = -1;
        mLastTextureID2 = -2;
        mLastTextureID3 = -3;
    }

    /**
     * Slots come out as 0, 1, 2 and so on, wrapping from 9 back to 0; the result is null before
     * initTextures or after releaseTextures, when the ring is empty.
     */
    public GLTexture getCurrentTexture() {
        if (mCurrentTextureID >= 0 && mCurrentTextureID < mTextures.size()) {
            GLTexture texture = mTextures.get(mCurrentTextureID);
            mLastTextureID3 = mLastTextureID2;
            mLastTextureID2 = mLastTextureID1;
            mLastTextureID1 = mCurrentTextureID;
            mCurrentTextureID = (mCurrentTextureID + 1) % mTextures.size();
            return texture;
        } else {
            return null;
        }
    }

    public GLTexture getLastTexture() {
        if (mLastTextureID3 >= 0 && mLastTextureID3 < mTextures.size()) {
            return mTextures.get(mLastTextureID3);
        }
        return null;
    }

    public void releaseTextures() {
        for (int i = 0; i < mTextures.size(); i++) {
            mTextures.get(i).recyle();
        }
        mTextures.clear();
        mCurrentTextureID = 0;
        mLastTextureID1 = -1;
        mLastTextureID2 = -2;
        mLastTextureID3 = -3;
    }
}
