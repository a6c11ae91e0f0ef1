/*
 * Builds a share screen whose two string arguments travel through the fragment's Bundle:
 * newInstance stores them and onCreate reads them back. onCreateView inflates the layout, takes
 * the SharedWorker from MAApplication, hides the keyboard on touches to the root layout and
 * attaches the button and editor listeners through setAction. The constructor fills three lookup
 * tables that map the same eight distance keys to drawable resources. The host activity must be an
 * ActivitySign, because the touch handler casts getActivity() to it.
 */
package com.zallavex.structure.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.model.SharedWorker;

import java.util.HashMap;

public class FragmentShare extends Fragment
    implements
        TextView.OnEditorActionListener
{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Button shareButton;
    private EditText shareEditText;
    private View rootView;

    private Context context;
    /**
     * Taken from MAApplication on the first onCreateView and then kept, so a recreated view reuses
     * the same worker.
     */
    private SharedWorker sharedWorker;

    /**
     * Filled in onCreate only when arguments exist; otherwise both stay null.
     */
    private String mParam1;
    private String mParam2;

    /**
     * All three tables use the keys full_km, full_mi, half_km, half_mi, 10km, 5km, 10mi and 5mi;
     * get with any other key returns null.
     */
    private HashMap<String,Integer> shareImageHashMap = new HashMap<String,Integer>();
    private HashMap<String,Integer> shareImageMaleHashMap;

    private HashMap<String,Integer> shareImageFemaleHashMap;

    /**
     * The values go into the argument Bundle rather than fields because the framework recreates
     * fragments through the no-argument constructor and restores only the arguments.
     */
    public static FragmentShare newInstance(String param1, String param2) {
        FragmentShare fragment = new FragmentShare();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must stay public and take no arguments so the framework can recreate the fragment; each
     * instance builds its own three maps here.
     */
    public FragmentShare() {
        shareImageHashMap.put("full_km",R.drawable.mya_fbshare_42km);
        shareImageHashMap.put("full_mi",R.drawable.mya_fbshare_26mi);
        shareImageHashMap.put("half_km",R.drawable.mya_fbshare_21km);
        shareImageHashMap.put("half_mi",R.drawable.mya_fbshare_13mi);
        shareImageHashMap.put("10km",R.drawable.mya_fbshare_10km);
        shareImageHashMap.put("5km",R.drawable.mya_fbshare_5km);
        shareImageHashMap.put("10mi",R.drawable.mya_fbshare_10mi);
        shareImageHashMap.put("5mi",R.drawable.mya_fbshare_5mi);

        shareImageMaleHashMap = new HashMap<String,Integer>();
        shareImageMaleHashMap.put("full_km",R.drawable.mya_fbshare1_42km);
        shareImageMaleHashMap.put("full_mi",R.drawable.mya_fbshare1_26mi);
        shareImageMaleHashMap.put("half_km",R.drawable.mya_fbshare1_21km);
        shareImageMaleHashMap.put("half_mi",R.drawable.mya_fbshare1_13mi);
        shareImageMaleHashMap.put("10km",R.drawable.mya_fbshare1_10km);
        shareImageMaleHashMap.put("5km",R.drawable.mya_fbshare1_5km);
        shareImageMaleHashMap.put("10mi",R.drawable.mya_fbshare1_10mi);
        shareImageMaleHashMap.put("5mi",R.drawable.mya_fbshare1_5mi);

        shareImageFemaleHashMap = new HashMap<String,Integer>();
        shareImageFemaleHashMap.put("full_km",R.drawable.mya_fbshare2_42km);
        shareImageFemaleHashMap.put("full_mi",R.drawable.mya_fbshare2_26mi);
        shareImageFemaleHashMap.put("half_km",R.drawable.mya_fbshare2_21km);
        shareImageFemaleHashMap.put("half_mi",R.drawable.mya_fbshare2_13mi);
        shareImageFemaleHashMap.put("10km",R.drawable.mya_fbshare2_10km);
        shareImageFemaleHashMap.put("5km",R.drawable.mya_fbshare2_5km);
        shareImageFemaleHashMap.put("10mi",R.drawable.mya_fbshare2_10mi);
        shareImageFemaleHashMap.put("5mi",R.drawable.mya_fbshare2_5mi);

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        context = this.getActivity();
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        // A lookup returns null when its id is absent from this layout, and the listener setup
        // below would then throw.
        rootView = view.findViewById(R.id.forgot_password_layout);
        shareEditText = (EditText) view.findViewById(R.id.forgot_password_email_edittext);
        shareButton = (Button) view.findViewById(R.id.forgot_password_send_button);


        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((ActivitySign) getActivity()).hideKeyboard(v);
                // Returning false leaves the touch unconsumed, so child views still receive it
                // after the keyboard is hidden.
                return false;
            }
        });

        setAction();
        return view;
    }

    public void setAction() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPostingToFacebook();
            }
        });

        shareEditText.setOnEditorActionListener(this);
    }


    @Override
    public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {
        // Returning true consumes every editor action, so the keyboard's default handling of that
        // action does not run.
        return true;
    }




    private void startPostingToFacebook() {
    }



    private void postToFB(boolean isNewUser) {
    }
}
