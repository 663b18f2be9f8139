package com.quabeto.faketime.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quabeto.faketime.R;

import net.brivabex.util.Links;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_video_gallery, container, false);

		// The whole tab view is a single click target that opens the app page for
		// "net.brivabex.fm".
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Links.openAppPage(getActivity(), "net.brivabex.fm");
			}
		});

		return rootView;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/**
		 * This is a tab. Do not put anything here
		 */
	}

}
