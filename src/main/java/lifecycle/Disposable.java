package lifecycle;

/**
 * A holder of resources that are released by an explicit call rather than by the garbage
 * collector, such as GL objects that live only in their context.
 */
public interface Disposable {
    void dispose();
}
