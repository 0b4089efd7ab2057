/*
 * Shows a grid of breathing-light color choices and drives LightsHelper from the user's pick.
 * setupView fills a CustomGridView with eight ColorBean entries through ColorAdapter. The
 * adapter's click handling passes the chosen holder back to a panel callback, which records it in
 * currentSelected, calls LightsHelper and forwards (type, color) to the function given to
 * setListener. show and hide change the grid's visibility and reopen or close the light from
 * currentSelected, so they only affect the grid once setupView has run.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.lights.LightsHelper
import com.meizu.flyme.toolbox.R
import com.meizu.flyme.toolbox.bizcore.flashlight.breathinglight.CustomGridView

/**
 * 呼吸灯颜色配置面板
 * */
class BreathingLightColorPanel(val context: Context) {

    private var gridView : CustomGridView? = null
    private var colorAdapter : ColorAdapter? = null
    private var listener: ((Int, Int) -> Unit)? = null
    /**
     * Starts as color -1, effect "EFFECT_ID_PURE" and brightness 255; brightness is a val, so
     * every LightsHelper call here passes 255.
     */
    private var currentSelected : CurrentSelectedItem = CurrentSelectedItem(-1, "EFFECT_ID_PURE", 255)

    /**
     * Type 0 marks a single color held in color; type 1 marks the multi-color entry, whose private
     * colors array is not read in this file.
     */
    class ColorBean(
        val type: Int = 0,
        val color : Int? = null,
        private val colors : IntArray? = null
    ) {
        companion object ColorBeanCompanion
    }

    fun setupView(mRootView: View) {
        gridView = mRootView.findViewById<CustomGridView>(R.id.gv_container_color_picker)
        // Seven type-0 entries and then one type-1 entry; the adapter auto-selects position 0, so
        // the first color is the starting choice.
        val colorBeans = mutableListOf<ColorBean>(
            ColorBean(0, Color.parseColor("#FFFF5757")),
            ColorBean(0, Color.parseColor("#FFFF833E")),
            ColorBean(0, Color.parseColor("#FFFFF066")),
            ColorBean(0, Color.parseColor("#FFF051E0")),
            ColorBean(0, Color.parseColor("#FF59E742")),
            ColorBean(0, Color.parseColor("#FF50F0F2")),
            ColorBean(0, Color.parseColor("#FF26CBFF")),
            ColorBean(1, null, intArrayOf(Color.parseColor("#FFFFBF00"),Color.parseColor("#FFFF0D35"),Color.parseColor("#FF2F89FF"),Color.parseColor("#FF10FF44"),Color.parseColor("#FFFFBF00"))))

        colorAdapter = ColorAdapter(context, colorBeans)
        gridView?.adapter = colorAdapter
        // The adapter picks position 0 in getView, which runs later during layout, so that first
        // pick still reaches this listener.
        colorAdapter?.setSelectedListener (object : ColorAdapter.OnColorSelectedListener {
            override fun onColorSelected(viewHolder: ColorAdapter.ViewHolder) {
                val colorBean = viewHolder.colorBean
                // Type 1 leaves currentSelected.color unchanged and passes -1 to the listener in
                // place of a color.
                if (colorBean.type == 1) {
                    applyBrightness()
                    currentSelected.effectId = "EFFECT_ID_RAINBOW"
                    listener?.invoke(colorBean.type, -1)
                } else if (colorBean.type == 0) {
                    // The !! depends on every type-0 entry built above having a non-null color.
                    currentSelected.color = colorBean.color!!
                    LightsHelper.openWithColor(context, currentSelected.color, currentSelected.brightness)
                    currentSelected.effectId = "EFFECT_ID_PURE"
                    listener?.invoke(colorBean.type, colorBean.color)
                }
            }
        })

    }

    fun setListener(listener: (Int, Int) -> Unit) {
        this.listener = listener
    }

    private fun applyBrightness() {
        LightsHelper.openRainbow(context, currentSelected.brightness)
    }

    fun hide() {
        gridView?.visibility = View.GONE
        LightsHelper.close()
    }

    fun show() {
        gridView?.visibility = View.VISIBLE

        // Replays the last picked effect; if effectId matches neither string, only the visibility
        // changes.
        if (currentSelected.effectId == "EFFECT_ID_PURE") {
            LightsHelper.openWithColor(context, currentSelected.color, currentSelected.brightness)
        } else if (currentSelected.effectId == "EFFECT_ID_RAINBOW") {
            applyBrightness()
        }
    }

    fun isRainbowSelected() : Boolean {
        return currentSelected.effectId == "EFFECT_ID_RAINBOW"
    }

    /**
     * Keeps one selected ViewHolder and decides selection by holder identity, not by position.
     */
    private class ColorAdapter : BaseAdapter {

        private val inflater: LayoutInflater
        private var selectedHolder: ViewHolder? = null
        private val colorBeans: List<ColorBean>
        private var selectedListener : OnColorSelectedListener? = null

        constructor(context: Context, colorBeanList: List<ColorBean>) {
            this.colorBeans = colorBeanList
            inflater = LayoutInflater.from(context)
        }

        override fun getCount(): Int {
            return colorBeans.size
        }

        override fun getItem(position: Int): Any {
            return colorBeans[position
            ]
        }

        /**
         * Every item reports id 0.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val currentView: View?
            val viewHolder: ViewHolder
            if (convertView == null) {
                // Stores the ViewHolder in the view's tag so that a recycled convertView reuses
                // it.
                currentView = inflater.inflate(R.layout.breathing_light_color_picker, null)
                viewHolder = ViewHolder()
                viewHolder.childView = currentView.findViewById<View>(R.id.iv_breathing_light_color_view) as BreathingLightItemView
                currentView.tag = viewHolder
            } else {
                currentView = convertView
                viewHolder = currentView.tag as ViewHolder
            }
            val colorBean = colorBeans[position]
            viewHolder.colorBean = colorBean
            var isSelected = (selectedHolder == viewHolder)
            // The first time position 0 is bound with nothing selected, it becomes selected and
            // the listener fires, so the first color is applied without a click.
            if (selectedHolder == null && position == 0) {
                isSelected = true
                selectedHolder = viewHolder
                selectedListener?.onColorSelected(viewHolder)
            }

            // A click redraws the previous holder as unselected before it marks this one, so only
            // one item stays highlighted.
            viewHolder.childView.setOnClickListener {
                if (selectedHolder != null) {
                    selectedHolder!!.childView!!.setColorItem(selectedHolder!!.colorBean, false)
                }
                selectedHolder = viewHolder
                selectedHolder!!.childView.setColorItem(selectedHolder!!.colorBean, true)
                selectedListener?.onColorSelected(viewHolder)
            }
            // Redraws the item from its bean and selection flag on every bind, recycled views
            // included.
            viewHolder.childView!!.setColorItem(viewHolder.colorBean, isSelected)
            return currentView
        }

        inner class ViewHolder {
            lateinit var childView: BreathingLightItemView
            lateinit var colorBean : ColorBean
        }

        interface OnColorSelectedListener {
            fun onColorSelected(viewHolder: ViewHolder)
        }

        fun setSelectedListener(listener: OnColorSelectedListener?) {
            selectedListener = listener
        }

    }
    /**
     * The panel changes color and effectId in place; brightness is fixed when the object is built.
     */
    data class CurrentSelectedItem(var color: Int, var effectId: String, val brightness: Int)

}
