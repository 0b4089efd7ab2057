#include <renderfilter/common/quad_vertex.glsl>

// The texture matrix comes row by row from android.graphics.Matrix without transposing, so the
// coordinate multiplies it from the left. The corner mask spans the quad with its first row at
// the top, as the bitmap it was drawn in.
uniform mat3 u_texture_transform;
varying vec2 v_maskCoord;

void main() {
    vec3 coord = vec3(a_texCoord0, 1.0) * u_texture_transform;
    v_texCoord = coord.xy / coord.z;
    v_maskCoord = vec2(a_texCoord0.x, 1.0 - a_texCoord0.y);
    gl_Position = u_projectionViewMatrix * vec4(a_position, 1.0);
}
