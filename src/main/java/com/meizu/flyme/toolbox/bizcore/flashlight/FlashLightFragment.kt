/*
 * Runs the torch screen: a level switch that drives a TorchController, an SOS toggle that blinks
 * the torch on a background thread, and a breathing-light panel with a looping colour animation.
 * The shared mode field ties these together. UI callbacks, broadcast receivers, the mz_sos_mode
 * observer and queued FlashHandler messages all read or change mode, and the SOS thread keeps
 * blinking only while mode is 2. onAttach must run first because it creates the TorchController.
 * onViewCreated then sizes the views, and through initializeView it registers the receivers and
 * observer and turns the torch on. onDestroy undoes these registrations, writes 0 to the SOS
 * setting and releases the torch and the wake lock.
 */
package com.meizu.flyme.toolbox.bizcore.flashlight

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.device.DarkModeUtils
import app.device.DeviceUtils
import app.device.DialogUtils
import app.device.DimensionUtils
import app.device.AnalyticsTracker
import app.device.SystemBarUtils
import app.display.DisplayUtils
import app.flashlight.FlashlightNotifier
import app.flashlight.TorchController
import app.lights.LightsHelper
import com.meizu.flyme.toolbox.R
import java.lang.ref.WeakReference

class FlashLightFragment : Fragment(), FlashLightView.OnSwitchClickListener {
    /**
     * Every notify and cancel call on breathingNotifier uses this one id, so each new posting
     * replaces the previous one.
     */
    private val DEFAULT_NOTIFICATION_ID: Int = 7763550
    /**
     * These are values for mode. SOS uses 2, which isSosMode tests for. The value -1 is the
     * starting mode and is also set after SOS is switched off. Neither 2 nor -1 has a named
     * constant.
     */
    private val LIGHT_MODE_OFF: Int = 0
    private val LIGHT_MODE_ON: Int = 1
    private val LIGHT_MODE_BREATHING: Int = -2
    /**
     * These are packed ARGB base colours that startRainbowAnimator cycles through in this order.
     * onRainbowFrame keeps only their RGB channels and replaces the alpha with the animated value.
     */
    private val COLOR_INDICATE_GREEN: Int = -0xff0100
    private val COLOR_INDICATE_YELLOW: Int = -0x100
    private val COLOR_INDICATE_RED: Int = -0x10000
    private val COLOR_INDICATE_BLUE: Int = -0xffff01

    private lateinit var btnLightSwitch: FlashLightView
    private lateinit var btnSos: ToggleImageButton
    /**
     * Holds the current light state. It is written on the main thread and read by the SOS thread
     * through isSosMode, with no lock.
     */
    private var mode: Int = -1
    private lateinit var flashLightActivity: FlashLightActivity
    private lateinit var torchController: TorchController
    /**
     * Cached from isTorchAvailable in initializeView. onSosToggled writes the SOS setting only
     * when this is true or one of the two model checks passes.
     */
    private var torchAvailable = true

    val sosController = SosController(this)

    /**
     * Set at the end of onViewCreated. Until then onActivityBackPressed and onWindowFocusChanged
     * only log, because the lateinit views are not yet assigned.
     */
    private var initialized = false
        private set

    /**
     * Holds the fragment only weakly, so handleMessage drops any message that arrives after the
     * fragment is gone. onDestroy also clears the queue.
     */
    private var handler = FlashHandler(WeakReference<FlashLightFragment>(this))
    /**
     * Guards creation, acquire and release of the SOS wake lock in SosController.
     */
    private val lock: Any = Any()
    /**
     * The last selected switch level: 0 is off and -1 is breathing. It defaults to 3, and
     * initializeView lowers it to 1 when isModelM2431 or isModelM2521 reports true.
     */
    private var level = 3
    private lateinit var rlContainer: RelativeLayout
    private var breathingLightHelper: BreathingLightColorPanel? = null
    private var breathingNotifier: FlashlightNotifier? = null
    /**
     * The values 0, 255, 255, 0 are used as alpha, so one 3000 ms pass fades a colour in, holds
     * it, then fades it out.
     */
    private val rainbowAnimator: ValueAnimator = ValueAnimator.ofInt(0, 255, 255, 0)
    /**
     * ValueAnimator.cancel also invokes onAnimationEnd. The listener in startRainbowAnimator
     * checks this flag there, so a cancelled animator does not restart itself.
     */
    private var rainbowCanceled = false
    private val screenReceiver = ScreenStateReceiver(this)
    private var reopenRequested = false
    /**
     * True between onStop and onResume. It decides whether onTorchStateChanged posts a
     * notification and whether the status broadcast cancels it.
     */
    private var stopped = false

    /**
     * Watches mz_sos_mode. Handler() binds to the looper of the thread that constructs the
     * fragment, and onChange runs there.
     */
    inner class SosModeObserver : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Once the fragment is detached, context is null and requireContext would throw, so
            // the change is ignored.
            if (context == null) {
                return
            }

