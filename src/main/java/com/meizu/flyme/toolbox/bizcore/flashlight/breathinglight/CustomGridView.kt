/*
 * Extends GridView and intercepts ACTION_MOVE in dispatchTouchEvent, returning true before any
 * child sees it. Other actions, such as down and up for item clicks, go through normal dispatch.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight.breathinglight

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.GridView

class CustomGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Swallow move events so the grid never scrolls
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> return true
        }
        return super.dispatchTouchEvent(ev)
    }
}
