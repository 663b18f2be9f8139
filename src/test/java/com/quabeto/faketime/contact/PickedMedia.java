/*
 * A test content provider that serves the files registered through pick under a fixed authority,
 * as a document picker's source would. It answers type, display-name and size queries, and
 * read-only opens, for the URI's last path segment. Files are kept in static maps keyed by file
 * name, so a later pick of a file with the same name replaces the earlier entry. The nested shadow
 * replaces the platform video decoder with a fixed 2 s duration and grey 160×120 frames up to that
 * time.
 */
package com.quabeto.faketime.contact;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the document picker's source: serves the files a test picks, with their type and
 * size, as a content provider does.
 */
public class PickedMedia extends ContentProvider {
    private static final String AUTHORITY = "com.quabeto.faketime.test.picked";
    /**
     * Keyed by file name, which is also the URI's last segment. They are static so that the
     * provider instance Robolectric creates sees what pick stored.
     */
    private static final Map<String, File> files = new HashMap<>();
    private static final Map<String, String> types = new HashMap<>();

    /** The picker's answer when the user picks file, of the given type. */
    static Intent pick(File file, String type) {
        // Registers the provider under the authority on each pick, so the editor's content
        // resolver can reach it.
        Robolectric.setupContentProvider(PickedMedia.class, AUTHORITY);
        files.put(file.getName(), file);
        types.put(file.getName(), type);
        return new Intent().setData(Uri.parse("content://" + AUTHORITY + "/" + file.getName()));
    }

    /** Stands in for the platform's video decoder: every video lasts 2 s and shows a grey frame, none past its end. */
    @Implements(MediaMetadataRetriever.class)
    public static class VideoDecoder extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected String extractMetadata(int key) {
            // Only the duration key is answered, with 2000 ms; every other key gives null.
            return key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "2000" : null;
        }

        @Override
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // Beyond 2 000 000 µs, the clip's 2 s end, no frame is returned.
            if (timeUs > 2_000_000)
                return null;
            Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF808080);
            return frame;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Expects a name registered through pick; the single row gives the display name and the
        // byte length the editor checks against its size limits.
        File file = files.get(uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the registered file read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(files.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writes are not supported: insert returns null, and delete and update change nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
