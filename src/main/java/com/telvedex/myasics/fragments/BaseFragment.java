package com.telvedex.myasics.fragments;

import android.app.Fragment;
import android.net.Uri;

/**
 * Base of the watch home pages. A page reports an interaction to its activity when the activity
 * listens for it.
 */
public class BaseFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void onButtonPressed(Uri uri) {
        if (getActivity() instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(uri);
        }
    }
}
