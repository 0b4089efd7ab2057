/*
 * Shows the torch page, which hosts FlashLightFragment from the layout. onChildCreate sets the
 * title, finds the fragment and schedules the base class's auto-hide task for the toolbar and
 * system bars after autoHideDelay milliseconds. Back presses and window focus changes are passed
 * on to the fragment when it was found, and a touch on the content toggles the toolbar through
 * processToolbar before the base handling runs.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import app.device.SystemBarUtils
import com.meizu.flyme.toolbox.R
import com.meizu.flyme.toolbox.activity.FuncBaseActivity

/**
 * 手电筒页面
 */
class FlashLightActivity : FuncBaseActivity() {
    override fun getClassName(): String {
        return FlashLightActivity::class.java.name
    }

    override fun setFullScreen(): Boolean {
        return SystemBarUtils.hasNavigationBar(this)
    }

    private var fragment: FlashLightFragment? = null
    override fun onChildCreate(savedInstanceState: Bundle?) {
        setTitle(R.string.torch)
        supportActionBar?.setTitle(R.string.torch)
        setContentView(R.layout.activity_flash_light)
        fragment =
            supportFragmentManager.findFragmentById(R.id.fragment_flashlight) as FlashLightFragment?
        autoHideToolbarAndSystemUi()
    }

    override fun onBackPressed() {
        if (fragment != null) {
            // The fragment is told first because super.onBackPressed may finish the activity.
            fragment!!.onActivityBackPressed()
        }
        super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (fragment != null) {
            fragment!!.onWindowFocusChanged(hasFocus)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return super.dispatchTouchEvent(ev);
    }

    override fun handleContentTouch(): Boolean {
        Log.d("FlashLightActivity", "handleContentTouch: ")
        processToolbar()
        return super.handleContentTouch()
    }

    private fun autoHideToolbarAndSystemUi() {

        // Control system bars' visibility
        val handler = Handler(Looper.getMainLooper())
        // The task is posted on the main looper, 500 ms later with the default delay.
        handler.postDelayed(mAutoHideControlPanels, autoHideDelay.toLong())
    }

    companion object {
        /**
         * Kept in the companion, so one value is shared by every instance; it is exposed only
         * through getAutoHideDelay.
         */
        private var autoHideDelay = 500
        fun getAutoHideDelay(): Int {
            return autoHideDelay
        }
    }
}
