/*
 * Turns an album Uri into a file path: file Uris use their own path, content Uris use a
 * media-store DATA lookup, and any other scheme yields "".
 */
package com.telnero.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PhotoFromPhotoAlbum {

    /**
     * 相册所选图像的文件路径：content 类型经媒体库查询，file 类型直接取路径；找不到时为 ""
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String path = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // try-with-resources closes the cursor; a null cursor or an empty result leaves path
            // null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (IllegalArgumentException | SecurityException e) {
                path = null;
            }
        }
        return path == null ? "" : path;
    }
}
