/*
 * Static helpers that read colors from the current theme and mix colors arithmetically. Theme
 * lookups go through MaterialAttributes to get a TypedValue. The private resolveColorValue then
 * turns that value into a packed ARGB int, and a referenced color resource takes precedence over
 * inline data. The blending methods build on each other: blendThemeAttrColors resolves two
 * attributes, blendWithAlpha scales the foreground alpha, and blendColors composites the result
 * over the background. No fields are kept, so the calls do not depend on order.
 */
package app.colorutil;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeColors {

    // ==================== 基础颜色操作 ====================

    /**
     * @param alpha 0-255
     */
    @ColorInt
    public static int withAlpha(@ColorInt int baseColor, @IntRange(from = 0, to = 255) int alpha) {
        int originalAlpha = Color.alpha(baseColor);
        // Scales the existing alpha instead of replacing it, so alpha acts as a fraction out of
        // 255. A base alpha of 128 with alpha 128 gives 128*128/255 = 64 after integer division,
        // while an opaque base with alpha 128 gives exactly 128.
        int newAlpha = originalAlpha * alpha / 255;
        return ColorUtils.setAlphaComponent(baseColor, newAlpha);
    }

    // ==================== 主题颜色获取 ====================

    /**
     * 解析主题颜色（Context 版本）
     */
    @ColorInt
    public static int resolveThemeColor(@NonNull Context context, @AttrRes int resId,
                                        @ColorInt int defaultValue) {
        // MaterialAttributes.resolve yields null when the theme does not define the attribute, and
        // that is the only case that falls back to defaultValue.
        TypedValue typedValue = MaterialAttributes.resolve(context, resId);
        return typedValue != null ? resolveColorValue(context, typedValue) : defaultValue;
    }

    /**
     * 解析主题颜色（附带字符串参数）
     */
    @ColorInt
    public static int resolveThemeColorByName(Context context, @AttrRes int resId,
                                              String attrName) {
        // Unlike resolveThemeColor there is no fallback: an unresolved attribute makes
        // resolveTypedValueOrThrow throw, with attrName included in its error message.
        TypedValue typedValue = MaterialAttributes.resolveTypedValueOrThrow(context, resId, attrName);
        return resolveColorValue(context, typedValue);
    }

    /**
     * 从 View 获取主题颜色
     */
    @ColorInt
    public static int getThemeColor(@NonNull View view, @AttrRes int resId) {
        // Throws through resolveTypedValueOrThrow when the view's theme lacks the attribute, and
        // blendThemeAttrColors inherits this behavior.
        return resolveColorValue(view.getContext(), MaterialAttributes.resolveTypedValueOrThrow(view, resId));
    }

    /**
     * 从 View 解析主题颜色
     */
    @ColorInt
    public static int resolveViewThemeColor(@NonNull View view, @AttrRes int resId,
                                            @ColorInt int defaultValue) {
        // Same lookup and default as the Context version, using the theme of the view's context.
        return resolveThemeColor(view.getContext(), resId, defaultValue);
    }

    /**
     * 解析主题中的 ColorStateList
     */
    @Nullable
    public static ColorStateList resolveColorStateList(@NonNull Context context, @AttrRes int resId) {
        TypedValue typedValue = MaterialAttributes.resolve(context, resId);
        if (typedValue == null) {
            return null;
        }
        // A resource reference wins over inline data, so an attribute that points at a selector
        // returns the full state list rather than a single color.
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, typedValue.resourceId);
        }
        // An inline color becomes a single-state list. A data value of 0 falls through to null, so
        // a literal fully transparent black is reported the same as no color.
        if (typedValue.data != 0) {
            return ColorStateList.valueOf(typedValue.data);
        }
        return null;
    }

    // ==================== 颜色判断 ====================

    /**
     * 判断颜色是否为浅色
     *
     * @return true 表示浅色（亮度 > 50%）
     */
    public static boolean isLightColor(@ColorInt int color) {
        // Returns false for Color.TRANSPARENT. Otherwise relative luminance above 0.5 counts as
        // light: white (1.0) is light, while mid gray 0xFF808080 (about 0.22) is not. Luminance
        // ignores alpha, so a translucent white still counts as light.
        return color != Color.TRANSPARENT && ColorUtils.calculateLuminance(color) > 0.5;
    }

    // ==================== 颜色混合 ====================

    /**
     * 混合两个颜色确保alpha正确处理
     *
     * @param background 背景颜色
     * @param foreground 前景颜色
     * @return 混合后的颜色
     */
    @ColorInt
    public static int blendColors(@ColorInt int background, @ColorInt int foreground) {
        // compositeColors takes the foreground first, so the arguments are swapped here.
        // Half-alpha white over opaque black yields an opaque gray near 128 per channel.
        return ColorUtils.compositeColors(foreground, background);
    }

    /**
     * 混合两个颜色
     * @param background 背景颜色
     * @param foreground 前景颜色
     * @param foregroundAlphaRatio 前景颜色的透明度比例 (0.0-1.0)
     * @return 混合后的颜色
     */
    @ColorInt
    public static int blendWithAlpha(@ColorInt int background, @ColorInt int foreground,
                                     @FloatRange(from = 0.0, to = 1.0) float foregroundAlphaRatio) {
        // 计算前景颜色的新透明度
        int originalAlpha = Color.alpha(foreground);
        // Rounds rather than truncates: a foreground alpha of 200 with ratio 0.5 becomes 100, and
        // ratio 0.333 turns 255 into round(84.9) = 85.
        int newAlpha = Math.round(originalAlpha * foregroundAlphaRatio);
        int adjustedForeground = ColorUtils.setAlphaComponent(foreground, newAlpha);

        // 使用 compositeColors 混合
        return blendColors(background, adjustedForeground);
    }

    /**
     * 从主题属性获取颜色并混合
     * @param view View
     * @param backgroundAttrResId 背景颜色主题属性ID
     * @param foregroundAttrResId 前景颜色主题属性ID
     * @param foregroundAlphaRatio 前景颜色的透明度比例
     * @return 混合后的颜色
     */
    @ColorInt
    public static int blendThemeAttrColors(@NonNull View view,
                                           @AttrRes int backgroundAttrResId,
                                           @AttrRes int foregroundAttrResId,
                                           @FloatRange(from = 0.0, to = 1.0) float foregroundAlphaRatio) {
        // Both lookups go through getThemeColor, so a missing attribute throws instead of using a
        // default.
        int color_background = getThemeColor(view, backgroundAttrResId);
        int color_foreground = getThemeColor(view, foregroundAttrResId);
        return blendWithAlpha(color_background, color_foreground, foregroundAlphaRatio);
    }

    // ==================== 私有工具方法 ====================

    /**
     * 将 TypedValue 转换为实际颜色值
     */
    @ColorInt
    private static int resolveColorValue(@NonNull Context context, @NonNull TypedValue typedValue) {
        // A resource reference is loaded through ContextCompat, which resolves it against the
        // context's theme and configuration. Otherwise data is returned as the inline color value.
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
        return typedValue.data;
    }
}
