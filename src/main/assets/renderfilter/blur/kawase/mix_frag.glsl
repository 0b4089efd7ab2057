#include "renderfilter/common/quad_frag.glsl"

// Fades from the sharp input (factor 0) to the blur (factor 1).
uniform sampler2D u_origin_texture;
uniform sampler2D u_blur_texture;
uniform float u_mixFactor;

void main() {
    vec4 origin = texture2D(u_origin_texture, v_texCoord);
    vec4 blur = texture2D(u_blur_texture, v_texCoord);
    gl_FragColor = mix(origin, blur, u_mixFactor);
}
