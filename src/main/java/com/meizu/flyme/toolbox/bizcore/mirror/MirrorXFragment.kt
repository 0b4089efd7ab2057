/*
 * Turns the front camera into an on-screen mirror and saves mirrored stills. The flow runs from
 * onViewCreated, which binds the views and picks the storage or media permissions by SDK level, to
 * a posted task. Once the view is laid out, that task wires the shutter button and binds a Preview
 * and an ImageCapture to this fragment's lifecycle. A tap either asks for the missing permissions
 * or starts a capture on a single-thread executor. The capture callback rotates, flips, re-encodes
 * and writes the JPEG, registers it with the media scanner and then navigates to a viewer on the
 * main thread. onResume sends the user to a permissions destination whenever camera permission is
 * missing.
 */
package com.meizu.flyme.toolbox.bizcore.mirror

import android.Manifest.permission
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.RelativeLayout
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.meizu.flyme.toolbox.R
import app.device.DeviceUtils
import app.device.DimensionUtils
import app.device.PermissionHelper
import app.display.DisplayUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.mirror.MirrorBrightnessController

class MirrorXFragment : Fragment() {

    private lateinit var mNavController: NavController
    /**
     * Replaced on each tap that lacks permissions, so onResume dismisses the rationale of the most
     * recent request.
     */
    private var permissionHelper: PermissionHelper? = null
    private lateinit var mViewFinder: PreviewView
    private lateinit var mTakePicViewIv: View
    private lateinit var mControlPanel: ControlPanelAnimLayout
    private lateinit var mBrightnessIv: View
    /**
     * Set once in onViewCreated from getOutputDirectory; every captured file is created inside it.
     */
    private lateinit var outputDirectory: File
    /**
     * Media image and video read permissions on TIRAMISU and later, write-external-storage below
     * it; checked before every capture.
     */
    private var permissions: Array<String>? = null
    /**
     * Stored even when the future yields null, in which case no use cases are bound.
     */
    private var mProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Receives the capture callbacks, so decoding, bitmap work and file writing run off the main
     * thread; shut down in onDestroyView.
     */
    private lateinit var mCameraExecutor: ExecutorService
    /**
     * Holds the pending navigation launched after a save, so a newer capture or onDetach can
     * cancel it.
     */
    private var job: Job? = null

    private fun setupTakePicButton(view: View) {
        mTakePicViewIv = view.findViewById(R.id.iv_take_pic)
        mTakePicViewIv.setOnClickListener {
            // Only storage or media access is checked here; camera permission is handled in
            // onResume.
            if (!PermissionHelper.hasPermissions(context, permissions)) {
                val helper = PermissionHelper()
                helper.setRationaleTitle(
                    getString(
                        R.string.permission_request_title,
                        getString(R.string.permission_write_storage)
                    )
                )
                helper.setRationaleMessage(getString(R.string.flyme_internal_app_permission_media_visual_text))
                permissionHelper = helper
                // The request is made through the parent fragment with request code 100, so the
                // result is delivered there and not to this fragment.
                helper.requestPermissionsForFragment(
                    parentFragment,
                    permissions,
                    100
                )
            } else {
                // If the camera is not bound yet, imageCapture is null and the tap does nothing.
                imageCapture?.takePicture(mCameraExecutor, PictureCaptureCallback())
            }
        }
        // Runs after mBrightnessIv and mControlPanel are assigned in onViewCreated, because it
        // resizes both.
        updateLayoutHeights()
    }

    /**
     * Sets the heights of the shutter and brightness views from integer dp resources, then lets
     * the control panel recompute its own height.
     */
    private fun updateLayoutHeights() {
        val activity = activity as? MirrorNewActivity
        // Any other host activity leaves the layout untouched.
        activity ?: return
        val takePicParams = mTakePicViewIv.layoutParams as RelativeLayout.LayoutParams?
        val barParams = mBrightnessIv.layoutParams as RelativeLayout.LayoutParams?
        val config = resources.configuration
        val isFreeForm = DisplayUtils.isMzWindowMode(config)
        // Only a freeform window combined with gesture navigation uses the plain height resources;
        // every other combination uses the window-mode resources.
        if (isFreeForm && DeviceUtils.getNavBarInteractionMode(context) == DeviceUtils.NAV_BAR_MODE_GESTURE) {
            if (takePicParams != null) {
                takePicParams.height = DimensionUtils.dpToPx(resources.getInteger(R.integer.iv_take_pic_height))
            }
            // The params are assigned back even when unchanged, which asks the view to lay out
            // again.
            mTakePicViewIv.layoutParams = takePicParams
            if (barParams != null) {
                barParams.height = DimensionUtils.dpToPx(resources.getInteger(R.integer.iv_brightness_height))
            }
            mBrightnessIv.layoutParams = barParams
        } else {
            if (takePicParams != null) {
                takePicParams.height =
                    DimensionUtils.dpToPx(resources.getInteger(R.integer.iv_take_pic_height_window_mode))
            }
            mTakePicViewIv.layoutParams = takePicParams
            if (barParams != null) {
                barParams.height =
                    DimensionUtils.dpToPx(resources.getInteger(R.integer.iv_brightness_height_window_mode))
            }
            mBrightnessIv.layoutParams = barParams
        }
        mControlPanel.updateHeight()
    }

