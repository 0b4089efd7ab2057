/*
 * Provides one stateless listener instance whose onLoadFailed always returns false. getFactory
 * returns a single shared factory whose create hands out that same instance for any options, cast
 * to the requested type.
 */
package app.factory;

import app.encode.LoadOptions;

/**
 * A callback listener that does nothing.
 *
 */
public class NullCallback<R> implements RequestListener<R> {
  @SuppressWarnings("rawtypes")
  static final NullCallback<?> INSTANCE = new NullCallback();
  private static final ResultFactory<?> FACTORY = new NullCallbackFactory<>();

  @SuppressWarnings("unchecked")
  public static <R> ResultFactory<R> getFactory() {
    return (ResultFactory<R>) FACTORY;
  }

  @Override
  public boolean onLoadFailed(Object model, RequestListener.Target target) {
    return false;
  }

  public static class NullCallbackFactory<R> implements ResultFactory<R> {
    @SuppressWarnings("unchecked")
    @Override
    public RequestListener<R> create(LoadOptions options, boolean isFirstResource) {
      return (RequestListener<R>) NullCallback.INSTANCE;
    }
  }
}
