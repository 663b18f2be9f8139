/*
 * Supplies the first walkthrough page: a fragment that inflates the use-case guide layout without
 * attaching it to the container, which the fragment manager does itself.
 */
package com.quabeto.faketime.walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabeto.faketime.R;

public class UseCaseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walkthrough_usecase_guide,container,false);
    }
}
