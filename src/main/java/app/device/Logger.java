/*
 * Accepts a tag and a message and returns without using either.
 */
package app.device;

public class Logger {

    public static void log(String tag, String msg) {
    }
}