    private fun isLargeScreen(): Boolean {
        return DeviceUtils.isModelM2431() || DeviceUtils.isModelM2521() || DeviceUtils.isModelM2531()
    }

    /**
     * Runs on mCameraExecutor; every bitmap and file step happens there before hopping to the main
     * thread to navigate.
     */
    private inner class PictureCaptureCallback :
        ImageCapture.OnImageCapturedCallback() {
        override fun onCaptureSuccess(image: ImageProxy) {
            try {
                // The sensor-to-display rotation; the buffer bytes are not yet upright.
                val degree = image.imageInfo.rotationDegrees
                val photoFile =
                    createTimestampedFile(
                        outputDirectory,
                        "yyyy-MM-dd-HH-mm-ss-SSS",
                        ".jpg"
                    )
                Log.i(TAG, "degree: $degree photoFile : $photoFile !")
                // Copy out bytes from captured image
                val buffer = image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining())
                buffer[bytes]
                var bitmap: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // rotateBitmap recycles the decoded bitmap when it returns a new one, so only the
                // rotated result is used from here on.
                bitmap = rotateBitmap(bitmap, degree)
                // At 90 or 270 degrees the rotated image is mirrored left to right; at 0 or 180 it
                // is flipped top to bottom instead.
                var flippedBitmap: Bitmap = if (degree == 90 || degree == 270) {
                    mirrorHorizontally(bitmap)
                } else {
                    flipVertically(bitmap)
                }
                // On these models the orientation result is replaced by a left-right mirror of the
                // rotated bitmap.
                if (isLargeScreen()) {
                    flippedBitmap = mirrorHorizontally(bitmap)
                }
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Quality 100 gives the highest JPEG quality; the bytes are kept in memory so both
                // bitmaps can be released before the file write.
                flippedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                val newBytes = byteArrayOutputStream.toByteArray()
                flippedBitmap.recycle()
                bitmap.recycle()
                val output = FileOutputStream(photoFile)
                output.use {
                    it.write(newBytes)
                }
                // Closed only on the success path; an exception above skips straight to the log.
                image.close()
                // A fragment that is no longer added has no valid context or navigation target, so
                // the saved file is then neither scanned nor shown.
                if (isAdded) {
                    (context?.applicationContext ?: return).apply {
                        // If the folder selected is an external media directory, this is
                        // unnecessary but otherwise other apps will not be able to access our
                        // images unless we scan them using [MediaScannerConnection]
                        val mimeType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(photoFile.extension)
                        MediaScannerConnection.scanFile(
                            this,
                            arrayOf(photoFile.absolutePath),
                            arrayOf(mimeType)
                        ) { _, uri ->
                            Log.d(TAG, "Image capture scanned into media store: $uri")
                        }
                        // Cancelling the previous job keeps a quick second capture from queueing
                        // two viewer navigations.
                        job?.cancel()
                        // Navigation must run on the main thread, while this callback runs on the
                        // camera executor.
                        job = lifecycleScope.launch(Dispatchers.Main) {
                            mNavController.navigate(
                                CameraXFragmentDirections
                                    .actionCameraXToJpegViewer(photoFile.absolutePath)
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to write JPEG image to file", e)
            }
            super.onCaptureSuccess(image)
        }

        override fun onError(exception: ImageCaptureException) {
            super.onError(exception)
            Log.i(TAG, "takePicture onError exception : $exception")
        }
    }

    /**
     * Any failure while resolving the controller or navigating, such as no NavHost at
     * fragment_container, finishes the activity rather than leaving the camera screen without
     * permission.
     */
    private fun navigateToPermissions() {
        try {
            val activity = requireActivity()
            val navController = Navigation.findNavController(activity, R.id.fragment_container)
            val direction = CameraXFragmentDirections.actionCameraXToPermissions()
            navController.navigate(direction)
        } catch (_: Exception) {
            activity?.finish()
        }
    }

    /**
     * The provider arrives asynchronously; the listener runs on the main executor so it can touch
     * views and bind to this lifecycle.
     */
    private fun setUpCamera(context: Context) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            try {
                val processCameraProvider = cameraProviderFuture.get()
                mProvider = processCameraProvider
                if (processCameraProvider == null) {
                    return@addListener
                }

                // The mirror always uses the front camera
                val lensFacing = CameraSelector.LENS_FACING_FRONT
                // Get screen metrics used to setup camera for full screen resolution
                val metrics = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On R and later a missing activity throws here, and the catch below logs it
                    // and skips binding.
                    activity?.windowManager?.currentWindowMetrics?.bounds!!
                } else {
                    // Before R the display size fills an empty Rect.
                    Rect().also { activity?.windowManager?.defaultDisplay?.getRectSize(it) }
                }
                Log.i(TAG, "Screen metrics: ${metrics.width()} x ${metrics.height()}")

                // For example, a 1080 x 2400 window gives 16:9 and a 1200 x 1600 window gives 4:3;
                // both use cases get the same ratio so capture matches preview.
                val screenAspectRatio = getAspectRatioIndex(metrics.width(), metrics.height())
                Log.i(TAG, "Preview aspect ratio: $screenAspectRatio")

                // Needs the view attached to a display, which is why setUpCamera is called from
                // mViewFinder.post.
                val rotation = mViewFinder.display.rotation

                // build Preview UseCase for CameraX Surface
                val preview = Preview.Builder()
                    .setTargetAspectRatio(screenAspectRatio)
                    .setTargetRotation(rotation)
                    .build()

                // build ImageCapture UseCase for CameraX
                val imageCaptureBuilder = ImageCapture.Builder()
                    .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetAspectRatio(screenAspectRatio)
                    .setTargetRotation(rotation)
                // Stored in the field that the shutter listener reads; before this line taps do
                // nothing.
                imageCapture = imageCaptureBuilder.build()

                // Select the front camera
                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()

                // Must unbind the use-cases before rebinding them
                processCameraProvider.unbindAll()

                // bindToLifecycle with all the use-cases for CameraX to synchronise their
                // lifecycles and unbinds them automatically
                processCameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture
                )
                // Set before the surface provider is attached, so the first frames use the chosen
                // mode.
                mViewFinder.implementationMode =
                    if (mControlPanel.useApi31BlurDrawable) PreviewView.ImplementationMode.PERFORMANCE
                    else PreviewView.ImplementationMode.COMPATIBLE

                // Attach the viewfinder's surface provider to preview use case
                preview.setSurfaceProvider(mViewFinder.surfaceProvider)
            } catch (e: Exception) {
                Log.e(TAG, "Unable to setUpCamera", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Freeform and navigation mode can change with the configuration, so the heights are
        // recomputed.
        updateLayoutHeights()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_x_mirror, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Queued capture callbacks are not run once the executor has shut down.
        mCameraExecutor.shutdown()
    }

    override fun onDetach() {
        super.onDetach()
        // Stops a pending viewer navigation once the fragment has no host.
        job?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // With permission granted, any rationale from a storage request is dismissed; otherwise
        // the user is sent away before the camera matters.
        if (PermissionHelper.hasCameraPermission(context)) {
            permissionHelper?.dismissRationale()
        } else {
            navigateToPermissions()
        }
        // Waits 650 ms off the main thread, then hides the toolbar on the main thread; both
        // launches are tied to the view-independent lifecycleScope.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(650)
            lifecycleScope.launch(Dispatchers.Main) {
                with(activity) {
                    if (this is MirrorNewActivity) {
                        this.hideToolbarIfAllowed(false)
                    }
                }
            }
        }
    }

    /**
     * The order matters: the views and permissions must be set before the posted task runs
     * setupTakePicButton and setUpCamera.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mNavController = findNavController()
        mViewFinder = view.findViewById(R.id.view_finder)
        mControlPanel = view.findViewById(R.id.control_content)
        mBrightnessIv = view.findViewById(R.id.iv_brightness)
        val controlTop = view.findViewById<View>(R.id.control_top)
        // Built with the top control area and the brightness view and not kept in a field.
        MirrorBrightnessController(controlTop, mBrightnessIv)
        permissionHelper = PermissionHelper()
        permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                permission.READ_MEDIA_IMAGES,
                permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(permission.WRITE_EXTERNAL_STORAGE)
        }

        // Without an application context the method returns here, before the output folder,
        // executor and camera are set up.
        val context = view.context?.applicationContext ?: return

        outputDirectory = getOutputDirectory(context)
        mCameraExecutor = Executors.newSingleThreadExecutor()
        // Posting defers setup until the view finder is attached, so its display and layout params
        // are available.
        mViewFinder.post {
            setupTakePicButton(view)
            setUpCamera(context)
        }
    }

    /**
     * Hands the requested visibility to the panel's own animation.
     */
    fun setControlPanelVisibility(visibility: Int) {
        mControlPanel.animateVisibility(visibility)
    }

    /**
     * Reports the control panel's isRunning() result.
     */
    fun isControlPanelShowing(): Boolean {
        return mControlPanel.isRunning()
    }

    companion object {
        /**
         * Log tag shared by every message in this class.
         */
        private const val TAG = "juno"

        /**
         * Used to create a timestamped file
         *
         * @param baseFolder File directory in which to create the file
         * @param format     Expected format of output
         * @param extension  Suffix of the output
         * @return constructed [File] object based on the input parameters
         */
        private fun createTimestampedFile(
            baseFolder: File,
            format: String,
            extension: String
        ) = File(
            baseFolder,
            SimpleDateFormat(format, Locale.US).format(System.currentTimeMillis()) + extension
        )

        /**
         *  Detecting the most suitable ratio for dimensions provided in @params by counting absolute
         *  of preview ratio to one of the provided values.
         *
         *  @param width - preview width
         *  @param height - preview height
         *  @return suitable aspect ratio
         */
        fun getAspectRatioIndex(width: Int, height: Int): Int {
            // Always at least 1, so portrait and landscape sizes give the same ratio.
            val previewRatio: Double =
                max(width, height).toDouble() / min(width, height)
            // Ties go to 4:3 because the comparison uses less-or-equal.
            if (abs(previewRatio - 4.0 / 3) <= abs(previewRatio - 16.0 / 9)) {
                return AspectRatio.RATIO_4_3
            }
            return AspectRatio.RATIO_16_9
        }

        /**
         * Scales x by -1 and lets createBitmap place the result back in view, so the copy has the
         * same size but its columns are reversed; a null input throws.
         */
        fun mirrorHorizontally(bmp: Bitmap?): Bitmap {
            val width = bmp!!.width
            val height = bmp.height
            val matrix = Matrix()
            val mirrorY = floatArrayOf(
                -1f, 0f, 0f,
                0f, 1f, 0f,
                0f, 0f, 1f
            )
            matrix.setValues(mirrorY)
            return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true)
        }

        /**
         * Scales y by -1, reversing the rows in a new bitmap of the same size; a null input
         * throws.
         */
        fun flipVertically(bmp: Bitmap?): Bitmap {
            val width = bmp!!.width
            val height = bmp.height
            val matrix = Matrix()
            val mirrorY = floatArrayOf(
                1f, 0f, 0f,
                0f, -1f, 0f,
                0f, 0f, 1f
            )
            matrix.setValues(mirrorY)
            return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true)
        }

        /** Use external media if it is available, our app's file directory otherwise */
        fun getOutputDirectory(context: Context): File {
            // The folder is named after the app and created inside the first external media
            // directory, if there is one.
            val mediaDir = context.externalMediaDirs.firstOrNull()?.let {
                File(it, context.resources.getString(R.string.app_name)). apply { mkdirs() }
            }
            // Falls back to internal app storage when there is no external media directory or the
            // folder could not be created.
            return if (mediaDir != null && mediaDir.exists())
                mediaDir else context.filesDir
        }


        /**
         * A 90 or 270 degree rotation swaps width and height, so a 4000 x 3000 source becomes 3000
         * x 4000.
         */
        fun rotateBitmap(src: Bitmap?, degrees: Int): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(degrees.toFloat())

            val rotatedBitmap = Bitmap.createBitmap(src!!, 0, 0, src.width, src.height, matrix, true)
            // createBitmap may hand back the source itself, for example at 0 degrees; recycling it
            // then would leave the caller holding a recycled bitmap.
            if (rotatedBitmap != src) {
                // 如果旋转后的Bitmap不是原始Bitmap的引用，则回收原始Bitmap
                src.recycle()
            }
            return rotatedBitmap
        }
    }
}
