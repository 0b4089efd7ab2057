package app.magnifier;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.meizu.flyme.toolbox.R;

/**
 * Navigation actions that leave the magnifier screen.
 */
public class MagnifierFragmentDirections {

    @NonNull
    public static NavDirections actionMagnifierToPermissionsCheck() {
        // This action carries no arguments.
        return new ActionOnlyNavDirections(R.id.action_magnifier_to_permissions_check);
    }
}
