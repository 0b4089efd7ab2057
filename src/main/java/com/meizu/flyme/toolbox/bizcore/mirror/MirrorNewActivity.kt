/*
 * Hosts the mirror screens in a fragment container and keeps the toolbar and MirrorXFragment's
 * control panel showing or hiding together. A content touch goes to handleContentTouch, which
 * picks show or hide from the action bar state. Both paths stop early when the activity can't
 * process the bars, when toolbarLocked is set through setToolbarLocked, or when no MirrorXFragment
 * is found.
 */
package com.meizu.flyme.toolbox.bizcore.mirror

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.content.res.AppCompatResources

import com.meizu.flyme.toolbox.R
import com.meizu.flyme.toolbox.activity.FuncBaseActivity

import app.device.SystemBarUtils

import app.mirror.findFragment

class MirrorNewActivity : FuncBaseActivity() {
    companion object

    private lateinit var fragmentContainer: FrameLayout
    /**
     * Set by ImageViewerXFragment while its delete dialog is shown, so touches do not toggle the
     * bars behind it.
     */
    private var toolbarLocked = false

    private fun showToolbarIfAllowed() {
        if (!canProcessToolbarNavigationBar() || toolbarLocked) {
            return
        }

        val mirrorFragment = findFragment(
            MirrorXFragment::class.java
        ) ?: return

        if (mirrorFragment.isControlPanelShowing()) {
            return
        }
        showToolbar()
        mirrorFragment.setControlPanelVisibility(View.VISIBLE)
        if (!isWindowMode()) {
            SystemBarUtils.setNavigationBarDarkIcons(window, true)
        }
    }

    override fun getClassName(): String {
        return MirrorNewActivity::class.java.name
    }

    /**
     * With force false, hiding is skipped while the control panel is showing; with force true it
     * hides anyway, and the navigation bar icons are set dark only in the forced case.
     */
    fun hideToolbarIfAllowed(force: Boolean) {
        if (!canProcessToolbarNavigationBar() || toolbarLocked) {
            return
        }
        val mirrorFragment = findFragment(
            MirrorXFragment::class.java
        ) ?: return
        if (mirrorFragment.isControlPanelShowing() && !force) {
            return
        }
        hideToolbar()
        mirrorFragment.setControlPanelVisibility(View.INVISIBLE)
        if (!isWindowMode()) {
            SystemBarUtils.setNavigationBarDarkIcons(window, force)
        }
    }

    override fun handleContentTouch() : Boolean {
        if (canProcessToolbarNavigationBar() && !toolbarLocked) {
            val supportActionBar = supportActionBar
            supportActionBar?.setTitleTextColor(Color.WHITE)

            // A hidden or missing action bar means show; otherwise it tries an unforced hide,
            // which does nothing while the panel is showing.
            if (supportActionBar == null || !supportActionBar.isShowing) {
                showToolbarIfAllowed()
            } else {
                hideToolbarIfAllowed(false)
            }
            // Returns true only when the touch was acted on here.
            return true
        }
        return false
    }

    fun setToolbarLocked(ignore: Boolean) {
        toolbarLocked = ignore
    }

    override fun onChildCreate(savedInstanceState: Bundle?) {
        // A transparent status bar and action bar background let the content draw under both; the
        // !! assumes the theme supplies an action bar.
        window.setStatusBarColor(Color.TRANSPARENT)
        supportActionBar!!.setBackgroundDrawable(
            AppCompatResources.getDrawable(
                this,
                R.drawable.mz_dialog_background_transparent
            )
        )
        mPageName = "page_mirror"
        setContentView(R.layout.activity_new_mirror)
        setTitle(R.string.mirror)
        supportActionBar?.setTitle(R.string.mirror)
        fragmentContainer = findViewById(R.id.fragment_container)
    }

    override fun onChildPause() {
    }

    override fun onChildResume() {
    }

    override fun onChildStart() {
    }

    override fun onChildStop() {
    }

    override fun onChildDestroy() {

    }

    override fun onChildRestart() {
    }

}
