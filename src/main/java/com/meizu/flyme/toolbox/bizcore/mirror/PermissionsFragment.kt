/*
 * Gates entry to the camera screen: it asks for the camera permission plus media or storage
 * permissions. Once the camera permission is held it navigates to the camera destination;
 * otherwise it finishes the activity. The check runs on every onResume, so returning from the
 * system dialog or settings retries it. onRequestPermissionsResult handles request code 10 from
 * that same call.
 */
package com.meizu.flyme.toolbox.bizcore.mirror

import android.Manifest
import android.os.Build
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.meizu.flyme.toolbox.R

import app.device.PermissionHelper

import app.mirror.PermissionsDirections

class PermissionsFragment : Fragment() {

    private var permissionRequest: PermissionHelper? = null

    private var permissions: Array<String>? = null

    /**
     * Any exception from navigation, such as a missing nav controller, finishes the activity
     * instead of leaving it on this empty screen.
     */
    private fun navigateToCamera() {
        try {
            Navigation.findNavController(
                requireActivity(),
                R.id.fragment_container
            ).navigate(PermissionsDirections.actionPermissionsToCameraX())
        } catch (e: Exception) {
            activity?.finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val helper = PermissionHelper().apply {
            setRationaleTitle(getString(R.string.permission_request_title, getString(R.string.permission_camera)))
            setRationaleMessage(getString(R.string.flyme_internal_app_permission_camera_text))
        }
        permissionRequest = helper
        // Android 13 and later split media access into READ_MEDIA_IMAGES and READ_MEDIA_VIDEO,
        // while earlier versions ask for WRITE_EXTERNAL_STORAGE.
        permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
        } else {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        helper.setRationaleMessage(getString(R.string.flyme_internal_app_permission_camera_text))
    }

    override fun onPause() {
        super.onPause()
        // Closes any rationale the helper is showing when the fragment leaves the foreground.
        permissionRequest?.dismissRationale()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 10) {
            // Only the camera permission is checked, so media or storage can be denied and
            // navigation still proceeds. Empty grant results, as when the request is cancelled,
            // finish the activity.
            if (grantResults.isNotEmpty() && PermissionHelper.hasCameraPermission(context)) {
                Navigation.findNavController(
                    requireActivity(),
                    R.id.fragment_container
                ).navigate(PermissionsDirections.actionPermissionsToCameraX())
            } else {
                activity?.finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!PermissionHelper.hasCameraPermission(context)) {
            // Navigates right away only when the helper returns true; any other result leaves
            // navigation to onRequestPermissionsResult or a later resume.
            if (permissionRequest?.requestPermissionsForFragment(
                    this, permissions,
                    10
                ) == true
            ) {
                navigateToCamera()
            }
        } else {
            navigateToCamera()
        }
    }
}
