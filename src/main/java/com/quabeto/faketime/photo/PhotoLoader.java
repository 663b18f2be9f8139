/*
 * Reads a contact's media for display and comparison. setPhoto decodes in the background through
 * PhotoLoadTask, creating a shared PhotoLoader on first use, and may write a thumbnail file and
 * save the contact on the way; showPhoto and loadBitmap decode on the calling thread.
 * isContactChanged compares two contacts of the same source field by field, and hasLocalPhoto and
 * hasContactVideo check whether media can be shown. Errors while decoding are caught, logged and
 * shown as a toast rather than thrown.
 */
package com.quabeto.faketime.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.Photo;
import com.quabeto.faketime.contact.Video;
import com.quabeto.faketime.database.ContactDatabase;

import net.brivabex.bitmap.BitmapUtil;
import net.brivabex.file.FileUtil;
import net.brivabex.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Static helpers that load or show a contact's main photo. For drm and user contacts the photo's
 * file path is used. For asset contacts a drawable resource id is used.
 */
public class PhotoLoader {


    /**
     * Created lazily by setPhoto; an instance is needed because PhotoLoadTask is an inner class
     * bound to one.
     */
    static PhotoLoader instance;


    /**
     * Decodes the main photo on the calling thread; returns null for a drm or user contact with no
     * photo, no path or no file, and for sources outside the switch.
     */
    public static Bitmap loadBitmap(Context context, Contact record) {
        final Photo photo = record.getMainPhoto();

        Bitmap bitmap = null;
        try {
            switch (record.getSource()) {
                case drm:
                case user:
                    // Only files already on the device are decoded.
                    String uri = photo == null ? null :
                            photo.getFilePath() != null ? photo.getFilePath() : null;



                    if (uri != null) {
                        File file = new File(uri);
                        if (file.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            bitmap = BitmapFactory.decodeFile(uri);
                        }

                    }
                    break;
                case asset:
                    // The drawable id is whatever ContactDatabase.getPhotoResource returns for the
                    // main photo.
                    bitmap = BitmapFactory.decodeResource(context.getResources(), ContactDatabase.getPhotoResource(context,record.getMainPhoto()));
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            final String msg = "Ohhh " + ex.getMessage();
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Logger.debug("ContactUtil", "setPhoto", ex);
        }
        return bitmap;
    }

    /**
     * -1 means no placeholder, so a failed load leaves the view's current image in place.
     */
    public static void setPhotoDefault(Context context, ImageView view, Contact record) {
        setPhoto(context, view, -1, record);
    }

    public static void setPhoto(Context context, ImageView view, int placeholderRes, Contact record) {

        if( instance == null)
            instance = new PhotoLoader();


        // Views that are null or GONE are skipped; INVISIBLE ones still load.
        if (view == null || view.getVisibility() == View.GONE)
            return;

        // Each call starts a new task, since an AsyncTask executes only once.
        instance.loadPhotoAsync(context, view, placeholderRes, record);
    }


    /**
     * Throws IllegalArgumentException when the two sources differ. Name and number are compared
     * first, then the photo count and each photo by index, then the video count and each video by
     * index, so the same files in another order count as changed. Once changed is true the
     * per-item loops are skipped or left early.
     */
    public static boolean isContactChanged(Context context, Contact a, Contact b) {
        if (!a.getSource().equals(b.getSource()))
            throw new IllegalArgumentException("Source difference!"+a.getSource());

        boolean changed = false;

        changed = !a.getName().equals(b.getName());
        changed |= !a.getNumber().equals(b.getNumber());

        List<Photo> aPhotos = a.getPhotos();
        List<Photo> bPhotos = b.getPhotos();
        if( aPhotos.size() != bPhotos.size() )
            changed |= true;

        if( !changed )
        for (int i = 0; i < aPhotos.size(); i++) {
            Photo ap = aPhotos.get(i);
            Photo bp = bPhotos.get(i);
            switch (a.getSource()) {
                case drm:
                case user:
                    // Both photos' file paths must be non-null here.
                    changed |= !ap.getFilePath().equals(bp.getFilePath());
                    break;
                case asset:
                    // Asset photos compare by their resolved raw resource id.
                    changed |= ap.resolveRaw(context) != bp.resolveRaw(context);
                    break;
                default:
                    break;
            }
            if( changed )
                break;
        }


        List<Video> aVideos = a.getVideos();
        List<Video> bVideos = b.getVideos();
        if( aVideos.size() != bVideos.size() )
            changed |= true;

        if( !changed )
        for (int i = 0; i < aVideos.size(); i++) {
            Video avd = aVideos.get(i);
            Video bvd = bVideos.get(i);
            switch (a.getSource()) {
                case drm:
                case user:
                    // Paths are trimmed and null counts as empty before comparing, so "a.mp4 "
                    // matches "a.mp4".
                    changed |= !(avd.getFilePath()==null?"":avd.getFilePath().trim()).equals(bvd.getFilePath()==null?"":bvd.getFilePath().trim());
                    break;
                case asset:
                    // Asset videos compare by raw resource id.
                    changed |= avd.getRaw() != bvd.getRaw();
                    break;
                default:
                    break;
            }
            if( changed )
                break;
        }
        return changed;
    }

    /**
     * True for an asset contact with a main photo, or a drm/user contact whose main photo file
     * path names an existing file. With no main photo it returns false.
     */
    public static boolean hasLocalPhoto(Contact record) {
        final Photo photo = record.getMainPhoto();
        if( photo!=null )
        switch (record.getSource()) {
            case drm:
            case user:
                String uri = photo.getFilePath();
                if (uri != null) {
                    File file = new File(uri);
                    if (file.exists()) {
                        return true;
                    }
                }
                break;
            case asset:
                return true;
            default:
                break;
        }
        return false;
    }


    public static void showPhotoDefault(Context context, ImageView view, Contact record) {
        showPhoto(context, view, -1, record);
    }

    /**
     * Decodes on the calling thread, unlike setPhoto.
     */
    public static void showPhoto(Context context, ImageView view, int placeholder, Contact record) {
        if (view == null || view.getVisibility() == View.GONE)
            return;
        Bitmap bitmap = null;

        final Photo photo = record.getMainPhoto();

        try {
            switch (record.getSource()) {
                case drm:
                case user:
                    String uri = photo == null ? null :
                            photo.getFilePath() != null ? photo.getFilePath() : null;


                    if (uri != null) {
                        File file = new File(uri);
                        if (file.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size of 2 halves width and height: a 2000x1500 photo
                            // decodes as 1000x750, a quarter of the pixels.
                            options.inSampleSize = 2;
                            bitmap = BitmapFactory.decodeFile(uri, options);
                        }
                    }
                    if (bitmap != null)
                        view.setImageBitmap(bitmap);
                    else {
                        // Without a decoded bitmap the placeholder is shown, or
                        // R.drawable.userprofile when placeholder is -1.
                        view.setImageResource(placeholder == -1 ? R.drawable.userprofile : placeholder);
                    }
                    break;
                case asset:
                    // Asset contacts show the drawable id straight from
                    // ContactDatabase.getPhotoResource.
                    view.setImageResource(ContactDatabase.getPhotoResource(context,record.getMainPhoto()));
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            final String msg = "Ohhh " + ex.getMessage();
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Logger.debug("ContactUtil", "setPhoto", ex);
        }
    }

    /**
     * True for asset contacts with a main video, or drm/user contacts whose video path exists.
     */
    public static boolean hasContactVideo(Contact record) {
        Video video = record.getMainVideo();
        if (video != null) {
            switch (record.getSource()) {
                case drm:
                case user:
                    String uri = video.getFilePath();
                    if (uri != null) {
                        File file = new File(uri);
                        if (file.exists()) {
                            return true;
                        }
                    }
                    break;
                case asset:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }


    /**
     * One task per load, created through the shared instance because it is an inner class.
     */
    class PhotoLoadTask extends AsyncTask {
        /**
         * Held weakly so a pending load does not keep a discarded view alive; applyBitmap drops
         * the result once the view has been collected.
         */
        private final WeakReference<ImageView> viewRef;
        private Context context;
        /**
         * Set in the background by loadPhoto and read in applyBitmap; AsyncTask runs onPostExecute
         * after doInBackground returns, so the value is there by then.
         */
        private Contact callRecord;
        private int placeholderRes = -1;

        public PhotoLoadTask(Context context, ImageView view, int placeholderRes) {
            this.viewRef = new WeakReference<ImageView>(view);
            this.context = context;
            this.placeholderRes = placeholderRes;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPhoto((Contact[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            applyBitmap((Bitmap) bitmap);
        }

        //이미지를 백그라운드 쓰레드에서 가져온다.
        protected Bitmap loadPhoto(Contact... params) {
            callRecord = params[0];

            Bitmap bitmap = null;
            try {
                switch (callRecord.getSource()) {
                    case drm:
                    case user:
                        Photo photo = callRecord.getMainPhoto();
                        String thmbpath = photo == null ? null :
                                photo.getFileThumbPath() != null ? photo.getFileThumbPath() : null;

                        // With a full-size path but no thumbnail, the image is scaled to 400
                        // pixels wide, saved as "<uid>tmb.jpg" in the video directory, and the
                        // contact is saved with that thumbnail path so later loads read the small
                        // file; this time the scaled bitmap is used directly.
                        if (photo != null && thmbpath == null && photo.getFilePath() != null) {
                            bitmap = BitmapUtil.loadBitmapScaledToWidth(context,
                                    Uri.parse(photo.getFilePath()),
                                    400);
                            File file = new File(ContactDatabase.getVideoDir(context) + File.separator + photo.getUid() + "tmb" + ".jpg");
                            FileUtil.saveBitmap(bitmap, file);
                            photo.setFileThumbPath(file.getAbsolutePath());

                            ContactDatabase db = new ContactDatabase(context);
                            db.saveContact(callRecord, callRecord.getSource());
                            db.close();

                        }
                        // Otherwise an existing thumbnail file is decoded; a missing one leaves
                        // bitmap null and applyBitmap falls back to the placeholder.
                        if (bitmap == null && photo != null) {
                            if (thmbpath != null) {
                                File thumbfile = new File(thmbpath);
                                if (thumbfile.exists()) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();

                                    // Thumbnails are decoded as-is, other images are downsampled.
                                    if (thmbpath.indexOf("tmb") == -1)
                                        options.inSampleSize = 2;
                                    bitmap = BitmapFactory.decodeFile(thmbpath, options);
                                }
                            }
                        }
                        break;
                    // Asset contacts return null here; applyBitmap sets their drawable resource
                    // instead.
                    default:
                        break;

                }

            } catch (Exception ex) {
                final String msg = "Ohhh " + ex.getMessage();
                // This runs in the background: the toast is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });
                Logger.debug("ContactUtil", "setPhoto", ex);
            }
            return bitmap;
        }

        //백그라운드에서 가져온 이미지를 메인 UI쓰레드에서 보여준다.
        protected void applyBitmap(Bitmap bitmap) {
            if (viewRef != null) {
                ImageView view = viewRef.get();
                try {
                    if (view != null) {
                        // Runs on the main thread: drm and user contacts get the bitmap, or the
                        // placeholder if one was given, and asset contacts get their drawable
                        // resource.
                        switch (callRecord.getSource()) {
                            case drm:
                            case user:
                                if (bitmap != null)
                                    view.setImageBitmap(bitmap);
                                else {
                                    if (placeholderRes != -1)
                                        view.setImageResource(placeholderRes);
                                }
                                break;
                            case asset:
                                view.setImageResource(ContactDatabase.getPhotoResource(context,callRecord.getMainPhoto()));
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception ex) {
                    final String msg = "Ohhh " + ex.getMessage();
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    Logger.debug("ContactUtil", "setPhoto", ex);
                }
            }
        }
    }

    //Android AsyncTask를 사용하여 이미지를백그라운드에서 로딩
    void loadPhotoAsync(Context context,
                        ImageView view, int placeholderRes, Contact callRecord) {
        PhotoLoadTask photoLoadTask = new PhotoLoadTask(context, view, placeholderRes);
        photoLoadTask.execute(new Contact[]{callRecord});
    }

}
