/*
 * Declares an abstract GLResource subclass that adds no members of its own.
 */
package app.gl;

public abstract class SimpleTextureCache extends GLResource {
}
