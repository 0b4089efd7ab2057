package util;

/**
 * An action run on one value, such as a render callback dispatched to a functor.
 */
public interface FunctorAction<T> {
    void accept(T value);
}
