/*
 * Shows the stored contacts in a sorted list, with one trailing promo row unless the check in
 * onCreate sets adsRemoved. The fragment and its inner ContactAdapter share the contacts field, so
 * adapter positions index that list directly. A tapped contact row is routed by its source: a
 * contact with a video opens settings, and a user contact without one opens the editor. A tap on
 * the trailing row opens an app page instead. The list is reloaded and redrawn on every resume,
 * and the database opened in onCreateView is closed in onDestroy.
 */
package com.quabeto.faketime.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.ContactCRUDActivity;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.photo.PhotoLoader;
import com.quabeto.faketime.setting.FakeTimeSettingActivity;

import net.brivabex.util.Links;

import java.util.Collections;
import java.util.List;

public class ContactsFragment extends Fragment implements  AdapterView.OnItemClickListener{

	/**
	 * The same package key both decides whether the trailing promo row is shown and is the page
	 * opened when that row is tapped.
	 */
	private final String anomalyKey = "net.brivabex.anomaly";
	private ContactAdapter adapter;
	/**
	 * The adapter reads this field and does not keep a copy, so onResume can reassign it and then
	 * only needs to notify the adapter.
	 */
	private List<Contact> contacts;
	/**
	 * Set once in onCreate, which runs before onCreateView, so the value is known before the
	 * adapter first counts rows.
	 */
	private boolean adsRemoved;
	private ContactDatabase storage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
		storage = new ContactDatabase(getActivity());
		contacts = storage.queryContactsOrdered(null);
		// The query result is sorted again with Contact's own compareTo, so the order on screen
		// follows that ordering.
		Collections.sort(contacts);
		adapter = new ContactAdapter();
        ListView listContacts = (ListView) rootView.findViewById(R.id.listViewContacts);
        listContacts.setOnItemClickListener(this);
        listContacts.setAdapter(adapter);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adsRemoved = Links.isAppInstalled(getActivity(), anomalyKey);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any position at or past the contact count can only be the trailing promo row; with 3
		// contacts, position 3 is that row.
		if(position < contacts.size()) {
			
			Contact item = contacts.get(position);
			Intent intent;
			// Only the user, asset and drm sources react to a tap, and any other source is
			// ignored.
			switch (contacts.get(position).getSource()) {
			case user:
				// A user contact with a video is marked active, saved and opened in settings.
				// Without a video it opens for editing with a result.
				if(PhotoLoader.hasContactVideo(item)){
					item.setActive(true);
					// The active flag is saved before the settings screen starts, so that screen
					// and the next reload see the stored state.
					storage.saveContact(item, item.getSource());
					intent = new Intent(getActivity(), FakeTimeSettingActivity.class);
					intent.putExtra(Contact.class.getName(), item);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				} else {
					intent = new Intent(getActivity(), ContactCRUDActivity.class);
					intent.putExtra(Contact.class.getName(), item);
					startActivityForResult(intent, 0);
				}
				break;
			case asset:
			case drm:

				// This intent is replaced when there is a video and unused otherwise. Asset and
				// drm contacts are never opened for editing.
				intent = new Intent(getActivity(), ContactCRUDActivity.class);
				
				if(PhotoLoader.hasContactVideo(item)){
					item.setActive(true);
					storage.saveContact(item, item.getSource());
					intent = new Intent(getActivity(), FakeTimeSettingActivity.class);
					intent.putExtra(Contact.class.getName(), item);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				}else {
                    Toast.makeText(getActivity(),"Video not found!", Toast.LENGTH_LONG).show();
                }
				break;
			default:
				break;
			}
		}
		else {
			Links.openAppPage(getActivity(), anomalyKey);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume brings in changes made by the editor or settings screens
		// started from this list.
		contacts = storage.queryContactsOrdered(null);
		Collections.sort(contacts);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		storage.close();
		super.onDestroy();
	}

	/**
	 * Holder for ads or contact detail
	 * 
	 *
	 */
	class ViewHolder {
		ImageView adImage;
		
		ImageView photo;
		TextView nameText;
		TextView numberText;
	}

	/**
	 * To show ads at the last position, the list view has one more item
	 * than the contacts unless ads are removed
	 * 
	 *
	 */
	class ContactAdapter extends BaseAdapter {

		public Contact getContact(int position){
			// Returns null for the promo row, which has no contact behind it.
			if (position < contacts.size())
				return contacts.get(position);
			return null;
		}

		@Override
		public int getCount() {
			// The list is still null before onCreateView has run.
			if(contacts == null) return 0;
			if(adsRemoved) return contacts.size();
			// Adds one row for the promo; for example, 3 contacts give 4 rows, and the last has
			// index 3.
			return contacts.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a contact row and type 1 is the promo row, and getViewTypeCount must cover
			// both.
			return position < contacts.size()?  0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return  2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			ViewHolder holder;
			// A recycled view always has the same type as this position, so its tag holds the
			// views filled for that type.
			if (convertView == null) {
				holder = new ViewHolder();
				switch(type) {
				case 0:
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contact, parent,  false);
					holder.photo = (ImageView)convertView.findViewById(R.id.imageViewPhoto);
					holder.nameText = (TextView)convertView.findViewById(R.id.textViewName);
					holder.numberText = (TextView)convertView.findViewById(R.id.textViewNumber);
					break;
				case 1:
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_ads, parent, false);
					holder.adImage = (ImageView)convertView.findViewById(R.id.imageViewIcAds);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// This is null for the promo row and is read only in the contact branch.
			Contact contact = getContact(position);
			switch(type) {
			case 0:
				holder.nameText.setText(contact.getName());
				holder.numberText.setText(contact.getNumber());
				PhotoLoader.setPhoto(getActivity(), holder.photo, R.drawable.userprofile, contact);
				break;
			case 1:
				int id;
				// The cast yields 0 to 99, and 50 of those are even, so each of the two images is
				// picked about half the time.
				if((int)(Math.random()*100) % 2 == 0)
					id = R.drawable.ic_anomaly;
				else
					id = R.drawable.ic_anomaly2;
				Log.d("FAKETIME", "anomaly " + id);
				holder.adImage.setImageResource(id);
				break;
			default:
				break;
			}
			
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Only calls the base class; the adapter rereads the shared contacts list on each
			// call.
			super.notifyDataSetChanged();
		}
	}
}
