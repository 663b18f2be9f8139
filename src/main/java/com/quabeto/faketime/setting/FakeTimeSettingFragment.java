/*
 * Shows the active contact held by FakeTimeSettingActivity, lets the user pick its theme and the
 * call delay, and starts calls. A theme pick saves the contact through the activity's contactStore
 * at once, while the delay is one stored value that every call reads. Voice and video calls wait
 * on the handler for that delay and then open IncomingCallActivity; the camera call opens at once.
 * At most one call waits at a time, and canExit lets a caller cancel it.
 */
package com.quabeto.faketime.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabeto.faketime.FaceTimeCallScreenActivity;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.incoming.IncomingCallActivity;
import com.quabeto.faketime.photo.PhotoLoader;

/**
 * The call settings of the active contact: its theme, the delay before the call, and the buttons
 * that start a call. The contact comes from FakeTimeSettingActivity on every resume, so it follows
 * the editor's changes.
 */
public class FakeTimeSettingFragment extends Fragment implements View.OnClickListener {

	private final Handler handler = new Handler();
	/**
	 * The pending call, or null. It is cleared both when it runs and when it is cancelled, and
	 * canExit reads it.
	 */
	private Runnable waitingCall;
	private View rootView;
	private GridView themeGrid;
	private AppThemeAdapter themeAdapter;
	private int[] delays;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_facetime_setting, container, false);
		// The contact header is handled by the host activity, which must implement
		// View.OnClickListener or this cast fails.
		rootView.findViewById(R.id.layoutContact).setOnClickListener((View.OnClickListener) getActivity());
		rootView.findViewById(R.id.buttonVoiceCall).setOnClickListener(this);
		rootView.findViewById(R.id.buttonVideoCall).setOnClickListener(this);
		rootView.findViewById(R.id.buttonCameraCall).setOnClickListener(this);

		themeGrid = (GridView) rootView.findViewById(R.id.gridViewThemes);
		themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// themeAdapter is made in onResume, which runs before the grid can be tapped. The
				// choice lands on the activity's contact, which is then written back under its own
				// source.
				themeAdapter.onThemeSelected(themeAdapter.getThemeAt(position));
				Contact contact = settingActivity().contact;
				settingActivity().contactStore.saveContact(contact, contact.getSource());
			}
		});

		// The shown delay is the listed one nearest to the stored time.
		delays = getResources().getIntArray(R.array.call_delay_millis);
		int stored = ContactDatabase.getPlayTime(getActivity());
		int selected = 0;
		for (int i = 0; i < delays.length; i++) {
			// Strict less-than keeps the earlier entry on a tie. With entries 5000 and 10000 and a
			// stored 7000, index 0 wins (2000 against 3000), and at 7500 index 0 also stays. An
			// empty array leaves index 0 selected without reading it.
			if (Math.abs(delays[i] - stored) < Math.abs(delays[selected] - stored))
				selected = i;
		}
		Spinner delaySpinner = (Spinner) rootView.findViewById(R.id.spinnerDelay);
		delaySpinner.setSelection(selected);
		delaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each pick overwrites the one stored delay, which scheduleCall reads each time it
				// runs.
				ContactDatabase.setPlayTime(getActivity(), delays[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Contact contact = settingActivity().contact;
		((TextView) rootView.findViewById(R.id.textViewName)).setText(contact.getName());
		((TextView) rootView.findViewById(R.id.textViewNumber)).setText(contact.getNumber());
		PhotoLoader.setPhoto(getActivity(), (ImageView) rootView.findViewById(R.id.imageViewPhoto),
				R.drawable.userprofile, contact);
		// Rebuilt on each resume so the grid reflects the contact as the editor left it.
		themeAdapter = new AppThemeAdapter(getActivity(), contact);
		themeGrid.setAdapter(themeAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonVoiceCall:
			scheduleCall(ContactDatabase.CallKind.voice);
			break;
		case R.id.buttonVideoCall:
			scheduleCall(ContactDatabase.CallKind.video);
			break;
		case R.id.buttonCameraCall:
			Intent intent = new Intent(getActivity(), FaceTimeCallScreenActivity.class);
			// The contact goes along with its class name as the extra key. This call starts now
			// and ignores the delay.
			intent.putExtra(Contact.class.getName(), settingActivity().contact);
			startActivity(intent);
			break;
		}
	}

	/**
	 * The incoming call starts after the stored delay; a newer request replaces a waiting one.
	 */
	void scheduleCall(final ContactDatabase.CallKind kind) {
		canExit();
		waitingCall = new Runnable() {
			@Override
			public void run() {
				// Cleared first so that canExit reports nothing waiting once the call screen is
				// up.
				waitingCall = null;
				Intent intent = new Intent(getActivity(), IncomingCallActivity.class);
				intent.putExtra("FakeCallType", kind.toString());
				startActivity(intent);
			}
		};
		// The delay is read now, so changing it later does not move a call that is already
		// waiting.
		handler.postDelayed(waitingCall, ContactDatabase.getPlayTime(getActivity()));
	}

	/**
	 * False while a call is waiting, which this cancels; true otherwise.
	 */
	public boolean canExit() {
		if (waitingCall == null)
			return true;
		handler.removeCallbacks(waitingCall);
		waitingCall = null;
		return false;
	}

	private FakeTimeSettingActivity settingActivity() {
		return (FakeTimeSettingActivity) getActivity();
	}
}
