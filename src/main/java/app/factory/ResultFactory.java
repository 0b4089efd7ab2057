/*
 * Declares how to build a RequestListener from load options and a first-resource flag.
 */
package app.factory;

import app.encode.LoadOptions;

public interface ResultFactory<R> {
  RequestListener<R> create(LoadOptions options, boolean isFirstResource);
}
