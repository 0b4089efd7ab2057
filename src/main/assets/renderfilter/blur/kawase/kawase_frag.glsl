#include <renderfilter/common/quad_frag.glsl>

// One Kawase pass: the centre and four diagonal taps at in_blurOffset (texture units), equally
// weighted. Each pass widens the offset, so the passes together approach a Gaussian.
uniform sampler2D u_blur_texture;
uniform vec2 in_blurOffset;

void main() {
    vec3 sum = texture2D(u_blur_texture, v_texCoord).rgb;
    sum += texture2D(u_blur_texture, v_texCoord + vec2( in_blurOffset.x,  in_blurOffset.y)).rgb;
    sum += texture2D(u_blur_texture, v_texCoord + vec2(-in_blurOffset.x,  in_blurOffset.y)).rgb;
    sum += texture2D(u_blur_texture, v_texCoord + vec2( in_blurOffset.x, -in_blurOffset.y)).rgb;
    sum += texture2D(u_blur_texture, v_texCoord + vec2(-in_blurOffset.x, -in_blurOffset.y)).rgb;
    gl_FragColor = vec4(sum * 0.2, 1.0);
}
