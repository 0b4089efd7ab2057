#include <renderfilter/common/quad_frag.glsl>

// Saturation around the luma, then the colour filter laid over by its alpha, then the drawable
// alpha and the rounded-corner mask. The output is premultiplied.
uniform sampler2D u_texture;
uniform sampler2D u_corner_texture;
uniform int u_has_corner;
uniform float u_alpha;
uniform float u_saturation;
uniform vec4 u_colorFilter;
varying vec2 v_maskCoord;

void main() {
    vec3 color = texture2D(u_texture, v_texCoord).rgb;
    float luma = dot(color, vec3(0.299, 0.587, 0.114));
    color = mix(vec3(luma), color, u_saturation);
    color = mix(color, u_colorFilter.rgb, u_colorFilter.a);
    float alpha = u_alpha;
    if (u_has_corner == 1) {
        alpha *= texture2D(u_corner_texture, v_maskCoord).a;
    }
    gl_FragColor = vec4(color * alpha, alpha);
}
