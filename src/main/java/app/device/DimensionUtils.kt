package app.device

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/**
 * dp and sp to pixels. With a context the context's display metrics are used, without one the
 * system's.
 */
object DimensionUtils {
    class Converter {
        fun dpToPx(context: Context, dp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

        fun toPx(context: Context, dp: Float): Float = dpToPx(context, dp)

        fun toSp(context: Context, sp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)
    }

    @JvmField
    val converter = Converter()

    @JvmField
    val helper = converter

    fun dpToPx(context: Context, dp: Float): Float = converter.dpToPx(context, dp)

    /** Rounded to the nearest pixel. */
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    fun dimensionOf(dp: Int): Int = dpToPx(dp)
}
