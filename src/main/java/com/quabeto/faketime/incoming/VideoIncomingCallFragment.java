/*
 * Reuses the base incoming-call screen as is for video themes other than Android and Messenger,
 * registering itself once more as the accept button's click listener on the view the base class
 * built.
 */
package com.quabeto.faketime.incoming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabeto.faketime.R;

public class VideoIncomingCallFragment extends IncomingCallFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.findViewById(R.id.incomingAccept).setOnClickListener(this);
        return view;
    }

}
