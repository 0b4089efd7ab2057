/*
 * Contract for a texture effect: set up, take named parameters, draw into a viewport rectangle,
 * release.
 */
package com.meizu.media.renderer.filter;

import com.meizu.media.renderer.gles.GLTexture;

public interface Filter {
    void init();

    void prepare();

    void render(GLTexture textureIn, int left, int top, int width, int height);

    void release();

    void setParameters(String key, Object value);
}
