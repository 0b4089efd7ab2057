#include <renderfilter/common/quad_vertex.glsl>

void main() {
    v_texCoord = a_texCoord0;
    gl_Position = u_projectionViewMatrix * vec4(a_position, 1.0);
}
