package app.encode;

/**
 * Strategy for encoding a resource.
 */
public enum EncodeStrategy {

    /**
     * Reordering constants changes their ordinal() values.
     */
    SOURCE,

    TRANSFORMED,

    NONE
}
