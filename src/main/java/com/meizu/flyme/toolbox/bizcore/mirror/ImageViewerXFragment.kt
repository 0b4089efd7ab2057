/*
 * Shows one image from the navigation argument's imagePath in a zoomable PhotoView, with a bottom
 * control panel that holds share and delete actions. onViewCreated wires everything up: it records
 * the panel's layout bottom padding and installs a tap handler that toggles the panel and the host
 * toolbar together. It also pads the panel above the navigation bar and posts the building of the
 * split action menu. Menu taps come back through onMenuItemSelected, where delete runs on an IO
 * coroutine and leaves the screen on success. The host is cast to MirrorNewActivity throughout,
 * and its toolbar is locked while the delete dialog is up.
 */
package com.meizu.flyme.toolbox.bizcore.mirror

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.view.SupportMenuInflater
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs

import com.bumptech.glide.Glide
import com.meizu.flyme.toolbox.R
import com.meizu.flyme.toolbox.bizcore.mirror.photoview.PhotoView

import app.device.DialogUtils
import app.device.MediaUtils
import app.device.SystemBarUtils

import app.mirror.ImageViewerArgs

import flyme.support.v7.app.ShowAtBottomAlertDialog
import flyme.support.v7.view.ActionBarPolicy
import flyme.support.v7.view.menu.MenuBuilder
import flyme.support.v7.widget.ActionMenuPresenter
import flyme.support.v7.widget.ActionMenuView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageViewerXFragment : Fragment(), MenuBuilder.Callback {

    companion object {
        private val TAG = ImageViewerXFragment::class.java.simpleName
    }

    private val navArgs: ImageViewerArgs by navArgs()

    /**
     * Both are assigned in onViewCreated, and touching them earlier throws.
     */
    private lateinit var controlPanel: ControlPanelAnimLayout
    private lateinit var imageView: PhotoView
    /**
     * Bottom padding from the layout, captured once so updateControlPanelPadding adds the
     * navigation bar height to a fixed base and not to its own previous result.
     */
    private var bottomPadding = 0

    private var actionMenuView: ActionMenuView? = null

    /**
     * Creates the menu view at most once per fragment instance and attaches it to the control
     * panel, so later calls to showShareMenu reuse it.
     */
    private fun ensureActionMenuView() {
        if (actionMenuView == null) {
            actionMenuView = ActionMenuView(activity)
            // The view must be added first, because it gets its layout params from the parent
            // here, and the cast below expects RelativeLayout.LayoutParams from that parent.
            controlPanel.addView(actionMenuView)

            val layoutParams: RelativeLayout.LayoutParams =
                actionMenuView!!.layoutParams as RelativeLayout.LayoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            actionMenuView!!.layoutParams = layoutParams
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showShareMenu() {
        // Returns silently when the fragment is detached.
        val context = activity ?: return
        val menuBuilder = MenuBuilder(context)
        menuBuilder.setCallback(this)
        val actionMenuPresenter = ActionMenuPresenter(context)
        actionMenuPresenter.setId(R.id.action_menu_presenter)
        actionMenuPresenter.setExpandedActionViewsExclusive(true)
        val splitActionBarPadding =
            ActionBarPolicy.get(context).splitActionBarPadding
        // Width available to the items: on a 1080 px wide display with a split padding of 24 px,
        // max is 1080 - 48 = 1032.
        val max = (context.resources.displayMetrics.widthPixels
                - 2 * splitActionBarPadding)
        actionMenuPresenter.setWidthLimit(
            max,
            true
        )
        // There is no cap on the item count, so only the width limit decides which items fit.
        actionMenuPresenter.setItemLimit(Int.MAX_VALUE)
        actionMenuPresenter.setIsSplit(true)
        ensureActionMenuView()
        menuBuilder.addMenuPresenter(actionMenuPresenter)
        actionMenuView?.setPresenter(actionMenuPresenter)
        // Item-change dispatch is paused during inflation, so the presenter updates once after all
        // items are added rather than once per item.
        menuBuilder.stopDispatchingItemsChanged()
        val inflater = SupportMenuInflater(context)
        inflater.inflate(R.menu.menu_mirror_share_pic, menuBuilder)
        menuBuilder.startDispatchingItemsChanged()
    }

    /**
     * Keeps start, top and end padding and sets bottom to the saved base plus the navigation bar
     * height when a bar exists; with base 40 and bar 126 the bottom becomes 166, and without a bar
     * it stays 40.
     */
    private fun updateControlPanelPadding() {
        val left = controlPanel.paddingStart
        val top = controlPanel.paddingTop
        val right = controlPanel.paddingEnd
        val bottom =
            if (!SystemBarUtils.hasNavigationBar(activity)) bottomPadding else bottomPadding +
                    SystemBarUtils.getNavigationBarHeight(
                        activity
                    )
        controlPanel.setPadding(left, top, right, bottom)
    }

    /**
     * The presence or height of the navigation bar can change with configuration, so the padding
     * is recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateControlPanelPadding()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_share_picture, container, false)
    }

    /**
     * Cached between taps and cleared by its dismiss listener, so the next delete tap builds a
     * fresh dialog.
     */
    private var deleteDialog: ShowAtBottomAlertDialog? = null

    /**
     * Always reports the item as handled.
     */
    override fun onMenuItemSelected(menu: MenuBuilder?, item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == R.id.action_delete) {
            val activity = activity ?: return true
            val mirrorNewActivity = activity as MirrorNewActivity
            if (deleteDialog == null) {
                deleteDialog = DialogUtils.createBottomDialog(mirrorNewActivity,
                    getString(R.string.mirror_delete_dialog_delete_text)) { _ ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        if (MediaUtils.deleteMediaFile(mirrorNewActivity, navArgs.imagePath)) {
                            withContext(Dispatchers.Main) {
                                mirrorNewActivity.onBackPressed()
                            }
                        }
                    }
                }
                // Dismissal, whether by confirm or cancel, is the only place that unlocks the
                // toolbar, matching the lock taken just after show.
                deleteDialog!!.setOnDismissListener {
                    deleteDialog = null
                    mirrorNewActivity.setToolbarLocked(false)
                }
            }
            deleteDialog?.show()
            mirrorNewActivity.setToolbarLocked(
                true
            )
            return true
        } else if (id == R.id.action_share) {
            // Sharing uses the same path that was loaded into the image view.
            MediaUtils.shareImage(activity, navArgs.imagePath)
        }
        return true
    }

    override fun onMenuModeChange(menu: MenuBuilder?) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageView = view.findViewById(R.id.iv_preview_picture)
        controlPanel = view.findViewById(R.id.bottom_bar)
        bottomPadding = controlPanel.paddingBottom

        // A tap toggles the bottom panel and the toolbar as one unit, and the panel's current
        // visibility decides the direction.
        imageView.setOnEventActionListener {
            // Taps during a running panel animation are dropped, so a second tap cannot reverse a
            // half-done transition.
            if (controlPanel.isRunning() || activity == null || activity!!.isFinishing) {
                return@setOnEventActionListener
            }
            val mirrorNewActivity = activity as MirrorNewActivity
            if (!mirrorNewActivity.canProcessToolbarNavigationBar()) {
                return@setOnEventActionListener
            }
            val window = mirrorNewActivity.window ?: return@setOnEventActionListener

            if (controlPanel.visibility == View.VISIBLE) {
                mirrorNewActivity.hideToolbar()
                controlPanel.animateVisibility(View.INVISIBLE)
                // In window mode the navigation bar icon tint is left unchanged.
                if (!mirrorNewActivity.isWindowMode()) {
                    SystemBarUtils.setNavigationBarDarkIcons(window, false)
                }
            } else {
                mirrorNewActivity.showToolbar()
                controlPanel.animateVisibility(View.VISIBLE)
                if (!mirrorNewActivity.isWindowMode()) {
                    SystemBarUtils.setNavigationBarDarkIcons(window, true)
                }
            }
        }

        updateControlPanelPadding()

        // Deferred to the next animation frame, after onViewCreated has returned.
        view.postOnAnimation {
            showShareMenu()
        }

        // mask 是图片上方遮罩，其高度与 ToolBar + status bar 之和一致
        val mask = view.findViewById<View>(R.id.iv_preview_picture_mask)
        val params = mask.layoutParams
        // Assumes the host is MirrorNewActivity; any other host throws ClassCastException here.
        val mirrorNewActivity = activity as MirrorNewActivity
        params.height = mirrorNewActivity.getToolbarAndStatusBarHeight()
        mask.layoutParams = params

        // Glide ties the request to this view and loads the image from the file path
        // asynchronously.
        Glide.with(view).load(navArgs.imagePath).into(imageView)
    }
}
