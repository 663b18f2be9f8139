/*
 * Runs a staged video call: a contact's video plays in a VideoView while frames from the front
 * camera are decoded, rotated and shown as bitmaps in an ImageView. onCreate reads the Contact
 * from the intent and opens the camera into the shared static field. It then attaches a
 * CameraPreview surface whose callbacks start and stop the preview, calls startVideo and begins
 * loading an interstitial ad. The call ends when the video completes or the end-call button is
 * pressed; both go through showInterstitialAd, which either finishes at once or shows the ad and
 * finishes when it closes. onSaveInstanceState and startVideo carry the playback position across
 * recreation under the key "seek".
 */
package com.quabeto.faketime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quabeto.faketime.contact.Contact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.brivabex.util.Logger;

/**
 * Registers itself for the end of playback (onCompletion) and for clicks on the three call buttons
 * (onClick); both end-call paths lead to showInterstitialAd.
 */
public class FaceTimeCallScreenActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {
    
    
    private VideoView                               videoView;
    
    /**
     * The contact whose video plays, read from the intent extra keyed by the Contact class name;
     * its getSource picks how startVideo builds the URI.
     */
    private Contact                                 videoItem;
    /**
     * Starts true, so the first tap on the video switches to the centred layout without edge
     * alignment rules; each ACTION_UP flips it.
     */
    private boolean                                 videoFullScreen = true;
    private InterstitialAd                          interstitialAd;
    
    /**
     * Created by the CameraPreview constructor and attached in surfaceCreated; it only forwards
     * frames to showPreviewFrame.
     */
    private Camera.PreviewCallback                  previewCallback;
    private CameraPreview                           cameraPreview;
    
    /**
     * Static, so every instance shares one camera; surfaceDestroyed and onDestroy stop and release
     * it, and openCamera overwrites it.
     */
    private static Camera                           camera;

    /**
     * Shows the decoded, rotated camera frames that showPreviewFrame sets on it.
     */
    private ImageView                               liveCameraView;
    private FrameLayout                             cameraContainer;
    
    /**
     * Set to 180 by onCreate and replaced with the camera's real preview size on each decoded
     * frame; showPreviewFrame uses them as the JPEG crop and bitmap size.
     */
    int                                             previewWidth;
    int                                             previewHeight;
    
    /**
     * Set false when loading starts or succeeds and true when a load fails.
     */
    boolean                                         adFailed;
    
