#version 150

// Placeholder: the shader source is not part of this tree.
void main() {
}
