/*
 * Lets the user create or edit a contact that carries a video and a photo, and save it to
 * ContactDatabase. onCreate takes the contact from saved state, from the launching intent, or
 * builds a new user contact. It keeps a copy so onBackPressed can detect changes, binds the views,
 * previews the video and sets up an interstitial ad. The video and photo pickers return through
 * onActivityResult to background tasks, whose success callbacks re-run onResume and playVideo. A
 * running debugLog collects mode, contact JSON and picker results, and the playback error dialog
 * can mail it through sendReport.
 */
package com.quabeto.faketime.contact;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quabeto.faketime.AnalyticsTrackers;
import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.photo.PhotoLoader;
import com.quabeto.faketime.task.CreateDirectoryTask;
import com.quabeto.faketime.task.ProcessVideoTask;
import com.quabeto.faketime.task.UpdateContactPhotoTask;

import net.brivabex.util.Logger;

import org.json.JSONObject;

public class ContactCRUDActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult by pickVideo and pickPhoto; onActivityResult
	 * switches on them to choose the video or photo task.
	 */
	final int REQUEST_VIDEO = 42, REQUEST_PHOTO = 47;
	ImageView photoView;
	View photoContainer, addVideoButton, playPauseButton, deleteButton;
	EditText nameInput, numberInput;
	VideoView videoView;
	/** record play pause position */
	int seekPosition;
	/**
	 * Created in onCreate and closed in onDestroy; saveContact writes through it, and the
	 * back-press Save path also calls deleteUnusedFiles on it.
	 */
	ContactDatabase contactStore;
	/**
	 * editMode is decided once in onCreate from the intent's "requestCode" extra; adFailed is
	 * cleared or set by the ad listener on load success or failure.
	 */
	boolean editMode, adFailed;
	/**
	 * originalContact is a copy taken in onCreate before any edits and is compared with contact in
	 * onBackPressed; contact is the working instance changed by the inputs, the delete button and
	 * the media tasks.
	 */
	Contact originalContact, contact;
	/**
	 * Grows for the whole life of the activity; the report button in playVideo's error dialog
	 * sends all of it as the mail body.
	 */
	StringBuilder debugLog;
	private InterstitialAd interstitialAd;
	/**
	 * Set whenever the user asks to add a video; it is read only when playVideo writes its error
	 * trace.
	 */
	private boolean addingVideo;

	/**
	 * onCreate calls this and then immediately hands the ad to MainApplication.configureAds. Once
	 * an ad loads, the listener tries to show it at once through showInterstitial.
	 */
	void initAds() {
		Logger.debug("FAKETIME:AD", "initAds");
		interstitialAd = new InterstitialAd(this);

		// Set the ad unit ID and set the ad listener.
		interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Clears the failure flag and tries to display right away; showInterstitial still
				// applies the application's shouldShowInterstitial check.
				adFailed = false;
				Logger.info("FAKETIME:AD", "onAdLoaded");
				showInterstitial();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				adFailed = true;
				String errorStr = "";
				// Any other code is logged with an empty name.
				switch (errorCode) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					errorStr = "ERROR_CODE_INTERNAL_ERROR";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					errorStr = "ERROR_CODE_INVALID_REQUEST";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					errorStr = "ERROR_CODE_NETWORK_ERROR";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					errorStr = "ERROR_CODE_NO_FILL";
					break;
				}

				// Logs the raw error code followed by the mapped constant name, which is empty for
				// unmapped codes.
				Logger.info("FAKETIME:AD", "onAdFailed " + errorCode + ":" + errorStr);
			}

			@Override
			public void onAdOpened() {
				// The open time is then stored on the application object through setAdShowTime.
				Logger.info("FAKETIME:AD", "onAdOpened");
				((MainApplication) getApplication()).setAdShowTime(System.currentTimeMillis());
			}

			@Override
			public void onAdClosed() {
				Logger.info("FAKETIME:AD", "onAdClosed");
			}

			@Override
			public void onAdLeftApplication() {
				Logger.info("FAKETIME:AD", "onAdLeftApplication");
			}
		});
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		// Rewinds to zero and puts the play button in the same selected, visible state that
		// onCreate sets, so the next tap plays from the start.
		videoView.seekTo(0);
		playPauseButton.setSelected(true);
		playPauseButton.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("WeakerAccess")
	void playVideo(Bundle outState, final VideoView videoView, Contact contact) {
		StringBuilder videoSourceLog = new StringBuilder("Video type:");
		String errorSuggest = "";
		debugLog.append("\n...");
		try {
			Uri video;
			switch (contact.getSource()) {
			case asset:
				videoSourceLog.append("asset");
				// The suggestion text for the error dialog is chosen per source before anything
				// can fail, so the catch block always has it.
				errorSuggest = "\n\n" + getString(R.string.error_guide_video_asset);
				video = Uri.parse("android.resource://" + getPackageName() + "/" + contact.getMainVideo().getRaw());
				break;
			case drm:
			case user:
				videoSourceLog.append("user");
				errorSuggest = "\n\n" + getString(R.string.error_guide_video_user);
				Video mainVideo = contact.getMainVideo();
				this.debugLog.append("\nvideo object>" + mainVideo);
				// A new contact reaches here from onCreate with no video, so this exit shows no
				// dialog.
				if (mainVideo == null || mainVideo.getFilePath() == null) {
					return;
				}
				this.debugLog.append("\nvideo json>" + mainVideo.toJson());
				video = Uri.parse(mainVideo.getFilePath());
				this.debugLog.append("\nuri>" + video);
				break;
			default:
				video = null;
			}

			videoSourceLog.append("\nVideo source:" + (video == null ? "N/A" : video.toString()));
			this.debugLog.append(videoSourceLog);

			if (video == null) {
				throw new IllegalArgumentException("can't create video uri");
			}
			MediaController controller = new MediaController(this);
			videoView.setVideoURI(video);
			controller.setMediaPlayer(videoView);
			controller.setEnabled(true);
			// A timeout of 0 keeps the controller showing until it is hidden explicitly.
			controller.show(0);
			videoView.setMediaController(controller);
			videoView.setZOrderMediaOverlay(true);
			videoView.requestFocus();
			// Only a recreated activity passes a bundle; it resumes from the "seek" value written
			// by onSaveInstanceState. Task callbacks pass null and start at zero.
			if (outState != null) {
				videoView.seekTo(outState.getInt("seek", 0));
			}
			videoView.setOnCompletionListener(this);
			// Starting playback and pausing it after 500 ms leaves the video stopped about half a
			// second in, with a frame on screen.
			videoView.start();
			//auto pause
			videoView.postDelayed(new Runnable() {
				@Override
				public void run() {
					videoView.pause();
				}
			}, 500);
		}
		catch (Exception e) {
			this.debugLog.append("\n...");
			this.debugLog.append("\nrequestVideo " + this.addingVideo);
			this.debugLog.append("\n\n");
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.alert_error);
			alertDialog.setMessage("Error:" + e.getMessage() + "\n" + videoSourceLog.toString() + "\n" + errorSuggest);
			videoSourceLog.append("\n" + e.getMessage());
			// The stack trace and storage info go only into debugLog, not into the dialog text, so
			// they reach the user only if a report is sent.
			this.debugLog.append("\nSTACK TRACE:" + e.getMessage() + "/" + Log.getStackTraceString(e));
			this.debugLog.append("\n\n");
			this.debugLog.append(((MainApplication) getApplication()).getStorageInfo());
			this.debugLog.append("\n\n");
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.send_report), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The body is the whole debugLog gathered since onCreate, including the masked
					// contact JSON.
					sendReport("Report video problem", debugLog.toString());
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Appends the app version, package and device details to the given log, then opens a mailto
	 * URI through ACTION_VIEW. Any failure, such as no app able to handle the intent, is only
	 * logged.
	 */
	public void sendReport(String subject, String log) {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			StringBuilder builder = new StringBuilder(log);
			builder.append("App version " + pi.versionName);
			builder.append("\r\nApp " + pi.packageName);
			builder.append("\r\nSend from " + Build.MANUFACTURER + "/" + Build.MODEL + " " + Build.DEVICE + " v" + Build.VERSION.RELEASE);

			Intent mailIntent = new Intent(Intent.ACTION_VIEW);
			// Both subject and body go through Uri.encode so that line breaks, '&' or '=' in the
			// log cannot break the mailto query.
			mailIntent.setData(Uri.parse("mailto:support@app.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(builder.toString())));
			startActivity(mailIntent);
		}
		catch (Exception e) {
			Logger.error("FAKETIME", "open email", e);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public void showInterstitial() {
		Logger.debug("FAKETIME:AD", "displayInterstitial...");
		// Show the ad if it's ready.
		if (interstitialAd != null && interstitialAd.isLoaded()) {

			// It runs from onAdLoaded and from every onResume. Showing needs a loaded ad and
			// approval from shouldShowInterstitial; the getAdsCount result is not used.
			MainApplication app = (MainApplication) getApplicationContext();
			app.getAdsCount();
			if (app.shouldShowInterstitial()) {
				interstitialAd.show();
				AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_main, R.string.analytic_category_request_ads, R.string.analytic_evt_req_ads_full);
				Logger.debug("FAKETIME:AD", "request ads");
			}
		}
	}

	/**
	 * Shows the error text with a single OK button that only dismisses the dialog and leaves the
	 * screen open.
	 */
	void showErrorDialog(String title, String error) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Something went wrong");
		alertDialog.setMessage(error);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	@SuppressWarnings("WeakerAccess")
	void showAddVideoDialog(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "CANCEL", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "+Add video", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				addingVideo = true;
				pickVideo();
			}
		});
		alertDialog.show();
	}

	/**
	 * Returns true only after the contact is written. The number is always stored, even if empty,
	 * but the name is stored only when non-blank after trimming. A blank name gives a dialog where
	 * OK returns to editing. A missing main video gives a dialog whose "+Add video" reopens the
	 * picker. In both dialogs CANCEL finishes without saving, and the method returns false.
	 * Example: "  Ann " with no video stores "Ann" and shows "No video".
	 */
	boolean saveContact() {
		boolean close = false;
		String nameInputStr = nameInput.getText().toString().trim();
		if (nameInputStr.length() > 0) {
			contact.setName(nameInputStr);
		}
		String numberStr = numberInput.getText().toString().trim();
		contact.setNumber(numberStr);

		String title = null, error = null;
		int addVideoOption = 0;
		if (nameInputStr.length() == 0) {
			nameInput.requestFocus();
			error = "\nPress OK to set \nor CANCEL to close.";
			title = "Please give this contact a name.";
		}
		else if (contact.getMainVideo() == null) {
			addVideoOption = 1;
			error = "Please add a video.";
			title = "No video";
		}


		if (title != null | error != null) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(error);
			AlertDialog.OnClickListener onclick = new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			};
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "CANCEL", onclick);
			if (addVideoOption != 0) {
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "+Add video", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						addingVideo = true;
						pickVideo();
					}
				});
			}
			else {
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			alertDialog.show();
		}
		else {
			// Stored under the contact's own source, so edited asset and drm contacts keep theirs.
			contactStore.saveContact(contact, contact.getSource());
			close = true;
		}
		return close;
	}

	void updateControls() {
		// Visibility of play/pause, add-video and, for user contacts, delete all follow
		// PhotoLoader.hasContactVideo. Asset and drm contacts never show delete here.
		boolean hasVideo = PhotoLoader.hasContactVideo(contact);
		// Asset and drm contacts always hide delete here, even though onCreate makes it visible
		// for drm.
		switch (contact.getSource()) {
		case drm:
		case asset:
			deleteButton.setVisibility(View.INVISIBLE);
			break;
		case user:
			deleteButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
			break;
		}
		playPauseButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
		addVideoButton.setVisibility(hasVideo ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * The result returns to onActivityResult under REQUEST_VIDEO. Unlike pickPhoto, the intent is
	 * sent without a chooser.
	 */
	void pickVideo() {
		debugLog.append("getContentVideo...");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.setType("video/*");
		startActivityForResult(intent, REQUEST_VIDEO);
	}

	void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.setType("image/*");
		// Wrapped in a chooser titled "Select photo"; the result returns under REQUEST_PHOTO.
		this.startActivityForResult(Intent.createChooser(intent, "Select photo"), REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		debugLog.append("\nonResult " + requestCode + " " + resultCode);
		debugLog.append("\n");
		debugLog.append(data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		try {
			switch (requestCode) {
			case REQUEST_VIDEO: {
				debugLog.append("\nonResult REQUEST_VIDEO");
				ProcessVideoTask copyVideoTask = new ProcessVideoTask(this, contact) {
					@Override
					protected void dismissProgress(String error) {
						super.dismissProgress(error);
						debugLog.append("\nVideo processed error " + (error == null ? "" : error));
						if (error != null) {
							showErrorDialog(getString(R.string.alert_something_went_wrong), error);

						}
						else {
							debugLog.append("\ninit video success @onResult/Video[\n");
							debugLog.append(ContactCRUDActivity.this.contact.toJson().toString());
							debugLog.append("\n]\n");
							// Calling onResume refreshes the controls and photo with the new video
							// present. It also rewrites the name and number fields from contact.
							// playVideo with a null bundle then loads the new video from zero.
							ContactCRUDActivity.this.onResume();
							playVideo(null, videoView, ContactCRUDActivity.this.contact);
						}
					}

					@Override
				  protected void onPostExecute(String o) {
						dismissProgress(o);
					}
				};

				if (!copyVideoTask.isVideo(data)) {
					showAddVideoDialog(getString(R.string.alert_not_support_video_title), getString(R.string.alert_not_support_video_message));
				}
				else if (!copyVideoTask.isSizeValid(data)) {
					// The fixed byte limit is formatted into readable units for the message.
					showAddVideoDialog(getString(R.string.alert_video_too_large), "Please select a video size less than " + Formatter.formatShortFileSize(this, 157286400L));
				}
				else {
					copyVideoTask.execute(data);

				}
			}
				break;
			case REQUEST_PHOTO: {
				debugLog.append("\nonResult REQUEST_PHOTO");
				new UpdateContactPhotoTask(this, contact) {
					@Override
					public void dismissProgress(String error) {
						super.dismissProgress(error);
						debugLog.append("\nPhoto processed error " + (error == null ? "" : error));
						if (error != null) {
							showErrorDialog(getString(R.string.alert_something_went_wrong), error);
						}
						else {
							debugLog.append("\ninit video @onResult/Photo");
							// The photo branch replays the current video before refreshing, the
							// reverse of the video branch's order.
							playVideo(null, videoView, ContactCRUDActivity.this.contact);
							ContactCRUDActivity.this.onResume();
						}
					}

					@Override
					public void onPostExecute(String output) {
						dismissProgress(output);
					}
				}.execute(data);
			}
				break;
			}
		}
		catch (Exception e) {
			Logger.error(ContactCRUDActivity.class.getSimpleName(), "on selected media error", e);
		}
	}

	@Override
	public void onBackPressed() {
		contact.setName(nameInput.getText().toString().trim());
		contact.setNumber(numberInput.getText().toString().trim());
		if (PhotoLoader.isContactChanged(getApplicationContext(), originalContact, contact)) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Contact changed");
			alert.setMessage("Save or cancel?");
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (saveContact()) {
						contactStore.deleteUnusedFiles();
						finish();
					}
				}
			});
			alert.show();
		}
		else {
			finish();
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewPhoto:
			switch (contact.getSource()) {
			case asset:
				Toast.makeText(this, R.string.alert_not_allow_delete_asset_photo, Toast.LENGTH_LONG).show();
				break;
			case drm:
			case user:
				pickPhoto();
				break;
			}
			break;
		case R.id.imageViewDelete:
			switch (contact.getSource()) {
			case asset:
				Toast.makeText(this, R.string.alert_not_allow_delete_asset_video, Toast.LENGTH_LONG).show();
				break;
			case drm:
			case user:
				videoView.stopPlayback();
				videoView.setVisibility(View.INVISIBLE);
				// Removes the videos only from the in-memory contact; nothing is written until a
				// save, and onResume then recomputes the controls from the emptied list.
				contact.getVideos().clear();
				Toast.makeText(this, "Video deleted", Toast.LENGTH_LONG).show();
				videoView.setVisibility(View.VISIBLE);
				onResume();
				break;
			}
			break;
		case R.id.viewAddVideo:
			switch (contact.getSource()) {
			case asset:
				Toast.makeText(this, R.string.alert_not_allow_delete_asset_video, Toast.LENGTH_LONG).show();
				break;
			case drm:
			case user:
				addingVideo = true;
				pickVideo();
				break;
			}
			break;
		case R.id.buttonVideoPlayPause:
			// Pausing stores the position that the video touch handler later seeks back to;
			// resuming hides the button while the video plays.
			if (videoView.isPlaying()) {
				seekPosition = videoView.getCurrentPosition();
				videoView.pause();
				playPauseButton.setSelected(true);
			}
			else {
				videoView.start();
				playPauseButton.setSelected(false);
				playPauseButton.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle outState) {
		super.onCreate(outState);
		debugLog = new StringBuilder();
		contactStore = new ContactDatabase(getApplicationContext());

		Intent intent = getIntent();
		// A missing extra reads as 0, so the screen counts as edit mode unless the new-contact
		// code is 0.
		this.editMode = intent.getIntExtra("requestCode", 0) != MainApplication.newContactRequestCode;
		if (outState == null) {
			Contact contact = (Contact) getIntent().getSerializableExtra(Contact.class.getName());
			if (contact != null) {
				this.contact = contact;
				if ("+".equals(contact.getName())) {
					contact.setName("");
				}
			}
			if (this.contact == null) {
				//create a contact
				this.contact = new Contact();
				this.contact.setSource(ContactDatabase.ContactSource.user);
				this.contact.setUid("" + System.currentTimeMillis());
				this.contact.setName("");
				this.contact.setNumber("");
				this.contact.setCreated(System.currentTimeMillis());
				this.contact.setUpdated(System.currentTimeMillis());
			}
		}
		else {
			this.contact = (Contact) outState.getSerializable(Contact.class.getName());
		}


		try {
			// The copy must happen before any edits so the change check has a baseline; if it
			// throws, the error is only logged and originalContact stays null.
			originalContact = contact.copy();
			this.debugLog.append((editMode ? "Mode.Edit" : "Mode.Create") + "\n");
			this.debugLog.append("contact info>>\n");
			JSONObject log = contact.toJson();
			// Only the logged JSON has its uid replaced, so the contact itself is unchanged before
			// debugLog may be mailed.
			log.put("uid", "masked");
			this.debugLog.append(log.toString());
		}
		catch (Exception e) {
			Logger.error(ContactCRUDActivity.class.getSimpleName(), "Clone contact error", e);
		}
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		// The title depends on whether a main video exists, not on editMode.
		actionBar.setTitle(contact.getMainVideo() == null ? getString(R.string.title_contact_crud_add) : getString(R.string.title_contact_crud_edit));
		setContentView(R.layout.activity_contact_crud);


		photoView = (ImageView) findViewById(R.id.imageViewPhoto);
		photoView.setOnClickListener(this);
		photoContainer = findViewById(R.id.llImaveViewPhoto);

		addVideoButton = findViewById(R.id.viewAddVideo);
		addVideoButton.setOnClickListener(this);
		deleteButton = findViewById(R.id.imageViewDelete);
		// This is only the first state; updateControls in onResume overrides it from the source
		// and video presence.
		deleteButton.setVisibility(contact.getSource() == ContactDatabase.ContactSource.asset ? View.INVISIBLE : View.VISIBLE);
		deleteButton.setOnClickListener(this);
		playPauseButton = findViewById(R.id.buttonVideoPlayPause);
		// The selected state matches what onCompletion and a pause set.
		playPauseButton.setSelected(true);
		playPauseButton.setOnClickListener(this);

		nameInput = (EditText) findViewById(R.id.editTextName);
		numberInput = (EditText) findViewById(R.id.editTextNumber);
		videoView = (VideoView) findViewById(R.id.videoView);
		// On ACTION_UP it toggles playback, seeking back to seekPosition when resuming and
		// removing the play button. It returns true for every other action and false for
		// ACTION_UP.
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consume = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (videoView.isPlaying()) {
						seekPosition = videoView.getCurrentPosition();
						videoView.pause();
					}
					else {
						videoView.seekTo(seekPosition);
						videoView.start();
						playPauseButton.setVisibility(View.GONE);
					}
					consume = false;
				}
				return consume;
			}
		});
		this.debugLog.append("\ninit video @onCreate>");
		// The bundle is passed through so the saved seek position applies after recreation.
		playVideo(outState, videoView, contact);

		//admob
		initAds();
		((MainApplication) getApplication()).configureAds(interstitialAd);
		// Runs in the background; nothing here waits for it.
		new CreateDirectoryTask(this).execute();

		AnalyticsTrackers.sendScreenView(getString(R.string.analytic_screen_crud));
		String contactSource = contact.getSource().toString();
		if (contact.getSource().equals(ContactDatabase.ContactSource.asset)) {
			contactSource += ":" + contact.getUid();
		}
		AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_crud, R.string.analytic_category_edit_mode, editMode ? R.string.analytic_evt_edt_mode_edit : R.string.analytic_evt_edt_mode_create);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every source inflates the same save-only menu.
		switch (contact.getSource()) {
		case user:
			getMenuInflater().inflate(R.menu.contact_save_only, menu);
			break;
		default:
			getMenuInflater().inflate(R.menu.contact_save_only, menu);
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		contactStore.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Save finishes only when saveContact succeeds. Any other item, including the home-up
		// button enabled in onCreate, goes through onBackPressed's change check.
		switch (menuItem.getItemId()) {
		case R.id.action_save_contact:
			if (saveContact()) {
				finish();
			}
			break;
		default:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateControls();
		if (!PhotoLoader.hasLocalPhoto(contact)) {
			photoContainer.setBackgroundResource(R.drawable.stroke);
		}
		else {
			photoContainer.setBackgroundDrawable(null);
		}
		PhotoLoader.setPhoto(this, photoView, R.drawable.userprofile_with_camera, contact);
		nameInput.setText(contact.getName());
		numberInput.setText(contact.getNumber());
		showInterstitial();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the playback position and copies the edited fields into contact; onCreate
		// restores the contact from this bundle and playVideo reads "seek".
		outState.putInt("seek", videoView.getCurrentPosition());
		//backup edited fields into the contact
		contact.setName(nameInput.getText().toString().trim());
		contact.setNumber(numberInput.getText().toString().trim());
		outState.putSerializable(Contact.class.getName(), contact);
		super.onSaveInstanceState(outState);
	}
}
