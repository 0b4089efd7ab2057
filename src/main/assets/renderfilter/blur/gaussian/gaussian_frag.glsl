#include <renderfilter/common/quad_frag.glsl>

// One separable Gaussian pass along x (u_horizontal 1) or y. Tap 0 is the centre; every further
// tap samples between two texels at u_offsets[i] on both sides, so linear filtering weighs the
// pair. GaussianBlurFilter sends at most 13 taps (kernel 24).
#define MAX_TAPS 13

uniform sampler2D u_blur_texture;
uniform int u_radius;
uniform vec2 u_step;
uniform float u_weights[MAX_TAPS];
uniform float u_offsets[MAX_TAPS];
uniform int u_horizontal;

void main() {
    vec2 direction = u_horizontal == 1 ? vec2(u_step.x, 0.0) : vec2(0.0, u_step.y);
    vec4 sum = texture2D(u_blur_texture, v_texCoord) * u_weights[0];
    for (int i = 1; i < MAX_TAPS; i++) {
        if (i >= u_radius) {
            break;
        }
        vec2 offset = direction * u_offsets[i];
        sum += (texture2D(u_blur_texture, v_texCoord + offset)
                + texture2D(u_blur_texture, v_texCoord - offset)) * u_weights[i];
    }
    gl_FragColor = sum;
}
