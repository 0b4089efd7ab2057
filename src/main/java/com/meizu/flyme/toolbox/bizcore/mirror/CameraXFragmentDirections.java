/*
 * Builds navigation directions for leaving the camera screen. One action to the permissions screen
 * carries no arguments. Another action goes to the JPEG viewer and carries a file path. It stores
 * the path in a map under "file_path" and copies it into a Bundle when navigation asks for the
 * arguments. equals and hashCode compare the path and the action id, so two directions to the same
 * file are equal.
 */
package com.meizu.flyme.toolbox.bizcore.mirror;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.meizu.flyme.toolbox.R;

import java.util.HashMap;

public class CameraXFragmentDirections {

    @NonNull
    public static NavDirections actionCameraXToPermissions() {
        return new ActionOnlyNavDirections(R.id.action_camera_x_to_permissions);
    }

    @NonNull
    public static ActionCameraXToJpegViewer actionCameraXToJpegViewer(@NonNull String filePath) {
        return new ActionCameraXToJpegViewer(filePath);
    }

    public static class ActionCameraXToJpegViewer implements NavDirections {
        /**
         * Raw map keyed by argument name; only "file_path" is ever put, and only by the
         * constructor.
         */
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        private ActionCameraXToJpegViewer(@NonNull String filePath) {
            // The @NonNull annotation does not stop a null at run time, so a null path fails here
            // rather than later when the Bundle is read.
            if (filePath == null) {
                throw new IllegalArgumentException("Argument \"file_path\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("file_path", filePath);
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // The key is always present after construction, so the Bundle always holds the path as
            // a String.
            if (arguments.containsKey("file_path")) {
                String filePath = (String) arguments.get("file_path");
                __result.putString("file_path", filePath);
            }
            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_camera_x_to_jpeg_viewer;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            ActionCameraXToJpegViewer that = (ActionCameraXToJpegViewer) object;
            // Directions are unequal if only one of them holds a path; after that, paths are
            // compared null-safely and then action ids.
            if (arguments.containsKey("file_path") != that.arguments.containsKey("file_path")) {
                return false;
            }
            if (getFilePath() != null ? !getFilePath().equals(that.getFilePath()) : that.getFilePath() != null) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // With path "a" (hash 97) this gives 31 + 97 = 128, and the next line gives 31 * 128 +
            // actionId = 3968 + actionId.
            result = 31 * result + (getFilePath() != null ? getFilePath().hashCode() : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionCameraXToJpegViewer(actionId=" + getActionId() + "){" +
                    "filePath=" + getFilePath() + "}";
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public String getFilePath() {
            return (String) arguments.get("file_path");
        }
    }
}
