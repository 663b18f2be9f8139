/*
 * Voice-call variant: it inflates the theme's voice layout, and on each resume fills in the caller
 * name and default photo; for contacts using the theme named by app_theme_wechat it also renders a
 * round photo.
 */
package com.quabeto.faketime.oncall;

import android.widget.ImageView;
import android.widget.TextView;

import com.quabeto.faketime.R;
import com.quabeto.faketime.photo.PhotoLoader;
import com.quabeto.faketime.photo.RoundPhotoRenderer;

public class OnCallScreenActivity extends BaseOnCallActivity {

	protected TextView callerNameText;
	protected ImageView profileImageView;

	@Override
	void setupViews() {
		// setup view
		setContentView(theme.oncallVoiceLayout);
		callerNameText = (TextView) findViewById(R.id.textViewCallerName);
		profileImageView = (ImageView) findViewById(R.id.imageViewProfile);
		wechatBackgroundView = findViewById(R.id.viewWechatBackground);
	}

	@Override
	protected void onResume() {
		super.onResume();
		callerNameText.setText(contact.getName());

		PhotoLoader.setPhotoDefault(this, profileImageView, contact);
		if (getString(R.string.app_theme_wechat).equals(contact.getThemeApp())) {
			// The cast requires that layout's viewWechatBackground to be an ImageView.
			RoundPhotoRenderer.renderRoundPhoto(this, profileImageView,
					(ImageView) wechatBackgroundView, contact);
		}
	}

}
