/*
 * Settings screen for the active contact. It loads the contact from ContactDatabase on create and
 * again when the editor returns, and its menu offers edit only for asset and drm contacts, or edit
 * and delete for user contacts. An interstitial is built here, handed to
 * MainApplication.configureAds, and shown on load if the application allows it. Back is honoured
 * only when the settings fragment's canExit returns true, and the database is closed in onDestroy.
 */
package com.quabeto.faketime.setting;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quabeto.faketime.AnalyticsTrackers;
import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.ContactCRUDActivity;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.photo.PhotoLoader;

import net.brivabex.util.Logger;

public class FakeTimeSettingActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * The active contact at creation and after each editor return; may be null, which hides the
	 * menu.
	 */
	Contact contact;
	ContactDatabase contactStore;
	boolean adFailed;
	private InterstitialAd interstitialAd;

	/**
	 * Every matched source starts ContactCRUDActivity with the contact as a Serializable extra
	 * keyed by class name and request code 0; a source matching no case does nothing.
	 */
	private void openContactEditor() {
		switch (contact.getSource()) {
		case asset:
			Intent intent = new Intent(FakeTimeSettingActivity.this,
					ContactCRUDActivity.class);
			intent.putExtra(Contact.class.getName(), contact);
			startActivityForResult(intent, 0);
			break;
		case drm:
			intent = new Intent(FakeTimeSettingActivity.this,
					ContactCRUDActivity.class);
			intent.putExtra(Contact.class.getName(), contact);
			startActivityForResult(intent, 0);
			break;
		case user: {
			if (PhotoLoader.hasLocalPhoto(contact)
					& PhotoLoader.hasContactVideo(contact)) {
				intent = new Intent(FakeTimeSettingActivity.this,
						ContactCRUDActivity.class);
				intent.putExtra(Contact.class.getName(), contact);
				startActivityForResult(intent, 0);
			} else {
				intent = new Intent(FakeTimeSettingActivity.this,
						ContactCRUDActivity.class);
				intent.putExtra(Contact.class.getName(), contact);
				startActivityForResult(intent, 0);
			}
		}
			break;

		default:
			break;
		}

	}

	/**
	 * Builds and wires the ad but issues no load request; onCreate passes the ad to
	 * MainApplication.configureAds right after.
	 */
	void initAds() {
		Logger.debug("FAKETIME:AD", "initAds");
		// Create the interstitial.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));

		// Create ad listener.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adFailed = false;
				Logger.info("FAKETIME:AD", "onAdLoaded");
				// The ad is offered for display as soon as it loads, subject to the checks in
				// displayInterstitial.
				displayInterstitial();
			}

			@Override
			public void onAdFailedToLoad(int errorcode) {
				adFailed = true;
				String errorMessage = "";
				switch (errorcode) {
				case AdRequest.ERROR_CODE_INTERNAL_ERROR:
					errorMessage = "ERROR_CODE_INTERNAL_ERROR";
					break;
				case AdRequest.ERROR_CODE_INVALID_REQUEST:
					errorMessage = "ERROR_CODE_INVALID_REQUEST";
					break;
				case AdRequest.ERROR_CODE_NETWORK_ERROR:
					errorMessage = "ERROR_CODE_NETWORK_ERROR";
					break;
				case AdRequest.ERROR_CODE_NO_FILL:
					errorMessage = "ERROR_CODE_NO_FILL";
					break;
				}
				Logger.info("FAKETIME:AD", "onAdFailed " + errorcode + ":"
						+ errorMessage);

			}

			@Override
			public void onAdOpened() {
				Logger.info("FAKETIME:AD", "onAdOpened");
				((MainApplication) getApplication()).setAdShowTime(System.currentTimeMillis());
			}

			@Override
			public void onAdClosed() {
				// Unlike the call screen, closing the ad leaves this screen open.
				Logger.info("FAKETIME:AD", "onAdClosed");
			}

			@Override
			public void onAdLeftApplication() {
				Logger.info("FAKETIME:AD", "onAdLeftApplication");
			}
		});
	}

	/**
	 * Shows the ad only when it has loaded and the application's shouldShowInterstitial agrees;
	 * otherwise it does nothing.
	 */
	public void displayInterstitial() {
		Logger.debug("FAKETIME:AD", "displayInterstitial...");
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			((MainApplication) getApplicationContext()).getAdsCount();
			if (((MainApplication) getApplicationContext())
					.shouldShowInterstitial()) {
				interstitialAd.show();
				AnalyticsTrackers.sendEventFromResources(
						R.string.analytic_screen_main,
						R.string.analytic_category_request_ads,
						R.string.analytic_evt_req_ads_full);
				Logger.debug("FAKETIME:AD", "request ads");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores request and result codes and re-reads the active contact, so the screen reflects
		// whatever the database holds after the editor closes.
		contact = contactStore.getActiveContact();
	}

	@Override
	public void onBackPressed() {
		// The layout must hold a FakeTimeSettingFragment under this id; while canExit is false,
		// back is ignored.
		if (((FakeTimeSettingFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragmentSetting)).canExit()) {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View view) {
		openContactEditor();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facetime_setting);
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(getString(R.string.app_name));
		// Opened here and closed in onDestroy.
		contactStore = new ContactDatabase(getApplicationContext());
		contact = contactStore.getActiveContact();
		initAds();
		((MainApplication) getApplication()).configureAds(interstitialAd);
		AnalyticsTrackers.sendScreenView(getString(R.string.analytic_screen_setting));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false when there is no contact keeps the menu from being shown.
		boolean result = contact != null;
		if (contact != null) {
			switch (contact.getSource()) {
			case asset:
			case drm:
				getMenuInflater().inflate(R.menu.contact_edit_only_action, menu);
				break;
			case user:
				getMenuInflater().inflate(R.menu.contact_delete_edit_action,
						menu);
				break;

			default:
				break;
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		contactStore.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_edit_contact:
			openContactEditor();
			break;
		case R.id.action_delete_contact: {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Delete " + contact.getName());
			alertDialog.setMessage("This contact will be deleted");

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// OK sits on the neutral button and Cancel on the negative one.
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Asset contacts are never deleted, yet OK still dismisses the dialog
							// and leaves the screen; for other sources, files no longer used are
							// cleaned up after the deletion.
							if (contact.getSource() != ContactDatabase.ContactSource.asset) {
								Logger.debug("FAKETIME:Contact", "delete "
										+ contactStore.deleteContact(contact) + " contact");
								contactStore.deleteUnusedFiles();
							}
							dialog.dismiss();
							// Leaving goes through onBackPressed, so the fragment's canExit check
							// still applies.
							onBackPressed();
						}
					});

			alertDialog.show();
		}
			break;
		default:
			// Any other item, including the up arrow enabled in onCreate, acts as back.
			onBackPressed();
			break;
		}
		return true;
	}
}
