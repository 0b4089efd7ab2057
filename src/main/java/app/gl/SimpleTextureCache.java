package app.gl;

/**
 * Declares no members of its own; everything comes from GLResource.
 */
public class SimpleTextureCache extends GLResource {
}
