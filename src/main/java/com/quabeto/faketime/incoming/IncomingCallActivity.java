/*
 * Shows the fake incoming-call screen, also over the lock screen. onCreate reads the call kind
 * from the "FakeCallType" extra, loads the active contact from ContactDatabase, asks
 * MainApplication for that contact's theme, and hands contact, theme and kind to a fragment built
 * by createCallFragment, which it adds to the frame. From then on the fragment owns ringing,
 * answering and declining, and the activity hosts it and reports the screen and theme to
 * analytics.
 */
package com.quabeto.faketime.incoming;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.quabeto.faketime.AnalyticsTrackers;
import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.CallTheme;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.database.ContactDatabase;

import net.brivabex.util.Logger;

public class IncomingCallActivity extends FragmentActivity {

	/**
	 * Active contact read in onCreate; createCallFragment serializes it into the fragment
	 * arguments, so it has to be set before that call.
	 */
	private Contact callRecord;
	private Fragment callFragment;

	private Fragment createCallFragment(CallTheme theme, String fakeCallType) {
		Bundle args = new Bundle();
		args.putSerializable(Contact.class.getName(), callRecord);
		args.putSerializable(CallTheme.class.getName(), theme);
		args.putSerializable("FakeCallType", fakeCallType);

		Fragment fragment = null;
		// Picks class and layout by call kind and theme name: video with the Android or Messenger
		// theme uses IncomingCallFragment with theme.videoLayout, other video themes use
		// VideoIncomingCallFragment, and voice uses IncomingCallFragment with theme.voiceLayout.
		switch (fakeCallType) {
		case "video":
			switch (theme.name) {
			case "Android":
			case "Messenger":
				fragment = Fragment.instantiate(this,
						IncomingCallFragment.class.getName());
				args.putInt("layout", theme.videoLayout);
				fragment.setArguments(args);
				return fragment;
			default:
				fragment = Fragment.instantiate(this,
									VideoIncomingCallFragment.class.getName());
				args.putInt("layout", theme.videoLayout);
				fragment.setArguments(args);
				return fragment;
			}
		case "voice":
			fragment = Fragment.instantiate(this,
								IncomingCallFragment.class.getName());
			args.putInt("layout", theme.voiceLayout);
			break;
		default:
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incomingcall_screen);

		Intent intent = getIntent();
		String fakeCallType = intent.getStringExtra("FakeCallType");
		
		Logger.debug("FAKETIME", "Calling type " + fakeCallType );

		ContactDatabase db = new ContactDatabase(getApplicationContext());
		callRecord = db.getActiveContact();
		db.close();

		CallTheme theme = ((MainApplication) getApplication())
				.findThemeFor(callRecord);

		callFragment = createCallFragment(theme, fakeCallType);
		
		FragmentTransaction tr = this.getSupportFragmentManager().beginTransaction();
		tr.add(R.id.frameCallingScreen, callFragment).commit();
		
		AnalyticsTrackers.sendScreenView(getString(R.string.analytic_screen_incoming_call) );
		
		AnalyticsTrackers.sendEvent(getString(R.string.analytic_screen_incoming_call)
									,getString(R.string.analytic_category_app_theme_call)
									,theme.name
									);



		// Lets the screen turn on and show over the keyguard, as a real incoming call would.
		getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	/**
	 * Back is swallowed, so the call screen is left through the fragment's accept, decline or
	 * auto-decline paths.
	 */
	@Override
	public void onBackPressed() {
	}
}
