// Shared by the fragment shaders: precision and the texture coordinate from the vertex shader.
precision mediump float;
varying vec2 v_texCoord;
