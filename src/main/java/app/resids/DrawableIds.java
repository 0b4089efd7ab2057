/*
 * Holds one drawable resource id, set in a static block so callers read it at run time instead of
 * inlining it.
 */
package app.resids;

public final class DrawableIds {

    // drawable 资源 ID
    public static final int drawableRes;

    static {
        drawableRes = 2131231646;
    }
}
