/*
 * Inflates the walkthrough's closing page layout and adds no behaviour of its own.
 */
package com.quabeto.faketime.walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabeto.faketime.R;

public class DoneFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walkthrough_done, container, false);
    }
}
