/*
 * Unchecked exception carrying a rendering error message and an optional underlying cause.
 */
package app.error;

@SuppressWarnings("serial")
public class RenderException extends RuntimeException {

    public RenderException(String message) {
        super(message);
    }

    public RenderException(String message, Throwable cause) {
        super(message, cause);
    }
}
