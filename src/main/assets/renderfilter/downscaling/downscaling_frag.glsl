#include <renderfilter/common/quad_frag.glsl>

// The target is smaller than the photo: linear filtering averages the texels under each pixel.
uniform sampler2D u_photo;

void main() {
    gl_FragColor = texture2D(u_photo, v_texCoord);
}
