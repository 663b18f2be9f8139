/*
 * Plays a contact's video full-screen while showing a self-view from the front camera, like a
 * video call. A raw-resource or file-path video goes into a VideoView, sized or with the screen
 * orientation requested from its rotation metadata. The front camera is opened into the shared
 * static field, handed to a SurfaceView preview that starts and stops it with the surface, and its
 * preview frames are turned into rotated bitmaps for an ImageView no more often than every 120 ms.
 * The video position is saved under "seek" and restored when the activity is recreated, and the
 * end-call button finishes the activity.
 */
package com.quabeto.faketime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.quabeto.faketime.contact.Contact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.brivabex.util.Logger;

public class CallScreenTestActivity extends Activity implements OnClickListener {
	/**
	 * Created in the CameraPreview constructor and installed in surfaceCreated; surfaceChanged
	 * installs its own callback that does the same thing.
	 */
	private Camera.PreviewCallback previewCallback;
	private ImageView liveCameraView;
	/**
	 * The field is static, so every instance of this activity shares one camera. surfaceDestroyed
	 * and onDestroy release it.
	 */
	private static Camera camera;
	/**
	 * Size of the current preview frame in pixels; onCreate sets both to 180, and every converted
	 * frame overwrites them with the camera's preview size.
	 */
	int previewWidth, previewHeight;
	private CameraPreview mPreview;
	private FrameLayout preview;
	private Contact mediaItem;
	private VideoView videoView;
	private View rootView;
	/**
	 * Time in ms when the last frame was shown; it starts at 0, so the first frame always passes
	 * the throttle.
	 */
	long lastFrameTime;
	/**
	 * Minimum gap between shown frames, which caps the self-view at about 1000 / 120 ≈ 8 frames a
	 * second.
	 */
	long frameIntervalMs = 120;

	/**
	 * Drives the camera preview from the surface lifecycle: surfaceCreated starts it,
	 * surfaceChanged restarts it, and surfaceDestroyed releases the camera.
	 */
	public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * Separate from the static field; it may be null when onCreate failed to open the camera,
		 * in which case surfaceCreated tries again.
		 */
		private Camera camera;
		private SurfaceHolder holder;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			this.camera = camera;

