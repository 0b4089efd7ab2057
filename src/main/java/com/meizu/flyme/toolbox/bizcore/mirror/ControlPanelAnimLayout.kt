/*
 * A bottom control panel that slides in and out vertically. It gets a blurred or shadowed
 * background when attached, and it consumes every touch. animateVisibility drives one
 * ObjectAnimator held in mAnimator. A shared listener applies the requested visibility when the
 * animation finishes and clears the running flag. On API 31 and above, hiding also ramps the blur
 * radius down to zero.
 */
package com.meizu.flyme.toolbox.bizcore.mirror

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat

import com.meizu.flyme.toolbox.R

import app.device.DeviceUtils
import app.device.DimensionUtils
import app.device.Interpolators
import app.display.DisplayUtils
import app.shadow.ShadowDrawable
import app.styleable.StyleableIds

/**
 * 控制面板动画层布局
 */
class ControlPanelAnimLayout @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Set true when a show or hide animation starts and false when one finishes without
     * cancellation. setRunning can also overwrite it.
     */
    private var isRunning = false
    private var mAnimator: ObjectAnimator? = null

    /**
     * 是否在使用Api31BlurDrawable
     */
    val useApi31BlurDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * 是否开启模糊
     */
    private var mEnableBlur = false
    /**
     * Reads controlPanelEnableBlur, defaulting to false. It then installs a touch listener
     * returning true, so touches on the panel never reach views beneath it.
     */
    private fun init(context: Context?, attrs: AttributeSet?) {
        val a = context?.obtainStyledAttributes(attrs, StyleableIds.controlPanelAnimLayout)
        try {
            if (a != null) {
                mEnableBlur = a.getBoolean(R.styleable.ControlPanelAnimLayout_controlPanelEnableBlur, false)
            }
        } finally {
            a?.recycle()
        }
        //吞掉所有事件，不让下层收到
        setOnTouchListener { _, _ -> true }
    }

    /**
     * 开启Blur功能
     */
    private fun attachBlur() {
        // Runs on every attach to a window. Each attach therefore replaces the background with a
        // new drawable: a blur drawable on API 31 and above, otherwise a ShadowDrawable of radius
        // SHADOW_RADIUS.
        if (!mEnableBlur) return
        //如果系统支持API 31 BlurDrawable
        if (useApi31BlurDrawable) {
            //创建模糊窗
            val blurWindow = DeviceUtils.createBackgroundBlurDrawable(this)
            if (blurWindow != null) {
                DeviceUtils.setViewColorReflect(blurWindow, 0x0f0a0a0a)
                DeviceUtils.setBlurRadiusReflect(blurWindow, SHADOW_RADIUS)
                // The factory's result is assigned as the background only if it is actually a
                // Drawable.
                if (blurWindow is Drawable) {
                    background = blurWindow
                }
            }
        } else {//非S版本
            val bg = ShadowDrawable(SHADOW_RADIUS.toFloat(), 1.0f)
            bg.setColor(0x000a0a0a)
            background = bg
        }
    }

    fun updateHeight() {
        // The cast is nullable, so an unset layoutParams skips the height change. The height comes
        // from an integer resource converted by DimensionUtils.dimensionOf.
        val lParams = layoutParams as FrameLayout.LayoutParams?
        if (DisplayUtils.isMzWindowMode(resources.configuration) && DeviceUtils.getNavBarInteractionMode(context) == DeviceUtils.systemDensity) {
            lParams?.let {
                it.height = DimensionUtils.dimensionOf(
                    resources.getInteger(R.integer.control_panel_anim_layout_height_window_mode)
                )
            }
            layoutParams = lParams
        } else {
            lParams?.let {
                it.height = DimensionUtils.dimensionOf(
                    resources.getInteger(R.integer.control_panel_anim_layout_height)
                )
            }
            layoutParams = lParams
        }
    }

    /**
     * Cancels any running slide first. A show slides up from below to translationY 0. A hide
     * slides down by measuredHeight, and the requested visibility is applied only when the slide
     * ends.
     */
    @SuppressLint("RestrictedApi")
    fun animateVisibility(visibility: Int) {
        mAnimator?.cancel()
        val mAnimatorListener: Animator.AnimatorListener = object : Animator.AnimatorListener {
            // Android calls onAnimationEnd after onAnimationCancel. This flag stops a cancelled
            // animation from clearing mAnimator or setting visibility over a newer one.
            private var canceled = false
            override fun onAnimationStart(animation: Animator) {
                // The view must be visible during either slide, including a hide.
                this@ControlPanelAnimLayout.visibility = VISIBLE
                canceled = false
                this@ControlPanelAnimLayout.isRunning = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (canceled) return
                mAnimator = null
                this@ControlPanelAnimLayout.visibility = visibility
                this@ControlPanelAnimLayout.isRunning = false
            }

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }

            override fun onAnimationRepeat(animation: Animator) {
                //nothing
            }
        }
        // A show runs only from INVISIBLE. A GONE view matches neither branch, so nothing
        // animates.
        if (visibility == VISIBLE && this.visibility == INVISIBLE) {
            // Restores the full blur radius that an earlier hide ramped down to 0.
            if (useApi31BlurDrawable && background !is ColorDrawable) {
                DeviceUtils.setBlurRadiusReflect(background, SHADOW_RADIUS)
            }
            var top = this.measuredHeight
            // An unmeasured view reports 0, so the start offset falls back to
            // mirror_control_panel_height.
            if (top == 0) {
                top = resources.getDimensionPixelSize(R.dimen.mirror_control_panel_height)
            }
            if (this.visibility != VISIBLE) {
                ViewCompat.setTranslationY(this, top.toFloat())
            }
            mAnimator = ObjectAnimator.ofFloat(this, "translationY", 0f)
            mAnimator?.interpolator = Interpolators.standardInterpolator
            mAnimator?.duration = ANIM_DURATION_SHOW.toLong()
            mAnimator?.addListener(mAnimatorListener)
            mAnimator?.start()
        } else if (this.visibility == VISIBLE) {
            // The slide ends exactly one panel height below its resting position.
            mAnimator = ObjectAnimator.ofFloat(this, "translationY", measuredHeight.toFloat())
            mAnimator?.interpolator = Interpolators.standardInterpolator
            mAnimator?.duration = ANIM_DURATION_HIDDEN.toLong()
            mAnimator?.addListener(mAnimatorListener)
            if (useApi31BlurDrawable && background !is ColorDrawable) {
                // Over 100 ms the blur radius steps from 110 to 0. The 250 ms slide continues on
                // its own after the blur is gone.
                val alphaAnimator = ValueAnimator.ofInt(SHADOW_RADIUS, 0)//110开始，0结束
                alphaAnimator.addUpdateListener { animation ->
                    val alpha = animation.animatedValue as Int
                    DeviceUtils.setBlurRadiusReflect(background, alpha)
                }
                alphaAnimator.duration = 100
                val animatorSet = AnimatorSet()
                animatorSet.playTogether(mAnimator, alphaAnimator)
                animatorSet.start()
            } else {
                mAnimator?.start()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachBlur()
    }

    fun setRunning(running: Boolean) {
        isRunning = running
    }

    fun isRunning(): Boolean = isRunning

    companion object {
        private const val ANIM_DURATION_SHOW: Int = 250
        private const val ANIM_DURATION_HIDDEN: Int = 250

        private const val SHADOW_RADIUS: Int = 110
    }

    /**
     * This block runs after the property initializers above. The attribute read therefore sets
     * mEnableBlur after its default of false, not before.
     */
    init {
        init(context, attrs)
    }
}
