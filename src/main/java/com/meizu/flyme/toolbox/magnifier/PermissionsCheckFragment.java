/*
 * Asks for the camera permission and navigates back to the magnifier once it is granted. onCreate
 * prepares the rationale title and message. onResume requests the permission with request code 100
 * and navigates at once when the helper reports it is already held. onRequestPermissionsResult
 * navigates on a grant and finishes the activity otherwise. onPause dismisses any rationale the
 * helper is showing.
 */
package com.meizu.flyme.toolbox.magnifier;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.magnifier.PermissionsCheckFragmentDirections;

import com.meizu.flyme.toolbox.R;

import app.device.PermissionHelper;

public class PermissionsCheckFragment extends Fragment {
    private PermissionHelper permissionRequest;

    private void navigateOnPermissionGranted() {
        NavController controller = Navigation.findNavController(
                requireActivity(), R.id.fragment_container);
        controller.navigate(PermissionsCheckFragmentDirections.actionPermissionsCheckToMagnifier());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionRequest = new PermissionHelper()
            .setRationaleTitle(getString(
                R.string.permission_request_title, getString(R.string.permission_camera)))
            .setRationaleMessage(getString(R.string.flyme_internal_app_permission_camera_text));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (permissionRequest != null) {
            permissionRequest.dismissRationale();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Only the first result is checked, under the request code 100 used in onResume. Any other
        // outcome closes the activity, including an empty result from an interrupted request.
        if (requestCode == 100 &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            navigateOnPermissionGranted();
        } else {

            Log.d("PermissionsCheckFragment", "Magnifier request permission failed and finish.");

            Activity activity = getActivity();

            if (activity != null) activity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume. A true return means nothing needs asking, so navigation happens
        // without waiting for a result callback.
        if (permissionRequest != null) {
            if (permissionRequest.requestPermissionsForFragment(
                    this, PermissionHelper.CAMERA_PERMISSIONS, 100)) {
                navigateOnPermissionGranted();
            }
        }
    }
}
