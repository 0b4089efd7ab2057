/*
 * Declares an empty final class with no fields or methods.
 */
package flyme.support.v7.widget.animations;

public final class AnimationUtils {
}