			holder = getHolder();
			holder.addCallback(this);
			previewCallback = new PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					processPreviewFrame(data, camera);

				}
			};
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			Logger.log("FACETIME", "surfaceChanged");
			// With no surface or camera there is nothing to attach, so the preview is left as it
			// is.
			if (holder.getSurface() == null || camera == null) {
				return;
			}
			try {
				this.camera.stopPreview();
			} catch (Exception ex) {
				// the preview may not have been running yet
			}
			// The display must be set before startPreview, and the callback is reattached because
			// the preview was stopped above.
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				camera.setPreviewCallback(new Camera.PreviewCallback() {

					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						processPreviewFrame(data, camera);

					}
				});

			} catch (Exception ex) {
				Logger.log("FACETIME", "Error starting camera preview: " + ex.getMessage());
			}

		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			Logger.log("FACETIME", "surfaceCreated");
			// The camera released in surfaceDestroyed is opened again when the screen comes back.
			if (camera == null) {
				// openFrontCamera also stores the camera in the static field, so onDestroy can
				// release the same instance.
				camera = openFrontCamera();
			}
			if (camera != null) {
				try {
					camera.setPreviewDisplay(surfaceHolder);
					camera.setPreviewCallback(previewCallback);
					camera.startPreview();
				} catch (IOException e) {
					Logger.log("FACETIME", "Error setting camera preview: " + e.getMessage());
				}
			}

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			Logger.log("FACETIME", "surfaceDestroyed");

			if (camera != null) {
				// The surface goes when the screen leaves the front: the camera is released for
				// other apps, and surfaceCreated opens it again.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				// Clearing both references keeps onDestroy and surfaceCreated from touching a
				// released camera.
				camera = CallScreenTestActivity.camera = null;
			}

		}

	}

	public void takePhoto() {
		// Photo capture is not implemented.
	}

	/**
	 * Turns one NV21 preview frame into a Bitmap by compressing it to JPEG and decoding that,
	 * rotates it to suit the display, and shows it in the ImageView.
	 */
	void processPreviewFrame(byte[] data, Camera camera) {

		Logger.log("FACETIME", "preview call back " + data.length);
		// Strictly greater than the interval: with the last frame at t=1000, a frame at 1120 is
		// dropped and one at 1121 is shown.
		if ((System.currentTimeMillis() - lastFrameTime) > frameIntervalMs) {

			Camera.Parameters parameters = camera.getParameters();
			// Read from the camera each time, so the size stays right if the preview size changes.
			previewWidth = parameters.getPreviewSize().width;
			previewHeight = parameters.getPreviewSize().height;

			YuvImage image = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);

			Rect rect = new Rect(0, 0, previewWidth, previewHeight);
			// The raw frame length is only the starting capacity; the stream grows if the JPEG is
			// larger.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
			image.compressToJpeg(rect, 80, baos);

			byte[] imageData = baos.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

			Display display = getWindowManager().getDefaultDisplay();
			// The rotation depends on the display: ROTATION_0 gives 270, ROTATION_90 gives 0, and
			// ROTATION_270 gives 180; ROTATION_180 has no case and keeps 270.
			int rotateAngle = 270;
			switch (display.getRotation()) {
				case Surface.ROTATION_0:
					rotateAngle = 270;
					break;

				case Surface.ROTATION_90:
					rotateAngle = 0;
					break;

				case Surface.ROTATION_270:
					rotateAngle = 180;
					break;

			}

			Matrix matrix = new Matrix();
			matrix.postRotate(rotateAngle);
			// A 90 or 270 degree turn swaps the sides, so a 640x480 frame becomes a 480x640
			// bitmap.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, previewWidth, previewHeight, matrix, true);

			liveCameraView.setImageBitmap(rotatedBitmap);

			// Stamped after the conversion, so its time also counts toward the interval.
			lastFrameTime = System.currentTimeMillis();

		}

	}

	public Camera openFrontCamera() {
		// Any failure is swallowed. The method then returns whatever the static field holds, which
		// is null, since a released camera is never kept.
		try {
			camera = Camera.open(FaceTimeCallScreenActivity.frontCameraId());
			Camera.Parameters param = camera.getParameters();
			int rotateAngle = 90;
			// This turns only the on-screen preview; callback frame data stays unrotated, which is
			// why processPreviewFrame rotates each frame itself.
			camera.setDisplayOrientation(rotateAngle);
			camera.setParameters(param);
		} catch (Exception ex) {
			// without a front camera the preview stays empty
		}
		return camera;

	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored on the call screen.
	}

	@Override
	protected void onDestroy() {
		try {
			// Removing the preview can lead to surfaceDestroyed, which may already release the
			// camera; the null check below covers that case.
			preview.removeView(mPreview);
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}

		} catch (Exception ex) {
			// Any failure while tearing down is logged, so super.onDestroy still runs.
			Logger.warn("FACETIME", "Fake time destroy");
		}
		Logger.log("FACETIME", "onDestroy");
		super.onDestroy();

	}

	private boolean fullScreen = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facetime_test);

		rootView = getWindow().getDecorView().getRootView();
		liveCameraView = (ImageView) findViewById(R.id.imageViewLiveCamera);

		// Placeholders until the first preview frame sets the real size.
		previewWidth = 180;
		previewHeight = 180;

		// playVideo dereferences this without a check, so the launching intent must carry the
		// Contact under its class name.
		mediaItem = (Contact) getIntent().getSerializableExtra(Contact.class.getName());
		// The camera is opened before the preview view is built, because the view keeps the
		// reference it is given.
		camera = openFrontCamera();
		mPreview = new CameraPreview(this, camera);
		preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);

		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each finger lift toggles fullScreen; the full-screen layout pins the video to
				// all four parent edges, the other only centres it.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView
							.getLayoutParams();

					fullScreen = !fullScreen;
					if (!fullScreen) {
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						p.addRule(RelativeLayout.CENTER_IN_PARENT);
						videoView.setLayoutParams(p);
					} else {
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);

						p.addRule(RelativeLayout.CENTER_IN_PARENT);
						p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						videoView.setLayoutParams(p);
					}

				}
				// Every touch event is consumed, including those that do not toggle the layout.
				return true;
			}
		});
		playVideo(savedInstanceState);
		findViewById(R.id.imageViewEndCall).setOnClickListener(this);
		findViewById(R.id.imageViewCamera).setOnClickListener(this);
		findViewById(R.id.imageViewMic).setOnClickListener(this);
	}

	/**
	 * Picks the video URI from the contact's source, reads the video's rotation metadata on API 17
	 * and above, and then starts playback. On a first launch it may request an orientation, and on
	 * a restore it sets the layout instead.
	 */
	void playVideo(Bundle savedInstanceState) {
		Uri uri = null;

		switch (mediaItem.getSource()) {
		case asset:
			// The raw resource is addressed by package name and resource id through an
			// android.resource URI.
			uri = Uri.parse("android.resource://" + getPackageName() + "/" + mediaItem.getMainVideo().getRaw());

			// Rotation metadata needs API 17; on older devices the video plays with its layout
			// left unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

				AssetFileDescriptor afd
						= getResources().openRawResourceFd(mediaItem.getMainVideo().getRaw());
				MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
				metaRetriver.setDataSource(
						afd.getFileDescriptor(),
						afd.getStartOffset(),
						afd.getLength());

				int currentOrientation = getWindowManager().getDefaultDisplay().getRotation();
				String videoRotation = metaRetriver
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				// The retriever and descriptor are closed as soon as the rotation is read, since
				// nothing else uses them.
				try { metaRetriver.release(); afd.close(); } catch (IOException ignore) { }
				if (savedInstanceState == null) {
					if (!"0".equals(videoRotation) && !"180".equals(videoRotation)) {
						if (currentOrientation == Surface.ROTATION_270 & currentOrientation == Surface.ROTATION_90) {
						}
					}
				} else {
					// On a restore, an unrotated video (0 or 180) is centred at ROTATION_0 and
					// pinned to all edges otherwise; a rotated video is centred only when the
					// display is at 90 or 270.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView
							.getLayoutParams();
					if ("0".equals(videoRotation) || "180".equals(videoRotation)) {
						if (currentOrientation == Surface.ROTATION_0) {
							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							p.addRule(RelativeLayout.CENTER_IN_PARENT);
							videoView.setLayoutParams(p);
							videoView.setLayoutParams(p);

						} else {
							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);

							p.addRule(RelativeLayout.CENTER_IN_PARENT);
							p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							videoView.setLayoutParams(p);

						}

					} else {
						if (currentOrientation == Surface.ROTATION_270 | currentOrientation == Surface.ROTATION_90) {
							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							p.addRule(RelativeLayout.CENTER_IN_PARENT);
							videoView.setLayoutParams(p);
						}
					}

				}

			}
			break;
		case drm:
		case user:

			// drm and user videos are both opened from the file path stored on the contact's main
			// video.
			uri = Uri.parse(mediaItem.getMainVideo().getFilePath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
				metaRetriver.setDataSource(this, uri);

				int currentOrientation = getWindowManager().getDefaultDisplay().getRotation();
				String videoRotation = metaRetriver
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				try { metaRetriver.release(); } catch (IOException ignore) { }
				if (savedInstanceState == null) {
					// Missing rotation metadata makes videoRotation null, which fails both checks
					// and counts as rotated. For example, a "0" video at ROTATION_0 requests
					// landscape, and a "90" video at ROTATION_90 requests portrait.
					if ("0".equals(videoRotation) || "180".equals(videoRotation)) {
						if (currentOrientation == Surface.ROTATION_0) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

						}
					} else {
						if (currentOrientation == Surface.ROTATION_270 | currentOrientation == Surface.ROTATION_90) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
				} else {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView
							.getLayoutParams();
					if ("0".equals(videoRotation) || "180".equals(videoRotation)) {
						if (currentOrientation == Surface.ROTATION_0) {
							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							p.addRule(RelativeLayout.CENTER_IN_PARENT);
							videoView.setLayoutParams(p);
							videoView.setLayoutParams(p);

						} else {
							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);

							p.addRule(RelativeLayout.CENTER_IN_PARENT);
							p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							videoView.setLayoutParams(p);

						}

					} else {
						if (currentOrientation == Surface.ROTATION_270 | currentOrientation == Surface.ROTATION_90) {
							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							p.addRule(RelativeLayout.CENTER_IN_PARENT);
							videoView.setLayoutParams(p);
						}
					}

				}

			}

			break;
		default:
			break;
		}

		// A source outside the three cases leaves uri null here.
		videoView.setVideoURI(uri);
		// Places the video surface above the camera preview's SurfaceView.
		videoView.setZOrderMediaOverlay(true);
		videoView.requestFocus();

		if (savedInstanceState != null) {
			// Resumes from the position saved by onSaveInstanceState, or from 0 when no position
			// was saved.
			videoView.seekTo(savedInstanceState.getInt("seek", 0));
		}
		videoView.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the playback position in ms under the same key that playVideo reads back.
		outState.putInt("seek", videoView.getCurrentPosition());
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewEndCall:
			// Finishing leads to onDestroy, which releases the camera.
			finish();
			break;

		case R.id.imageViewCamera:
			try {
				// takePhoto does nothing yet, so this branch always shows the notice and never
				// reaches the catch for a photo failure.
				takePhoto();
				Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), "Save failed " + ex.getMessage(), Toast.LENGTH_LONG).show();
				Logger.log("FACETIME", "Sav failed!", ex);
			}
			break;
		case R.id.imageViewMic:
			Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}

	}
}
