/*
 * Draws a contact's main photo as a rounded square and puts a blurred copy of it in a background
 * view. renderRoundPhoto decodes through PhotoLoader.loadBitmap on the calling thread and leaves
 * both views unchanged when that returns null.
 */
package com.quabeto.faketime.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.quabeto.faketime.contact.Contact;

import net.brivabex.bitmap.BitmapUtil;

public class RoundPhotoRenderer {

    public static void renderRoundPhoto(Context context,
                                        ImageView profileView,
                                        ImageView profileRoundBg,
                                        Contact callRecord) {
            Bitmap bitmap = PhotoLoader.loadBitmap(context, callRecord);
            if (bitmap != null) {
                // The photo is center-cropped to 280x280 pixels and drawn with 10-pixel corner
                // radii; the BitmapShader with CLAMP paints the cropped image into the rounded
                // rectangle.
                int size = 280;
                int corner = 10;
                Bitmap extractThumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                Bitmap canvasBitmap = Bitmap.createBitmap(size, size, extractThumbnail.getConfig());

                Canvas canvas = new Canvas(canvasBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                Shader mShader = new BitmapShader(extractThumbnail, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                paint.setShader(mShader);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                canvas.drawRoundRect(new RectF(0, 0, size, size), corner, corner, paint);
                profileView.setImageBitmap(canvasBitmap);

                // The background gets a stack-blurred copy of the rounded result, not of the
                // original photo.
                profileRoundBg.setImageBitmap(BitmapUtil.stackBlur(canvasBitmap, 1f, 4));
            }
    }
}