    /**
     * Time in ms of the last decoded frame; starting at 0 lets the first frame through. Frames
     * arriving within frameIntervalMs of it are dropped, so at 120 ms at most about eight frames a
     * second are decoded.
     */
    long                                            lastFrameTime;
    long                                            frameIntervalMs = 120;

    
    /**
     * Builds the video URI from the contact's source, adjusts the VideoView layout from the
     * video's rotation metadata, then starts playback and registers this activity for completion.
     * It must run after videoView is found, since the recreated path reads its layout params.
     */
    void startVideo(Bundle savedInstanceState) {
        Uri uri = null;
        switch (videoItem.getSource()) {
            case asset : {
                uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + videoItem.getMainVideo().getRaw());
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // The metadata reader is given the raw resource's descriptor with its offset
                    // and length, because the resource sits inside the package file rather than as
                    // a file of its own.
                    AssetFileDescriptor afd = this.getResources().openRawResourceFd(videoItem.getMainVideo().getRaw());
                    
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                    
                    // Rotation comes back as a string such as "90"; a missing key yields null,
                    // which matches no equals check below, so it takes the same branches as a
                    // turned video.
                    String rotationFromVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    // Both the reader and the descriptor are freed before the layout work; only
                    // the metadata string is kept.
                    try { retriever.release(); afd.close(); } catch (IOException ignore) { }
                    
                    if (savedInstanceState == null) {
                        // first launch of activity
                        if (!"0".equals(rotationFromVideo) && !"180".equals(rotationFromVideo)) {
                            boolean rotationMatch = rotation == Surface.ROTATION_270;
                            rotationMatch &= rotation == Surface.ROTATION_90;
                            if (rotationMatch) {
                                
                            }
                        }
                    } else {

                        // Only a recreated activity changes layout here; each branch below
                        // replaces these params with a fresh MATCH_PARENT pair and differs only in
                        // its alignment rules.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                        
                        // Video stored upright: at the natural display rotation it is only
                        // centred; at any other rotation it is also pinned to all four parent
                        // edges.
                        if ("0".equals(rotationFromVideo) || "180".equals(rotationFromVideo)) {
                            if (rotation == Surface.ROTATION_0 ) {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                videoView.setLayoutParams(layoutParams);;
                            } else  {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                            }
                            videoView.setLayoutParams(layoutParams);
                        } else {
                            // Video stored turned, for example "90": it is centred only when the
                            // display is in either landscape rotation; in other rotations the
                            // inflated layout stays.
                            boolean rotationMatch = rotation == Surface.ROTATION_270;
                            rotationMatch |= rotation == Surface.ROTATION_90;
                            if (rotationMatch) {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);                            
                                videoView.setLayoutParams(layoutParams);
                            } 
                        }
                    }                
                }

            }
            break;
            case user : 
            case drm : {
                // User and DRM videos share one path: the stored file path is parsed directly as
                // the URI and handed to the metadata reader with this context.
                uri = Uri.parse(videoItem.getMainVideo().getFilePath());
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {                
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(this, uri);
                    int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                    
                    String rotationFromVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    try { retriever.release(); } catch (IOException ignore) { }
                    
                    if (savedInstanceState == null) {
                        // first launch of activity
                        if ("0".equals(rotationFromVideo) || "180".equals(rotationFromVideo)) {

                        }
                    } else {
                        // Same layout rules as the asset case, applied on recreation only.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                        if ("0".equals(rotationFromVideo) || "180".equals(rotationFromVideo)) {
                            if (rotation == Surface.ROTATION_0 ) {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                videoView.setLayoutParams(layoutParams);;
                            } else  {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            videoView.setLayoutParams(layoutParams);
                        } else {
                            boolean rotationMatch = rotation == Surface.ROTATION_270;
                            rotationMatch |= rotation == Surface.ROTATION_90;
                            if (rotationMatch) {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);                            
                                videoView.setLayoutParams(layoutParams);
                            } 
                        }
                    }
                }
            }
            break;
        }
        
        videoView.setVideoURI(uri);
        videoView.setZOrderMediaOverlay(true);
        videoView.requestFocus();
        // The position saved by onSaveInstanceState is restored before start; a missing key gives
        // 0, the start of the video.
        if (null != savedInstanceState) {
            videoView.seekTo(savedInstanceState.getInt("seek", 0));
        }
        videoView.start();
        
        // handle the end of playing the video
        videoView.setOnCompletionListener(this);
    }   
    
    /**
     * Order matters here: the layout is set before views are looked up, the camera is opened
     * before CameraPreview takes it, and videoView is found before startVideo reads its layout
     * params.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_facetime);
        
        liveCameraView = (ImageView) findViewById(R.id.imageViewLiveCamera);
        // Placeholder size; the first decoded frame replaces it with the camera's real preview
        // size.
        previewWidth = 180;
        previewHeight = 180;
        
        videoItem = (Contact) getIntent().getSerializableExtra(Contact.class.getName());

        // openCamera also stores the camera in the static field; it can return null, and
        // surfaceCreated then tries to open it again.
        camera = openCamera();
        cameraPreview = new CameraPreview(this, camera);
        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
        cameraContainer.addView(cameraPreview);
        
        videoView = (VideoView) findViewById(R.id.videoView);
        // Tapping the video toggles between a centred layout and one pinned to all parent edges;
        // both keep MATCH_PARENT in each dimension.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift toggles, so one tap flips once; returning true for every
                // event claims the whole gesture, so its ACTION_UP arrives here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                
                    videoFullScreen = ! videoFullScreen;
                    if (!videoFullScreen) {
                        // change to half screen
                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    } else {
                        // change to full screen
                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    }
                    videoView.setLayoutParams(layoutParams);
                }
                
                return true;
            }
        });

        startVideo(savedInstanceState);
        
        // add click listener
        findViewById(R.id.imageViewEndCall).setOnClickListener(FaceTimeCallScreenActivity.this);
        findViewById(R.id.imageViewCamera).setOnClickListener(FaceTimeCallScreenActivity.this);
        findViewById(R.id.imageViewMic).setOnClickListener(FaceTimeCallScreenActivity.this);

        // The ad is requested as soon as the call screen opens, so it can be ready when the call
        // ends; showInterstitialAd checks isLoaded before using it.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));
        adFailed = false;
        
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        
        // Each id in the test device array is added so those devices get test ads; an empty array
        // adds none.
        String[] test_devices = getResources().getStringArray(R.array.ads_test_devices);
        for (String device : test_devices) adBuilder.addTestDevice(device);
        AdRequest adRequest = adBuilder.build();
        
        interstitialAd.loadAd(adRequest);
        
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adFailed = false;
                Logger.info("FAKETIME:AD", "onAdLoaded");
            };
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adFailed = true;
                String errorString = "";
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorString = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorString = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorString = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorString = "ERROR_CODE_NO_FILL";
                        break;                      
                }
                Logger.info("FAKETIME:AD", "onAdFailed " + errorCode + ":" + errorString);
            };
            
            @Override
            public void onAdOpened() {
                ((MainApplication) getApplication()).setAdShowTime(System.currentTimeMillis());
                Logger.info("FAKETIME:AD", "onAdOpened");
            };
            
            @Override
            public void onAdClosed() {
                Logger.info("FAKETIME:AD", "onAdClosed");
                // Once showInterstitialAd has shown the ad, closing it is what ends the call
                // screen.
                FaceTimeCallScreenActivity.this.finish();
            };
        });
    }

    public void capturePhoto() {
        
    }
    
    /**
     * Called for every preview frame. It drops frames within frameIntervalMs of the last one,
     * otherwise turns the NV21 bytes into a Bitmap rotated for the current display rotation. The
     * camera argument is the one delivering the frame and supplies the preview size.
     */
    @SuppressLint("NewApi")
    void showPreviewFrame(byte[] data, Camera camera) {
        // decode screen
        if (System.currentTimeMillis() - lastFrameTime > frameIntervalMs) {
            Camera.Parameters params = camera.getParameters();
            int imageFormat = ImageFormat.NV21;
            previewWidth = params.getPreviewSize().width;
            previewHeight = params.getPreviewSize().height;
            YuvImage yuvImg = new YuvImage(data, imageFormat, previewWidth, previewHeight, null);
        
            Rect rect =new Rect(0, 0, previewWidth, previewHeight);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
            // YuvImage only compresses to JPEG, so the frame is compressed at quality 80 and
            // decoded back to get a Bitmap.
            yuvImg.compressToJpeg(rect, 80, baos);
            byte[] rawImage = baos.toByteArray();
            final Bitmap bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            
            // Frames are rotated 270 degrees by default (natural rotation and ROTATION_180), 180
            // at ROTATION_270 and 0 at ROTATION_90. For example, a 640x480 frame at ROTATION_0
            // becomes a 480x640 bitmap.
            int rotationInDegree = 270;
            
            int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_270:
                    rotationInDegree = 180;
                    break;
                case Surface.ROTATION_90:
                    rotationInDegree = 0;
                    break;
            }
            
            Logger.debug("CAMERA---", "rotation=" + rotationInDegree);
            
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationInDegree);
            
            // The source rect covers the whole decoded bitmap; with filtering on, the matrix
            // rotation gives the output its turned size.
            final Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, previewWidth, previewHeight, matrix, true);
            
            liveCameraView.setImageBitmap(rotatedBitmap);
            
            // Stamped after the work, so the interval is measured from the end of the previous
            // decode.
            lastFrameTime = System.currentTimeMillis();
        }

    }

    /**
     * Opens the front camera into the static field, turns the on-screen preview 90 degrees and
     * writes the parameters back; any failure, including no front camera (id -1), is swallowed.
     */
    public Camera openCamera() {
        try {
            camera = Camera.open(frontCameraId());
            
            Camera.Parameters parameters = camera.getParameters();
            
            camera.setDisplayOrientation(90);
            
            camera.setParameters(parameters);
        } catch (Exception exception) {
            // the camera could not be opened or set up
        }
        // If opening fails, the static field keeps its previous value: null, since a released
        // camera is never kept.
        return camera;
    }

    /** The index of the front camera, or -1, which no camera opens with, when there is none. */
    static int frontCameraId() {
        int front = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Each match overwrites the result, so with several front cameras the highest index
            // wins.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) front = i;
        }
        return front;
    }
    
    /**
     * Surface whose lifecycle callbacks drive the camera preview: creation starts it, reopening
     * the camera if needed; a change restarts it; destruction releases it. It keeps its own camera
     * reference, which surfaceDestroyed clears together with the static one.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;
        private Camera        camera;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            holder = getHolder();
            holder.addCallback(this);
            // Stored in the outer field for surfaceCreated; surfaceChanged installs a separate
            // callback with the same effect.
            previewCallback = new Camera.PreviewCallback() {
                
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    showPreviewFrame(data, camera);
                }
            };
        }
        
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Logger.debug("FAKETIME", "surfaceChanged");

            // Returns early with no surface or no camera, as after a failed open.
            if (this.holder.getSurface() == null | null == camera) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                camera.stopPreview();
            } catch (Exception exception) {
                // the preview may not have been running
            }

            // start preview with new settings
            try {
                // The display is set again and the preview restarted, then the frame callback is
                // reinstalled so frames keep reaching showPreviewFrame.
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();
                camera.setPreviewCallback(new Camera.PreviewCallback() {

                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        showPreviewFrame(data, camera);
                    }
                });

            } catch (Exception exception) {
                Logger.debug("FAKETIME", "Error starting camera preview: " + exception.getMessage());

            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.debug("FAKETIME", "surfaceCreated");
            // The camera released in surfaceDestroyed is opened again when the screen comes back.
            if (camera == null) {
                camera = openCamera();
            }
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                    camera.setPreviewCallback(previewCallback);
                    camera.startPreview();
               } catch (IOException e) {
                    Logger.debug("FAKETIME", "Error setting camera preview: " + e.getMessage());
                }
            }
        }
        
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug("FAKETIME", "surfaceDestroyed");
            if (camera != null) {
                // The surface goes when the screen leaves the front: the camera is released for
                // other apps, and surfaceCreated opens it again.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                // Clearing both references makes surfaceCreated and onDestroy see no camera, so
                // neither uses or releases the released one again.
                camera = FaceTimeCallScreenActivity.camera = null;
            }
        }
    }


    /**
     * Ends the call. With no loaded ad it finishes at once; otherwise MainApplication decides
     * whether to show the ad, and when it is shown, finishing waits for onAdClosed.
     */
    public void showInterstitialAd() {
        Logger.debug("FAKETIME:AD", "displayInterstitial...");
        if (null == interstitialAd || !interstitialAd.isLoaded()) {
            finish();
            return;
        }
        ((MainApplication) getApplicationContext()).getAdsCount();
        
        if (((MainApplication) getApplicationContext()).shouldShowInterstitial()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }
    
    /**
     * Not calling the superclass keeps the activity open, so the call ends only through the
     * end-call button, the end of the video or a closed ad.
     */
    @Override
    public void onBackPressed() {
        // back is ignored during the call
    }
    
    @Override
    public void onClick(View v) {
        // The camera and mic buttons only show a placeholder toast; end call goes to
        // showInterstitialAd.
        switch (v.getId()) {
            case R.id.imageViewCamera : {
                try {
                    capturePhoto();
                    Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Save failed " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    Logger.debug("FAKETIME", "Sav failed!", ex);
                }
            } break;
            case R.id.imageViewEndCall : {
                showInterstitialAd();
            } break;
            case R.id.imageViewMic : {
                Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG).show();
            } break;
        
        default:
            break;
        }
    }
    
    /**
     * Playback reaching its end ends the call the same way as the end-call button.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        showInterstitialAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved in ms under "seek", which startVideo reads back when the activity is recreated.
        outState.putInt("seek", videoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
        // Detaches the preview surface and releases the camera unless surfaceDestroyed already
        // did; any failure is only logged, so super.onDestroy still runs.
        try {
            cameraContainer.removeView(cameraPreview);
            if (null != camera) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception ex) {
            Logger.error("FAKETIME", "Fake time destroy");
        }
        Logger.debug("FAKETIME", "onDestroy");
        super.onDestroy();
    }

}
