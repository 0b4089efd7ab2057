// Shared by the vertex shaders: the attributes of camera.Mesh and the camera matrix.
attribute vec3 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_projectionViewMatrix;
varying vec2 v_texCoord;
