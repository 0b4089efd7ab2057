package app.device

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import java.security.MessageDigest

/**
 * dp and sp to pixels. With a context the context's display metrics are used, without one the
 * system's. Also the signature of the weather requests.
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

    /** Request signatures: the lower-case hex MD5 of the signed text (UTF-8). */
    class Signer {
        fun sign(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @JvmField
    val helper = converter

    @JvmField
    val signer = Signer()

    fun dpToPx(context: Context, dp: Float): Float = converter.dpToPx(context, dp)

    /** Rounded to the nearest pixel. */
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    fun dimensionOf(dp: Int): Int = dpToPx(dp)
}
