/*
 * Hosts a two-page pager, with the contact list on page 0 and the gallery on page 1, plus an add
 * button that creates a blank user contact and opens the editor for it. The button is shown on
 * page 0 only while fewer than three user contacts exist. It is rechecked on every page change and
 * on every resume. Both checks use the database opened in onCreate and the button found in
 * onCreateView. Selecting a page also asks the host, which must be a MainActivity, to show a
 * promo. The first visit to page 1 is reported once per fragment instance.
 */
package com.quabeto.faketime.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabeto.faketime.AnalyticsTrackers;
import com.quabeto.faketime.MainActivity;
import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.ContactCRUDActivity;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.contact.Contact;

import net.brivabex.device.DeviceInfo;

/**
 * Tabs view for each contact family
 * User contact only show 3 possible contact 
 *
 */
public class ContactsTabsFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

	ViewPager pager;
	View addButton;
	String[] tabTitles;
	ContactDatabase storage;
	/**
	 * Once true, it stays true for this instance, so the page-1 screen view is sent at most once.
	 */
	boolean screenMoreShown;	
	/**
	 * Starts at 0, matching the pager's first page before any page is selected.
	 */
	int currentPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Page titles are indexed by page number, so the array needs at least two entries.
		tabTitles = getResources().getStringArray(R.array.contacts_group);
		View rootView = inflater.inflate(R.layout.fragment_contacts_tabs, container, false);
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		addButton = rootView.findViewById(R.id.addContact);
		addButton.setOnClickListener(this);

		return rootView;
	}

	void updateAddButton(){
		if(currentPage == 0){
			// For example, 2 user contacts show the button and 3 hide it, which caps this screen
			// at three user contacts.
			int userContacts = storage.queryContacts(ContactDatabase.ContactSource.user, null).size();
			addButton.setVisibility(userContacts < 3? View.VISIBLE: View.INVISIBLE);
		}
		else if (currentPage == 1) {
			addButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context keeps the database tied to the app rather than to the hosting
		// activity.
		storage = new ContactDatabase(getActivity().getApplicationContext());
	}

	@Override
	public void onPageSelected(int page) {
		currentPage = page;
		updateAddButton();
		if(page == 1 && !screenMoreShown) {
			screenMoreShown = true;
			AnalyticsTrackers.sendScreenView("screen more...");
		}
		
		((MainActivity) getActivity()).showPromoAdIfReady();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onClick(View v) {
		Contact contact = new Contact();
		// The uid joins the device id and the current milliseconds, for example
		// deviceId_1700000000000.
		contact.setUid(DeviceInfo.getInstance(getActivity()).getDeviceId() + "_" + System.currentTimeMillis());
		contact.setName("");
		contact.setNumber("");
		contact.setSource(ContactDatabase.ContactSource.user);
		contact.setCreated(System.currentTimeMillis());

		Intent intent= new Intent(getActivity(), ContactCRUDActivity.class);
		intent.putExtra(Contact.class.getName(), contact);
		// The request code is also placed in the extras, so the editor can tell that it was opened
		// for a new contact.
		intent.putExtra("requestCode", MainApplication.newContactRequestCode);
		startActivityForResult(intent, MainApplication.newContactRequestCode);
		getActivity().overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recounts on return, so the button hides once a third user contact has been added.
		updateAddButton();
	}
	
	@Override
	public void onDestroy() {
		storage.close();
		super.onDestroy();
	}


	class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {

			Fragment fragment = null;
			// Only indexes 0 and 1 occur, because getCount returns 2.
			switch (index) {
			case 0:
				fragment = new ContactsFragment();
				break;
			case 1:
				fragment = new GalleryFragment();
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int index) {
			return ContactsTabsFragment.this.tabTitles[index];
		}

		@Override
		public int getCount() {
			// get item count - equal to number of tabs
			return 2;
		}

	}
}
