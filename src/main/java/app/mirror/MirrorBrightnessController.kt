/*
 * Links a brightness SeekBar and two step buttons to the host activity's window brightness, and
 * lets a control view show or hide the panel. The bar's value as a fraction of its max becomes the
 * window brightness at construction and on every progress change.
 */
package app.mirror

import android.view.View
import android.widget.SeekBar
import com.meizu.flyme.toolbox.R

class MirrorBrightnessController(private val parentView: View, private val controlView : View) :
    View.OnClickListener {

    private val brightnessSeekBar: SeekBar = parentView.findViewById(R.id.mirror_brightness_sb)

    /**
     * Applies the bar's initial value immediately; for example progress 50 of max 100 gives 0.5.
     */
    init {
        val progress = brightnessSeekBar.progress
        val max = brightnessSeekBar.max
        parentView.findActivity()?.let {
            it.setWindowBrightness(progress / max.toFloat())
        }

        brightnessSeekBar.setOnSeekBarChangeListener(BrightnessSeekListener())
        controlView.setOnClickListener(this)
        parentView.findViewById<View>(R.id.iv_brightness_dark).setOnClickListener(this)
        parentView.findViewById<View>(R.id.iv_brightness_light).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val progressIncrement = brightnessSeekBar.keyProgressIncrement
        when (v?.id) {
            R.id.iv_brightness_dark -> {
                // SeekBar clamps the new progress to its range, so repeated steps stop at either
                // end.
                brightnessSeekBar.progress -= progressIncrement
            }
            R.id.iv_brightness_light -> {
                brightnessSeekBar.progress += progressIncrement
            }
            // A view with this id shows or hides the whole panel.
            R.id.iv_brightness -> {
                if (parentView.visibility == View.VISIBLE){
                    parentView.visibility = View.GONE
                }else{
                    parentView.visibility = View.VISIBLE
                }
            }
            else -> {
            }
        }
    }

    private inner class BrightnessSeekListener : SeekBar.OnSeekBarChangeListener {
        /**
         * fromUser is ignored, so button steps also update the window through this callback.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            parentView.findActivity()?.let {
                it.setWindowBrightness(progress / seekBar.max.toFloat())
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        /**
         * Usage is reported only when a drag ends, not for button steps.
         */
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            parentView.reportUsage("click_mirror_brightness_level")
        }
    }
}
