/*
 * Resolves a Uri to a file system path and writes a Bitmap to a file as JPEG. getFilePath returns
 * null when neither the Uri path nor the media DATA column yields a path, and saveBitmap reports
 * failure by returning false.
 */
package net.brivabex.file;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.brivabex.util.Logger;

public class FileUtil {
    public static String getFilePath(Context ctx, Uri uri) {
        String filePath = null;
        String uriPath = uri.getPath();
        // A Uri whose path already exists on disk is returned as is, skipping the content
        // resolver.
        if (new File(uriPath).exists()) {
            return uriPath;
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};

            Cursor cursor = ctx.getContentResolver().query(uri, projection,
                    null, null, null);
            if (cursor != null) {
                int columnIndex = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);

                // A missing DATA column gives -1 and an empty cursor fails moveToFirst; both leave
                // filePath null. Only the first row is read.
                if (columnIndex >= 0 && cursor.moveToFirst())
                    filePath = cursor.getString(columnIndex);
                cursor.close();
            }
        }
        return filePath;
    }

    public static boolean saveBitmap(Bitmap bm, File destinationFile) {
        FileOutputStream fos = null;
        boolean successed = false;
        try {
            fos = new FileOutputStream(destinationFile);
            // Uses quality 90 of 100, and the return value of compress becomes the result.
            successed = bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
        } catch (Exception ex) {
            Logger.error("FileUtil", "save bitmap to file failed " + destinationFile.getAbsolutePath(), ex);
            // the exception is created but not thrown; the method reports failure by returning false
            new IOException(ex);
        } finally {
            // Closing in finally releases the stream on both paths; a failure to close is ignored
            // and does not change the result.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return successed;
    }
}
