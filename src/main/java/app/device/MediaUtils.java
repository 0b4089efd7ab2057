/*
 * Deletes image files and shares images through the system chooser. deleteMediaFile first tries to
 * remove the MediaStore image row that matches the path and falls back to deleting the file
 * itself. shareImage wraps the path in a FileProvider content uri on N and later, gives matching
 * receivers read and write access, and launches a chooser.
 */
package app.device;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.meizu.flyme.toolbox.R;

import java.io.File;
import java.util.HashMap;

public class MediaUtils {
    private static HashMap<Integer, String> orientationCodes;

    static {
        orientationCodes = new HashMap<>();
        // 1 = 不做旋转.
        orientationCodes.put(0, "1");
        //  6 = 顺时针旋转 90 度.
        orientationCodes.put(90, "6");
        //  3 = 顺时针旋转 180 度.
        orientationCodes.put(180, "3");
        //  8 = 顺时针旋转 270 度.
        orientationCodes.put(270, "8");
    }

    /**
     * Grants read and write access on the uri to each package that can handle the intent. Any
     * failure is printed and swallowed, so sharing goes on regardless.
     */
    private static void grantSharePermissions(Context context, Intent intent, Uri uri) {
        try {
            context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .forEach(resolveInfo -> {
                        context.grantUriPermission(resolveInfo.activityInfo.packageName,
                                uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null context. When no image row matches the path, the file is deleted
     * directly; otherwise success means exactly one row was removed by its id.
     */
    public static boolean deleteMediaFile(Context appCtx, String filePath) {
        boolean deleted = false;
        if (appCtx == null) {
            return false;
        }
        ContentResolver resolver = appCtx.getApplicationContext().getContentResolver();
        // Matches the _data column against the full path and fetches only _id, which is read below
        // as column 0.
        Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{filePath}, null);
        try {
            if (null == cursor || !cursor.moveToFirst()) {
                deleted = new File(filePath).delete();
            } else {
                long id = cursor.getLong(0);
                int deleteCount = resolver.delete(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null);
                deleted = deleteCount == 1;
            }
        } finally {
            // The cursor is closed on every path, including when the delete throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return deleted;
    }

    /**
     * Does nothing for a null context or a null or empty path; whether the file exists is not
     * checked.
     */
    public static void shareImage(Context context, String path) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File imageFile = new File(path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        Uri fileUri;
        // From N on, the file is shared as a FileProvider content uri. The authority is the
        // package name plus ".fileprovider" and must match a provider declared for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + ".fileprovider";
            fileUri = FileProvider.getUriForFile(context, authority, imageFile);
            intent.setClipData(new ClipData(null, new String[]{"image/*"}, new ClipData.Item(null, null, null, fileUri)));
            // The grants are made before startActivity, so the chosen receiver can already open
            // the content uri.
            grantSharePermissions(context, intent, fileUri);
        } else {
            // Below N a plain file uri is shared.
            fileUri = Uri.fromFile(imageFile);
        }
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        context.startActivity(Intent.createChooser(intent,
                context.getResources().getString(R.string.share_to_title)));
    }

}
