/*
 * Static helpers that read images from file paths or content uris, download them over HTTP, and
 * blur them. getImageSize decodes only the bounds. loadBitmapScaledToWidth uses that size to pick
 * a sample size, then opens the stream again to decode the pixels.
 */
package net.brivabex.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {

    /**
     * A uri without a scheme is a plain file path; any other goes through the content resolver.
     */
    private static InputStream open(Context context, Uri uri) throws IOException {
        if (uri.getScheme() == null)
            return new FileInputStream(uri.getPath());
        return context.getContentResolver().openInputStream(uri);
    }

    public static ImageSize getImageSize(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return new ImageSize(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the image, sampled down by powers of two while it stays at least width wide, and
     * scales it to width, keeping its aspect ratio.
     */
    public static Bitmap loadBitmapScaledToWidth(Context context, Uri uri, int width) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int imageWidth = getImageSize(context, uri).getWidth();
        // Take a width of 1000 and a target of 300. 1000/2 = 500 is still at least 300, so the
        // sample size becomes 2; 1000/4 = 250 falls short and the loop stops, so the image decodes
        // about 500 wide.
        while (imageWidth / (options.inSampleSize * 2) >= width)
            options.inSampleSize *= 2;
        Bitmap bitmap;
        // The bounds decode used up its stream, so the pixels come from a freshly opened one.
        try (InputStream in = open(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null)
            throw new IOException("not an image: " + uri);
        // Height follows the decoded aspect ratio: 500x750 scaled to 300 wide gives 450. It is at
        // least 1, so a very flat image still yields a valid bitmap.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap downloadBitmap(Context context, String url) throws IOException {
        // This blocks on the network, so callers must be off the main thread, where Android
        // rejects network access.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("not an image: " + url);
            return bitmap;
        } finally {
            // Runs on success and on failure, including the not-an-image case.
            connection.disconnect();
        }
    }

    /**
     * A blurred copy of the bitmap, scaled by scale. Two box blurs per direction give the
     * triangular weights of a stack blur of the given radius.
     */
    public static Bitmap stackBlur(Bitmap source, float scale, int radius) {
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        // Shrinking first cuts the blur's work. The mutable ARGB_8888 copy is what setPixels needs
        // to write into.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, w, h, radius, true);
            boxBlur(pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] pixels, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w, length = horizontal ? w : h;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            // Each line is copied out first, so the averages read unblurred values rather than
            // ones already written in this pass.
            for (int i = 0; i < length; i++)
                line[i] = pixels[horizontal ? l * w + i : i * w + l];
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts the pixels it actually covers.
                // With radius 2, pixel 0 averages pixels 0 to 2 with n = 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
                    int p = line[k];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                pixels[horizontal ? l * w + i : i * w + l] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
