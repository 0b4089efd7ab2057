package app.magnifier;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.meizu.flyme.toolbox.R;

/**
 * Navigation actions that leave the magnifier's permission step.
 */
public class PermissionsCheckFragmentDirections {

    @NonNull
    public static NavDirections actionPermissionsCheckToMagnifier() {
        // This action carries no arguments.
        return new ActionOnlyNavDirections(R.id.action_permissions_check_to_magnifier);
    }
}