            // An absent setting reads as -1, which never equals 0, so only an explicit 0 ends SOS.
            val sosValue = Settings.Secure.getInt(
                requireContext().contentResolver,
                "mz_sos_mode",
                -1
            )
            Log.d("Fragment_FlashLight", "onChange, sosValue: $sosValue, mMode: $mode")
            // Posts message 20 only if this screen is still in SOS mode and the setting has been
            // turned off, for example by setSosMode(false) or disableSosMode.
            if (isSosMode() && sosValue == 0) {
                handler.sendEmptyMessage(20)
            }
        }
    }

    private val sosObserver = SosModeObserver()

    /**
     * sosActive is a process-wide copy of the last isSosMode result, readable without an instance.
     * It is only as fresh as the most recent isSosMode call.
     */
    companion object Holder {
        private var sosActive = false

        fun isSosActive(): Boolean {
            return sosActive
        }
    }

    /**
     * SOS闪烁控制器
     */
    class SosController(val flashLightFragment: FlashLightFragment) {
        /**
         * Base blink times in milliseconds. The m-prefixed fields stay 0 until configureIntervals
         * runs, which initializeView does before any SOS can start.
         */
        private val LONG_INTERVAL = 1000L
        private val SHORT_INTERVAL = 200L
        private var mLongInterval = 0L
        private var mShortInterval = 0L
        /**
         * Each SosThread compares itself with this field in isCurrent. Clearing or replacing the
         * field makes a running thread stop at its next check.
         */
        @Volatile
        var sosThread: SosThread? = null
            private set
        /**
         * A partial wake lock that keeps the CPU running for the SOS blinking while the screen is
         * off.
         */
        private var wakeLock: PowerManager.WakeLock? = null

        /**
         * Creates the reference-counted lock on first use. Each call adds one hold, including
         * calls from startSos that then return early because a thread is already running.
         */
        private fun acquireWakeLock(context: Context) {
            synchronized(flashLightFragment.lock) {
                if (wakeLock == null) {
                    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    this.wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        javaClass.name
                    )
                    this.wakeLock?.setReferenceCounted(true)
                }
                wakeLock?.acquire()
            }
        }

        /**
         * Drops one hold per call and clears the field only when no holds remain. For example,
         * after two acquires, one release leaves the lock held and the field set.
         */
        fun releaseWakeLock() {
            synchronized(flashLightFragment.lock) {
                if (wakeLock != null) {
                    if (wakeLock!!.isHeld) {
                        wakeLock!!.release()
                    }
                    if (!wakeLock!!.isHeld) {
                        wakeLock = null
                    }
                }

            }
        }

        /**
         * For example, true gives 2000 ms and 400 ms intervals, and false gives 1000 ms and 200
         * ms.
         */
        fun configureIntervals(isUseMeizuCamera: Boolean) {
            val multiple: Long = if (isUseMeizuCamera) 2 else 1
            mLongInterval = LONG_INTERVAL * multiple
            mShortInterval = SHORT_INTERVAL * multiple
        }

        /**
         * Clearing sosThread makes isCurrent false, so a running thread exits after its current
         * sleep. Writing 0 also notifies SosModeObserver.
         */
        fun disableSosMode(context: Context) {
            sosThread = null
            Settings.Secure.putInt(
                context.contentResolver,
                "mz_sos_mode", 0
            )
        }

        /**
         * The wake lock is acquired before the liveness check. A second call while the thread runs
         * returns without starting another thread.
         */
        fun startSos(context: Context, torchController: TorchController) {
            acquireWakeLock(context)
            Log.d("Fragment_FlashLight", "showSos: mSosThread=$sosThread")
            if (sosThread?.isAlive == true) {
                return
            }
            sosThread = SosThread(torchController)
            sosThread?.start()
        }

        inner class SosThread constructor(private var torchController: TorchController) :
            Thread() {

            /**
             * Both conditions must hold. Leaving mode 2 or starting a replacement thread stops
             * this one.
             */
            private fun isCurrent(): Boolean {
                return flashLightFragment.isSosMode() && sosThread === this
            }

            /**
             * Runs three on/off cycles at the long interval: 6 s at base timing, 12 s when
             * doubled. It checks isCurrent before each on and before each off. If it stops after
             * switching on, the torch stays lit until the caller turns it off.
             */
            @Synchronized
            private fun blinkSlow() {
                for (i in 0..2) {
                    if (!isCurrent()) {
                        return
                    }
                    if (!torchController.isFlashOn()) {
                        torchController.turnOn()
                    }
                    try {
                        sleep(mLongInterval)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    if (!isCurrent()) {
                        return
                    }
                    torchController.turnOffInBackground()
                    try {
                        sleep(mLongInterval)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }

            /**
             * Uses the same pattern at the short interval: three cycles of 200 ms on and 200 ms
             * off, for 1.2 s at base timing.
             */
            @Synchronized
            private fun blinkFast() {
                for (i in 0..2) {
                    if (!isCurrent()) {
                        return
                    }
                    if (!torchController.isFlashOn()) {

                        torchController.turnOn()
                    }
                    try {
                        sleep(mShortInterval)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (!isCurrent()) {
                        return
                    }
                    torchController.turnOffInBackground()
                    try {
                        sleep(mShortInterval)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            /**
             * Repeats a fast group then a slow group, about 7.2 s per round at base timing. It
             * returns at once if mode changed before the thread began.
             */
            override fun run() {
                Log.d("Fragment_FlashLight", "run: mMode=" + flashLightFragment.mode)
                if (!flashLightFragment.isSosMode()) {
                    return
                }
                while (isCurrent()) {
                    this.blinkFast()
                    this.blinkSlow()
                }
                Log.d("Fragment_FlashLight", "run: SosThread finish")
            }
        }

        companion object {
            /**
             * Writing the setting notifies every registered observer of mz_sos_mode, including
             * this fragment's SosModeObserver when the value changes.
             */
            fun setSosMode(context: Context, isOpen: Boolean) {
                if (isOpen) {
                    Settings.Secure.putInt(
                        context.contentResolver,
                        "mz_sos_mode", 1
                    )
                } else {
                    Settings.Secure.putInt(
                        context.contentResolver,
                        "mz_sos_mode", 0
                    )
                }
            }
        }
    }

    /**
     * 手电筒异步消息处理器
     */
    private class FlashHandler(private val mWeakReference: WeakReference<FlashLightFragment>) : Handler() {
        /**
         * Runs on the handler's looper, so all view and mode changes here happen on that thread.
         */
        override fun handleMessage(msg: Message) {
            val fragment = mWeakReference.get() ?: return
            when (msg.what) {
                10, 11, 16 -> fragment.setButtonsClickable(true)
                // Finishes leaving SOS after onLevelSelected has already set mode to 1. If the
                // chosen level is nonzero, setTorchLevel puts mode back to 1; if it is 0, the
                // torch is turned off and mode stays 0.
                12 -> {
                    fragment.context?.let { fragment.sosController.disableSosMode(it) }
                    fragment.breathingNotifier?.cancel(fragment.DEFAULT_NOTIFICATION_ID)
                    // Unchecks the button without calling its listener, so onSosToggled does not
                    // run a second time.
                    fragment.btnSos.setCheckedWithoutNoticeListener(false)
                    fragment.context?.let { it.stopService(Intent(it, SosService::class.java)) }
                    if (fragment.mode == 1) {
                        fragment.setMode(0)
                        if (fragment.level != 0) {
                            fragment.setTorchLevel(fragment.level)
                        } else {
                            fragment.torchController.turnOffInBackground()
                        }
                    }
                    fragment.setButtonsClickable(true)
                    fragment.sosController.releaseWakeLock()
                }
                15 -> {
                    fragment.setButtonsClickable(true)
                    if (fragment.reopenRequested) {
                        fragment.reopenRequested = false
                    }
                }
                // Messages 18 and 19 are the delayed versions of restoreLightState and
                // updateNotification, posted in dark mode by onResume and onPause.
                18 -> fragment.restoreLightState()
                19 -> fragment.updateNotification()
                // Posted by SosModeObserver when the SOS setting is cleared while this screen is
                // still in SOS. It unchecks the button, switches the torch off and stops the
                // breathing service.
                20 -> {
                    fragment.context?.let { fragment.sosController.disableSosMode(it) }
                    fragment.btnSos.setChecked(false)
                    fragment.torchController.turnOffInBackground()
                    fragment.stopBreathingService()
                }
            }
        }
    }

    /**
     * 灯光状态变化广播
     */
    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The FLISHLIGHTSTATUS action cancels the notification only when the torch is off, the
        // fragment is stopped and no SOS thread is set. The user-switch and cell_switching actions
        // turn the torch off or leave SOS, then close the activity.
        override fun onReceive(context: Context, intent: Intent) {
            val receiverAction = intent.action
            if ("meizu.intent.action.FLISHLIGHTSTATUS" == receiverAction) {
                if (!torchController.isFlashOn() && stopped && sosController.sosThread == null) {
                    breathingNotifier!!.cancel(DEFAULT_NOTIFICATION_ID)
                }
            } else {
                intent.getIntExtra("android.intent.extra.user_handle", 0)
                if (mode == LIGHT_MODE_ON) {
                    torchController.turnOffInBackground()
                } else if (isSosMode()) {
                    setMode(LIGHT_MODE_OFF)
                    sosController.releaseWakeLock()
                }
                flashLightActivity.finish()
            }
        }
    }


    /**
     * 关闭灯光的应用广播
     */
    private val appActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Handles broadcasts whose action equals appAction. Unlike statusReceiver, it leaves the
        // activity open and also unchecks the SOS button.
        override fun onReceive(context: Context, intent: Intent) {
            val receiverAction = intent.action
            if (appAction == receiverAction) {
                if (mode == LIGHT_MODE_ON) {
                    torchController.turnOffInBackground()
                } else if (isSosMode()) {
                    setMode(LIGHT_MODE_OFF)
                    sosController.releaseWakeLock()
                    btnSos.setChecked(false)
                }
            }
        }
    }


    /**
     * The host must be a FlashLightActivity, or the cast throws. The controller's close callback
     * shows the camera error dialog.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        flashLightActivity = activity as FlashLightActivity
        torchController = TorchController(flashLightActivity) { onCloseRequested() }
    }

    /**
     * Applies the same offsets as applyLandscapeLayout and applyPortraitLayout. The !! throws if
     * isMzWindowMode returns null.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isMzWindowMode = DisplayUtils.isMzWindowMode(resources.configuration)!!
        if (isMzWindowMode) {
            btnLightSwitch.y = DimensionUtils.dpToPx(flashLightActivity, -80f)
            rlContainer.y = DimensionUtils.dpToPx(flashLightActivity, 430f)
        } else {
            btnLightSwitch.y = DimensionUtils.dpToPx(flashLightActivity, 0f)
            rlContainer.y = DimensionUtils.dpToPx(flashLightActivity, 568f)
        }
    }

    /**
     * Registered before any view exists. handleScreenOff therefore returns early until
     * breathingLightHelper is created in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let { registerScreenReceiver(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_flash_light, container, false)
    }

    /**
     * Queued messages are removed before the receivers and observer are unregistered. The
     * breathingNotifier!! call requires that onViewCreated has run.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelRainbowAnimator()
        SosController.setSosMode(flashLightActivity, false)
        LightsHelper.close()
        breathingNotifier!!.cancel(DEFAULT_NOTIFICATION_ID)
        handler.removeCallbacksAndMessages(null)
        unregisterStatusReceiver()
        context?.unregisterReceiver(screenReceiver)
        stopTorch()
        context?.unregisterReceiver(appActionReceiver)
        context?.contentResolver?.unregisterContentObserver(sosObserver)
        AnalyticsTracker.getInstance(context).onPageStop("page_torch")
    }

    /**
     * In dark mode the notification update waits for getAutoHideDelay; otherwise it happens at
     * once.
     */
    override fun onPause() {
        super.onPause()
        if (DarkModeUtils.isDarkMode(flashLightActivity.applicationContext)) {
            handler.sendEmptyMessageDelayed(
                19,
                FlashLightActivity.getAutoHideDelay().toLong()
            )
        } else {
            updateNotification()
        }
    }

    /**
     * Stops any breathing service that handleScreenOff started while the screen was off.
     */
    override fun onResume() {
        super.onResume()
        stopped = false
        if (DarkModeUtils.isDarkMode(flashLightActivity.applicationContext)) {
            handler.sendEmptyMessageDelayed(
                18,
                FlashLightActivity.getAutoHideDelay().toLong()
            )
        } else {
            restoreLightState()
        }
        stopBreathingService()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }

    /**
     * The two sizing blocks run in order, so when SOS is supported its height of 560 dp and its
     * margin override the no-breathing values of 600 dp and 150 dp. The margin is 100 dp, 120 dp
     * if isModelM2582, and 160 dp if isLargeDisplay, which also requires isModelM2582.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnLightSwitch = view.findViewById(R.id.flash_light)
        btnSos = view.findViewById(R.id.sos_btn)
        rlContainer = view.findViewById(R.id.rl_container)
        val showBreathingLight = if (LightsHelper.isBreatheSupported()) true else false
        val showSos = isSosSupported()
        if (!showBreathingLight) {
            btnLightSwitch.useLargeLayout()
            btnLightSwitch.getLayoutParams().height =
                DimensionUtils.dpToPx(flashLightActivity, 600f).toInt()
            var containerSos = view.findViewById<LinearLayout>(R.id.ll_container_sos)
            val sosParams = containerSos.layoutParams as ViewGroup.MarginLayoutParams
            sosParams.bottomMargin = DimensionUtils.dpToPx(flashLightActivity, 150f).toInt()
        }
        if (showSos) {
            btnLightSwitch.getLayoutParams().height =
                DimensionUtils.dpToPx(flashLightActivity, 560f).toInt()
            var containerSos = view.findViewById<LinearLayout>(R.id.ll_container_sos)
            val sosParams = containerSos.layoutParams as ViewGroup.MarginLayoutParams
            sosParams.bottomMargin = DimensionUtils.dpToPx(flashLightActivity, 100f).toInt()
            if (DeviceUtils.isModelM2582()) {
                sosParams.bottomMargin = DimensionUtils.dpToPx(flashLightActivity, 120f).toInt()
            }
            if (isLargeDisplay(flashLightActivity)) {
                sosParams.bottomMargin = DimensionUtils.dpToPx(flashLightActivity, 160f).toInt()
            }
        }
        view.findViewById<View>(R.id.touch_view).setOnClickListener { v -> onTouchViewClicked(v) }
        initializeView()
        AnalyticsTracker.getInstance(context).onPageStart("page_torch")
        // The notifier is created here. Later methods dereference it with !!, so they must run
        // after this point.
        breathingNotifier = FlashlightNotifier(context?.applicationContext)
        context?.let { breathingLightHelper = BreathingLightColorPanel(it) }
        breathingLightHelper?.setupView(view)
        // Type 0 is a solid colour: it stops the rainbow and sets indicator mode 1 with that
        // colour. Type 1 starts the rainbow loop, which sets indicator mode 2 on every frame.
        breathingLightHelper?.setListener { type: Int, color: Int ->
            when (type) {
                0 -> {
                    cancelRainbowAnimator()
                    btnLightSwitch.setIndicatorMode(1, color)
                }
                1 -> {
                    btnLightSwitch.isTouch = false
                    startRainbowAnimator()
                }
            }
        }
        initialized = true
    }

    /**
     * True only when isModelM2582 reports true and the navigation bar height is greater than 100.
     */
    private fun isLargeDisplay(activity: Activity): Boolean {
        val isLargeDisplay = DeviceUtils.isModelM2582() && SystemBarUtils.getNavigationBarHeight(activity) > 100
        return isLargeDisplay
    }

    private fun onCloseRequested() {
        DialogUtils.showCameraErrorDialog(flashLightActivity)
    }

    /**
     * Any mode other than 0 is reset. Leaving mode 2 this way also makes the SOS thread stop at
     * its next check.
     */
    fun onActivityBackPressed() {
        if (!initialized) {
            Log.e("Fragment_FlashLight", "onActivityBackPressed Uninitialized")
        } else {
            if (mode != 0) {
                setMode(0)
                torchController.turnOffInBackground()
            }
        }
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!initialized) {
            Log.e("Fragment_FlashLight", "onWindowFocusChanged Uninitialized")
        } else {
            try {
                // resetAfterDelay may throw. The exception is logged so a focus change cannot
                // crash the activity.
                torchController.resetAfterDelay(hasFocus)
            } catch (e: Exception) {
                Log.i("Fragment_FlashLight", "onWindowFocusChanged error")
                e.printStackTrace()
            }
        }
    }


    /**
     * Used both as the IntentFilter action for appActionReceiver and as the value onReceive
     * compares against.
     */
    private val appAction = "com.meizu.flyme.toolbox"

    /**
     * Reached when the switch reports -1. It sets mode to breathing, switches the torch off, hides
     * SOS and shows the colour panel, resuming the rainbow if that option is selected.
     */
    private fun disableFlashlight() {
        setMode(LIGHT_MODE_BREATHING)
        torchController.turnOffInBackground()
        btnSos.visibility = View.GONE
        if (breathingLightHelper != null) {
            if (breathingLightHelper!!.isRainbowSelected()) {
                startRainbowAnimator()
            }
            breathingLightHelper!!.show()
        }
    }

    /**
     * Intervals are configured first, from isMzCamera, so an SOS started later has non-zero
     * sleeps. The torch is turned on as the screen opens. The layout offsets are posted to run on
     * a later main-thread turn.
     */
    private fun initializeView() {
        sosController.configureIntervals(torchController.isMzCamera())
        registerStatusReceiver()

        val intentFilterShortCut = IntentFilter(appAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(appActionReceiver, intentFilterShortCut, Context.RECEIVER_EXPORTED)
        } else {
            context?.registerReceiver(appActionReceiver, intentFilterShortCut)
        }

        // With notifyForDescendants set to true, changes to the mz_sos_mode URI reach sosObserver.
        context?.contentResolver?.registerContentObserver(
            Settings.Secure.getUriFor("mz_sos_mode"),
            true, sosObserver
        )
        if (!SystemBarUtils.hasNavigationBar(flashLightActivity)) {
            flashLightActivity.processToolbar()
        }
        // The controller always starts at level 3. On the two models that set level to 1, the
        // switch shows 1 while the controller stays at 3.
        torchController.setLevelPercent(3)
        if (DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
            level = 1
        }
         btnLightSwitch.setCurrentLevel(level)
        torchAvailable = torchController.isTorchAvailable()
        torchController.turnOn()
        torchController.setListener { justKilled: Boolean, isFlashOn: Boolean ->
            onTorchStateChanged(
                justKilled,
                isFlashOn
            )
        }
        btnLightSwitch.setOnSwitchClickListener { level: Int -> onLevelSelected(level) }
        btnSos.setOnCheckedChangeListener { view: ToggleImageButton, isChecked: Boolean, fromUser: Boolean ->
                onSosToggled(view, isChecked, fromUser)
            }
        if (SystemBarUtils.hasNavigationBar(flashLightActivity)) {
            val layoutParams = rlContainer.getLayoutParams()
            layoutParams.height = DimensionUtils.dpToPx(flashLightActivity, 360f).toInt()
        }

        val isMzWindowMode = DisplayUtils.isMzWindowMode(resources.configuration)!!
        if (isMzWindowMode) {
            rlContainer.post { this.applyLandscapeLayout() }
        } else {
            rlContainer.post { this.applyPortraitLayout() }
        }
    }

    private fun applyLandscapeLayout() {
        btnLightSwitch.y = DimensionUtils.dpToPx(flashLightActivity, -80f)
        rlContainer.y = DimensionUtils.dpToPx(flashLightActivity, 430f)
    }

    private fun applyPortraitLayout() {
        btnLightSwitch.y = DimensionUtils.dpToPx(flashLightActivity, 0f)
        rlContainer.y = DimensionUtils.dpToPx(flashLightActivity, 568f)
    }


    /**
     * Example: in breathing mode (-2), a report that the torch is on leaves breathing. The panel
     * is hidden, mode becomes 1, the switch shows the controller's level, and a notification is
     * reposted if the fragment is stopped. Otherwise, a report of "on" in mode 0 sets mode 1.
     * Outside SOS with mode not 0, "off" shows level 0 and "on" shows level 3 when
     * isFlashSupported.
     */
    private fun onTorchStateChanged(justKilled: Boolean, isFlashOn: Boolean) {
        Log.i("Fragment_FlashLight", "Torch isOpen callback = $isFlashOn")
        Log.i("Fragment_FlashLight", "Torch isOpen = " + torchController.isFlashOn())
        var isFlashOn = isFlashOn
        // 使用魅族相机时以手电筒的实际状态为准
        if (torchController.isMzCamera() && isFlashOn) isFlashOn =
            torchController.isFlashOn()
        if (isFlashOn && mode == LIGHT_MODE_BREATHING) {
            cancelRainbowAnimator()
            if (null != breathingLightHelper) {
                breathingLightHelper!!.hide()
            }
            btnSos.visibility = View.VISIBLE
            if (stopped) {
                stopBreathingService()
                breathingNotifier?.cancel(DEFAULT_NOTIFICATION_ID)
                breathingNotifier?.notifyWithDefaultContent(DEFAULT_NOTIFICATION_ID)
            } else {
                breathingNotifier?.cancel(DEFAULT_NOTIFICATION_ID)
            }
            setMode(LIGHT_MODE_ON)
            btnLightSwitch.setCurrentLevel(torchController.getLevel())
            torchController.turnOn()
        } else {
            if (isFlashOn && mode == LIGHT_MODE_OFF) {
                setMode(LIGHT_MODE_ON)
            }
            if (!isSosMode()) {
                if (mode != LIGHT_MODE_OFF) {
                    // A torch that goes off outside breathing mode moves the switch to 0 and
                    // cancels the notification, but mode is still set to 1.
                    if (!isFlashOn) {
                        if (mode != LIGHT_MODE_BREATHING) {
                            setMode(LIGHT_MODE_ON)
                            btnLightSwitch.setCurrentLevel(0)
                            breathingNotifier?.cancel(DEFAULT_NOTIFICATION_ID)
                        }
                    } else {
                        // A stored level of 0 is refreshed from the controller so the fallback
                        // branch below does not show level 0 for a lit torch.
                        if (level == 0) {
                            level = torchController.getLevel()
                        }
                        if (torchController.isFlashSupported()) {
                            btnLightSwitch.setCurrentLevel(3)
                            torchController.setLevelPercent(3)
                        } else {
                            btnLightSwitch.setCurrentLevel(level)
                        }
                    }
                }
            }
        }
    }

    /**
     * A progress of 0 means off, -1 means breathing, and any other value is a torch level. Calls
     * are ignored once the activity is finishing or destroyed.
     */
    private fun onLevelSelected(progress: Int) {
        if (flashLightActivity.isFinishing) {
            return
        }
        if (flashLightActivity.isDestroyed) {
            return
        }
        level = progress
        // Setting mode to 1 directly makes the SOS thread exit at its next check. Message 12 then
        // finishes the cleanup on the handler's thread after this method returns.
        if (isSosMode()) {
            mode = LIGHT_MODE_ON
            handler.sendEmptyMessage(12)
        }
        if (progress == 0) {
            torchController.turnOffInBackground()
            mode = LIGHT_MODE_OFF
            cancelRainbowAndShowSos()
        } else if (progress == -1) {
            disableFlashlight()
        } else {
            cancelRainbowAndShowSos()
            setTorchLevel(progress)
        }
    }

    private fun cancelRainbowAndShowSos() {
        cancelRainbowAnimator()
        if (breathingLightHelper != null) {
            breathingLightHelper!!.hide()
        }
        btnSos.visibility = View.VISIBLE
    }

    /**
     * The flag is set before cancel() because cancel synchronously calls onAnimationEnd, which
     * reads the flag to decide whether to restart.
     */
    private fun cancelRainbowAnimator() {
        rainbowCanceled = true
        rainbowAnimator.cancel()
        Log.i("Fragment_FlashLight", "cancelRainbowAnimator")
    }

    /**
     * When checked, mode is set to 2 before startSos, because SosThread.run returns at once unless
     * isSosMode is true. When unchecked, mode -1 stops the thread. The close announcement is sent
     * only when the user toggled the button.
     */
    private fun onSosToggled(
        buttonView: ToggleImageButton,
        isChecked: Boolean,
        isUserToggle: Boolean
    ) {
        if (torchAvailable || DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
            SosController.setSosMode(flashLightActivity, isChecked)
        }
        if (isChecked) {
            context?.startService(Intent(context, SosService::class.java))
            setMode(2)
            sosController.startSos(flashLightActivity, torchController)
            btnLightSwitch.setCurrentLevel(0)
            flashLightActivity.sendAccessibilityEvent(
                btnSos,
                AccessibilityEvent.TYPE_VIEW_SELECTED,
                getString(R.string.sos_open)
            )
            AnalyticsTracker.getInstance(context)
                .trackEvent("click_torch_sos", "page_torch", null)
        } else {
            setMode(-1)
            sosController.releaseWakeLock()
            context?.let { sosController.disableSosMode(it) }
            if (mode != LIGHT_MODE_ON) {
                torchController.turnOffInBackground()
            }
            if (isUserToggle) {
                flashLightActivity.sendAccessibilityEvent(
                    btnSos,
                    AccessibilityEvent.TYPE_VIEW_SELECTED,
                    getString(R.string.sos_close)
                )
            }
            context?.stopService(Intent(context, SosService::class.java))
        }
    }

    /**
     * Only logs the level reported through FlashLightView.OnSwitchClickListener.
     */
    override fun onLevelChanged(level: Int) {
        Log.d("Fragment_FlashLight", "levelBtnClickListener: level=$level")
    }

    private fun isSosSupported(): Boolean {
        return (DeviceUtils.isModel2461() || DeviceUtils.isModel2468()
                || DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()
                || DeviceUtils.isModelM2582())
    }

    /**
     * && binds tighter than ||. Breathing with the rainbow selected, or SOS, starts the foreground
     * breathing service. Breathing with a solid colour only posts the breathing notification text.
     */
    private fun handleScreenOff() {
        Log.i("Fragment_FlashLight", "onScreenOff")
        if (breathingLightHelper == null) return

        if (mode == LIGHT_MODE_BREATHING && breathingLightHelper!!.isRainbowSelected() || mode == 2) {
            startBreathingService()
        } else if (!breathingLightHelper!!.isRainbowSelected() && mode == LIGHT_MODE_BREATHING) {
            breathingNotifier?.notifyWithContent(
                DEFAULT_NOTIFICATION_ID,
                getString(R.string.breathing_light_notification_content)
            )
        }
    }

    private fun handleScreenOn() {
        Log.i("Fragment_FlashLight", "onScreenOn")
    }

    private fun updateNotification() {
        // SOS always shows the default notification. Otherwise breathing gets its own text, a lit
        // torch the default text, and anything else is cancelled, all on the same notification.
        if (!isSosMode()) {
            if (torchController.isFlashOn() || mode == LIGHT_MODE_BREATHING) {
                if (mode == LIGHT_MODE_BREATHING) {
                    breathingNotifier!!.notifyWithContent(
                        DEFAULT_NOTIFICATION_ID,
                        getString(R.string.breathing_light_notification_content)
                    )
                } else {
                    breathingNotifier!!.notifyWithDefaultContent(DEFAULT_NOTIFICATION_ID)
                }
            } else {
                breathingNotifier!!.cancel(DEFAULT_NOTIFICATION_ID)
            }
        } else {
            breathingNotifier!!.notifyWithDefaultContent(DEFAULT_NOTIFICATION_ID)
        }
    }

    /**
     * SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at runtime, so this
     * receiver cannot be declared in the manifest.
     */
    private fun registerScreenReceiver( context: Context) {
        val receiver = IntentFilter()
        receiver.addAction("android.intent.action.SCREEN_ON")
        receiver.addAction("android.intent.action.SCREEN_OFF")

        context.registerReceiver(screenReceiver, receiver)
    }

    /**
     * Holds a strong reference to the fragment. onDestroy unregisters it through the fragment's
     * context.
     */
    class ScreenStateReceiver(private val fragment: FlashLightFragment) :
        BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            if (Intent.ACTION_SCREEN_ON == intent.action) {
                fragment.handleScreenOn()
            } else if (Intent.ACTION_SCREEN_OFF == intent.action) {
                fragment.handleScreenOff()
            }
        }
    }

    /**
     * Mode is reset before the controller is released, so an SOS thread that wakes up sees
     * isCurrent false and stops.
     */
    private fun stopTorch() {
        if (mode != LIGHT_MODE_OFF) {
            setMode(LIGHT_MODE_OFF)
        }
        torchController.release()
        sosController.releaseWakeLock()
    }

    private fun onTouchViewClicked(view: View) {
        if (!flashLightActivity.isFinishing) {
            flashLightActivity.processToolbar()
        }
    }

    /**
     * 恢复灯光状态
     */
    private fun restoreLightState() {
        // On API 33 and later, breathingNotifier is asked to request its permission first. The
        // local level shadows the field: SOS shows 0 and returns, a lit torch gives the
        // controller's level (or 1 on the two models), breathing gives -1, and anything else gives
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            breathingNotifier!!.requestPermission(flashLightActivity)
        }
        breathingNotifier!!.cancel(DEFAULT_NOTIFICATION_ID)
        if (isSosMode()) {
            btnLightSwitch.setCurrentLevel(0)
            flashLightActivity.sendAccessibilityEvent(
                btnSos,
                AccessibilityEvent.TYPE_VIEW_SELECTED,
                getString(R.string.sos_open)
            )
            return
        }
        var level = 0
        if (torchController.isFlashOn()) {
            level = if (DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521()) {
                1
            } else {
                torchController.getLevel()
            }
        } else if (mode == LIGHT_MODE_BREATHING) {
            level = -1
        }
        this.level = level
        btnLightSwitch.setCurrentLevel(this.level)
    }

    /**
     * When leaving SOS, mode is set to 1 before the button is unchecked. Mode is assigned 1 again
     * after the level is applied, and the torch is turned on only if it is not already lit.
     */
    private fun setTorchLevel(flashLevel: Int) {
        if (isSosMode()) {
            mode = LIGHT_MODE_ON
            btnSos.setChecked(false)
        }
        torchController.setLevelPercent(flashLevel)
        level = flashLevel
        mode = 1
        if (!torchController.isFlashOn()) {
            torchController.turnOn()
        }
    }

    /**
     * Besides answering, this updates the shared sosActive flag on every call, from whichever
     * thread calls it.
     */
    fun isSosMode(): Boolean {
        val isSos = mode == 2
        sosActive = isSos
        return isSos
    }

    private fun setMode(mode: Int) {
        Log.d("Fragment_FlashLight", "setMode: mode=$mode")
        this.mode = mode
    }

    /**
     * startForegroundService exists only on API 26 and later; on older versions nothing is
     * started.
     */
    private fun startBreathingService() {
        Log.i("BreathingLight", "startCameraService")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context?.startForegroundService(Intent(context, BreathingLightService::class.java))
        }
    }

    /**
     * Returns early if the animator is running, so repeated calls do not restart the colour cycle.
     * Old listeners are removed before new ones are added, so they do not pile up. Example: the
     * first pass pulses colours[0]. When it ends, index becomes 1, the next pass uses colours[1],
     * and index 4 wraps back to 4 % 4 = 0.
     */
    private fun startRainbowAnimator() {
        if (rainbowAnimator.isRunning) {
            return
        }
        rainbowCanceled = false
        Log.i("Fragment_FlashLight", "startRainBowAnimator canceledRainbowAnimator=$rainbowCanceled")
        val colors = intArrayOf(
            COLOR_INDICATE_GREEN,
            COLOR_INDICATE_YELLOW,
            COLOR_INDICATE_RED,
            COLOR_INDICATE_BLUE
        )
        var index = 0
        var nextColor = colors[index]
        rainbowAnimator.removeAllUpdateListeners()
        rainbowAnimator.removeAllListeners()

        rainbowAnimator.addUpdateListener { animator: ValueAnimator -> onRainbowFrame(animator, nextColor) }
        rainbowAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}


            // Restarting from inside onAnimationEnd creates the loop, and the new nextColor is in
            // place before that next pass starts.
            override fun onAnimationEnd(animator: Animator) {
                index++
                nextColor = colors[index % colors.size]
                if (!rainbowCanceled) {
                    animator.start()
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })
        rainbowAnimator.interpolator = PathInterpolator(0.33f, 0.0f, 0.67f, 1f)
        rainbowAnimator.duration = 3000L
        rainbowAnimator.start()
    }

    /**
     * The RGB channels are taken from baseColor with shifts and masks, and the animated value
     * becomes the alpha. For example, at frame value 128 the indicator shows the same colour at
     * about half opacity.
     */
    private fun onRainbowFrame(
        animation: ValueAnimator,
        baseColor: Int
    ) {
        val alpha = animation.animatedValue as Int
        val color = Color.argb(
            alpha,
            baseColor shr 16 and 0xFF,
            baseColor shr 8 and 0xFF, baseColor and 0xFF
        )
        btnLightSwitch.setIndicatorMode(
            2,
            color
        )
    }

    /**
     * On API 33 and later the registration passes an explicit export flag, which lets broadcasts
     * from other apps reach this receiver.
     */
    private fun registerStatusReceiver() {
        val intentFilter = IntentFilter("android.intent.action.USER_SWITCHED")
        intentFilter.addAction("flyme.intent.action.cell_switching")
        intentFilter.addAction("meizu.intent.action.FLISHLIGHTSTATUS")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            context?.registerReceiver(statusReceiver, intentFilter)
        }
    }

    /**
     * Sets the clickable state of the SOS button and the level switch together.
     */
    private fun setButtonsClickable(enabled: Boolean) {
        btnSos.isClickable = enabled
        btnLightSwitch.isClickable = enabled
    }

    /**
     * Uses the panel's context to stop the service, so this does nothing before onViewCreated has
     * created breathingLightHelper.
     */
    private fun stopBreathingService() {
        Log.i("BreathingLight", "stopCameraService")
        if (breathingLightHelper != null) {
            breathingLightHelper!!.context.stopService(
                Intent(
                    breathingLightHelper!!.context,
                    BreathingLightService::class.java
                )
            )
        }
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * swallowed here.
     */
    private fun unregisterStatusReceiver() {
        try {
            context?.unregisterReceiver(statusReceiver)
        } catch (e: Exception) {
        }
    }
}
