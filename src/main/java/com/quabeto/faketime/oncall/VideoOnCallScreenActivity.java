/*
 * Video-call variant: it plays the contact's main video in a VideoView, from a raw resource for
 * asset contacts or a file path for user and drm contacts. After recreation it resumes at the
 * saved position, and when the video ends it goes through displayInterstitial just as the end-call
 * button does. On API 17 and up it reads the video's rotation metadata; only when state is being
 * restored does it adjust the layout params to match the display rotation. Tapping the video
 * switches between two layout param sets.
 */
package com.quabeto.faketime.oncall;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.quabeto.faketime.AnalyticsTrackers;
import com.quabeto.faketime.R;

import java.io.IOException;

public class VideoOnCallScreenActivity extends BaseOnCallActivity implements
		MediaPlayer.OnCompletionListener, View.OnClickListener {

	/**
	 * Assigned in setupViews, which the base onCreate runs before this class's onCreate calls
	 * playVideo.
	 */
	private VideoView videoView;
	/**
	 * Flipped on each tap. When false, the video fills the parent and is centred; when true, it is
	 * also aligned to all four parent edges.
	 */
	private boolean controlsVisible = true;

	/**
	 * Builds the URI from the contact's source; a source matching no case leaves it null.
	 */
	void playVideo(Bundle savedInstanceState) {
		Uri videoUri = null;
		switch (contact.getSource()) {
		case asset: {
			videoUri = Uri.parse("android.resource://" + getPackageName() + "/"
					+ contact.getMainVideo().getRaw());
			// METADATA_KEY_VIDEO_ROTATION exists only from API 17, so older devices skip the
			// layout adjustment entirely.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				AssetFileDescriptor afd = getResources().openRawResourceFd(
						contact.getMainVideo().getRaw());
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				Display display = getWindowManager().getDefaultDisplay();
				int rotation = display.getRotation();
				String orientationMetadata = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				// Retriever and descriptor are released right after the single metadata read, and
				// failures while releasing are ignored.
				try { retriever.release(); afd.close(); } catch (IOException ignore) { }
				// On a first launch every branch leaves the layout from the theme's XML as it is.
				if (savedInstanceState == null) {
					if ("0".equals(orientationMetadata)
							|| "180".equals(orientationMetadata)) {
						if (rotation == Surface.ROTATION_90
								| rotation == Surface.ROTATION_270) {
						} else {
						}
					} else {
						if (rotation == Surface.ROTATION_90
								| rotation == Surface.ROTATION_270) {
						} else {
						}
					}
				} else {
					// The fetched params are replaced below by fresh MATCH_PARENT params, so
					// earlier rules do not carry over.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView
							.getLayoutParams();

					// A null rotation value fails both checks and falls through to the else
					// branch. Example: metadata "0" with ROTATION_0 gives centred fill; "0" with
					// ROTATION_90 adds all four edge alignments; "90" with ROTATION_270 gives
					// centred fill; "90" with ROTATION_0 leaves the layout unchanged.
					if ("0".equals(orientationMetadata)
							|| "180".equals(orientationMetadata)) {
						if (rotation == Surface.ROTATION_0) {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							videoView.setLayoutParams(params);
						} else {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						videoView.setLayoutParams(params);
					} else {
						if (rotation == Surface.ROTATION_90
								| rotation == Surface.ROTATION_270) {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							videoView.setLayoutParams(params);
						} else {
						}
					}
				}

			}
		}
			break;
		case user:
		case drm: {
			// The stored file path is parsed directly as the URI, and the retriever reads it using
			// this activity as context.
			videoUri = Uri.parse(contact.getMainVideo().getFilePath());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(this, videoUri);
				Display display = getWindowManager().getDefaultDisplay();
				int rotation = display.getRotation();
				String orientationMetadata = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				try { retriever.release(); } catch (IOException ignore) { }
				if (savedInstanceState == null) {
					if ("0".equals(orientationMetadata)
							|| "180".equals(orientationMetadata)) {
						if (rotation == Surface.ROTATION_90
								| rotation == Surface.ROTATION_270) {
						} else {
						}
					} else {
						if (rotation == Surface.ROTATION_90
								| rotation == Surface.ROTATION_270) {
						} else {
						}
					}
				} else {
					// Same rotation rules as the asset branch above.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView
							.getLayoutParams();

					if ("0".equals(orientationMetadata)
							|| "180".equals(orientationMetadata)) {
						if (rotation == Surface.ROTATION_0) {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							videoView.setLayoutParams(params);
						} else {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						videoView.setLayoutParams(params);
					} else {
						if (rotation == Surface.ROTATION_90
								| rotation == Surface.ROTATION_270) {
							params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							videoView.setLayoutParams(params);
						} else {
						}
					}
				}
			}
		}
			break;
		default:
			break;
		}
		videoView.setVideoURI(videoUri);

		// Places the video surface above other surface views in the window while keeping it behind
		// the window's own views, so buttons drawn over it stay visible.
		videoView.setZOrderMediaOverlay(true);
		videoView.requestFocus();
		// Milliseconds saved under "seek" by onSaveInstanceState; the default of 0 restarts from
		// the beginning.
		if (savedInstanceState != null) {
			int currentPosition = savedInstanceState.getInt("seek", 0);
			videoView.seekTo(currentPosition);
		}
		videoView.start();
		videoView.setOnCompletionListener(this);
	}

	@Override
	void setupViews() {
		// setup view
		setContentView(theme.oncallVideoLayout);
		videoView = (VideoView) findViewById(R.id.videoView);
		// Acts only on ACTION_UP and returns true for every event, so the VideoView's own touch
		// handling never runs.
		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView
							.getLayoutParams();
					controlsVisible = !controlsVisible;
					if (controlsVisible == false) {
						// New params are built on every tap, so rules from the previous state are
						// dropped.
						params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
					} else {
						params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
					videoView.setLayoutParams(params);
				}
				return true;
			}
		});
	}

	@Override
	public void onCompletion(MediaPlayer mPlayer) {
		// Reaching the end counts as ending the call: the ad is shown or the screen finishes, and
		// a separate reach-end event is logged.
		displayInterstitial();
		AnalyticsTrackers.sendEventFromResources(
				R.string.analytic_screen_oncall,
				R.string.analytic_category_oncall_action,
				R.string.analytic_evt_oncall_action_reach_end);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate has inflated the layout, so it only decides what the next tap
		// does. Example: for the line theme it starts true, and the first tap flips it to false,
		// giving centred fill.
		controlsVisible = theme.name.equals(getString(R.string.app_theme_line));
		playVideo(savedInstanceState);
	}

	/**
	 * Notification that something is about to happen, to give the Activity a
	 * chance to save state.
	 *
	 * @param out
	 *            The Bundle in which the state is to be saved so it can be
	 *            reconstructed in the new instance.
	 */
	@Override
	protected void onSaveInstanceState(Bundle out) {
		// Position in milliseconds, read back by playVideo under the same key.
		out.putInt("seek", videoView.getCurrentPosition());
		super.onSaveInstanceState(out);
	}

}
