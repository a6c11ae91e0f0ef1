package com.zallavex.structure.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvedex.myasics.R;

/*******************************************************************************************
 *
 * Class FragmentIntro2
 *
 * This class provides performs the functionality for the Intro2 Fragment
 *
 ******************************************************************************************/
public final class FragmentIntro2 extends Fragment
{
    /***************************************************************************************
     * Method onCreate
     *
     * This is the first lifecycle method ever called so perform basic initialization
     **************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        super.onCreate(savedInstanceState);
    }
    
    /***************************************************************************************
     * Method onCreateView
     *
     * This is the method to inflate the Fragment. Here the Fragment layout is created from
     * its XML layout and its text fields are filled in.
     *          
     * Returns: View - The Fragment View
     **************************************************************************************/
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Passing false for attachToRoot lets the Fragment manager add the view to the container;
		// attaching it here as well would add it twice.
		View view = inflater.inflate(R.layout.fragment_intro2, container, false);
		
		// initialize the Factoid text fields with the values and their localized units
		TextView textView = (TextView) view.findViewById(R.id.intro2_8km);
       	// The number and the localized unit are joined in code so that only the unit is
       	// translated, giving for example "8" followed by the km string.
       	String tempString = "8" + getActivity().getResources().getString(R.string.km);
		textView.setText(tempString);
	
		textView = (TextView) view.findViewById(R.id.intro2_8x20_minxkm);
       	// Unlike the distance rows, this pace value carries a trailing space before the unit, so
       	// "8:20 " is followed by the min_km string.
       	tempString = "8:20 " + getActivity().getResources().getString(R.string.min_km);
		textView.setText(tempString);
	
		textView = (TextView) view.findViewById(R.id.intro2_15km);
       	tempString = "15" + getActivity().getResources().getString(R.string.km);
		textView.setText(tempString);
	
		textView = (TextView) view.findViewById(R.id.intro2_6x45_minxkm);
       	tempString = "6:45 " + getActivity().getResources().getString(R.string.min_km);
		textView.setText(tempString);

		
		// The returned view becomes the Fragment's root; the TextViews above belong to it and are
		// not kept in fields.
		return view;
	}

    /***************************************************************************************
     * Method setUserVisibleHint
     *
     * This is the method to track aspects of when the Fragment is in view.
     **************************************************************************************/
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
	    super.setUserVisibleHint(isVisibleToUser);
	}
	
    /***************************************************************************************
     * Method onSaveInstanceState
     *
     * This is the method save any state by overriding this method and storing variables in
     * the bundle.
     **************************************************************************************/
	@Override
	public void onSaveInstanceState (Bundle bundle)
	{
	    super.onSaveInstanceState(bundle);
	}
}
