package app.mirror;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.meizu.flyme.toolbox.R;

/**
 * Navigation actions that leave the permissions screen.
 */
public class PermissionsDirections {

    @NonNull
    public static NavDirections actionPermissionsToCameraX() {
        // This action carries no arguments.
        return new ActionOnlyNavDirections(R.id.action_permissions_to_camera_x);
    }
}
