/*
 * Reads the viewer's one required argument from a navigation Bundle, keeps it in a map keyed by
 * argument name, and writes it back with toBundle; equals and hashCode go by that value alone.
 */
package app.mirror;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Arguments of the jpeg_viewer destination: the path of the photo under "file_path".
 */
public class ImageViewerArgs implements NavArgs {
    private final HashMap arguments = new HashMap();

    private ImageViewerArgs() {
    }

    /**
     * Called by navArgs() through reflection, with the destination's arguments.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static ImageViewerArgs fromBundle(@NonNull Bundle bundle) {
        ImageViewerArgs __result = new ImageViewerArgs();
        // Set before any read so unparcelled values use this class's loader.
        bundle.setClassLoader(ImageViewerArgs.class.getClassLoader());
        // A missing key and a null value both throw IllegalArgumentException, so every instance
        // built here holds a non-null path.
        if (bundle.containsKey("file_path")) {
            String filePath = bundle.getString("file_path");
            if (filePath == null) {
                throw new IllegalArgumentException("Argument \"file_path\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("file_path", filePath);
        } else {
            throw new IllegalArgumentException("Required argument \"file_path\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @NonNull
    public String getImagePath() {
        return (String) arguments.get("file_path");
    }

    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        // The constructor is private and fromBundle always stores the key or throws, so every
        // instance carries it here.
        if (arguments.containsKey("file_path")) {
            __result.putString("file_path", getImagePath());
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ImageViewerArgs that = (ImageViewerArgs) object;
        // Presence is compared first, then the paths with equals.
        if (arguments.containsKey("file_path") != that.arguments.containsKey("file_path")) {
            return false;
        }
        return getImagePath() != null ? getImagePath().equals(that.getImagePath()) : that.getImagePath() == null;
    }

    @Override
    public int hashCode() {
        // Equal paths give equal hashes, as equals requires.
        return 31 + (getImagePath() != null ? getImagePath().hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ImageViewerArgs{filePath=" + getImagePath() + "}";
    }
}
