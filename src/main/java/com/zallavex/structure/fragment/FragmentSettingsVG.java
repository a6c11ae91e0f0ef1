/*
 * Runs the voice-guidance settings screen: a master switch, three guidance-type switches (time and
 * distance, current split, pace), a frequency picker and a button that speaks sample guidance
 * through a TextToSpeech engine. Every setting is written straight into the application-wide
 * SharedWorker, and master-switch changes are announced with the local broadcast
 * "kNotification_vgUpdated". The switch listeners drive each other: setChecked on one switch runs
 * the other switch's listener synchronously when its checked state changes, so the master and
 * sub-switches stay in step. onAttach must run before onCreateView, because it sets context,
 * sharedWorker and the engine that the listeners use. onDestroy shuts the engine down.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentSettingsVG#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentSettingsVG extends Fragment{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String TAG = "FragmentSettingsVG";

    /**
     * Filled from the arguments bundle in onCreate.
     */
    private String mParam1;

    public FragmentSettings fragmentSettings;
    private View fragmentView;
    private Context context;
    private boolean alreadyAdjusted = false;

    private Switch VGSwitch;
    private TextView VGFrequencyButton;
    private Switch timeAndDistanceSwitch;
    private Switch currentSplitSwitch;
    private Switch paceGuidanceSwitch;
    private ImageButton playSampleVGButton;
    private TextView guidanceFreqText;

    /**
     * Application-wide settings holder that all switches, the frequency picker and the sample
     * player read and write, so other screens see the same values.
     */
    private SharedWorker sharedWorker;

    /**
     * Created in onAttach and stopped and shut down in onDestroy, so each attach gets its own
     * engine.
     */
    public TextToSpeech tts;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     */
    public static FragmentSettingsVG newInstance(String param1) {
        // Putting param1 in the arguments bundle rather than a field lets it survive when the
        // framework recreates the fragment; onCreate reads it back.
        FragmentSettingsVG fragment = new FragmentSettingsVG();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentSettingsVG() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_vg, container, false);
        fragmentView = view;

        // onAttach normally sets sharedWorker already. This fallback fetches it from the
        // application object in case it is still null.
        if(sharedWorker == null) {
            sharedWorker = ((MAApplication)getActivity().getApplicationContext()).sharedWorker;
        }

        VGSwitch = (Switch) view.findViewById(R.id.vg_voice_guidance_button);
        VGFrequencyButton = (TextView) view.findViewById(R.id.vg_frequency_button);
        guidanceFreqText = (TextView) view.findViewById(R.id.vg_frequecy_label);
        timeAndDistanceSwitch = (Switch) view.findViewById(R.id.vg_time_distance_button);
        currentSplitSwitch = (Switch) view.findViewById(R.id.vg_split_button);
        paceGuidanceSwitch = (Switch) view.findViewById(R.id.vg_pace_button);
        playSampleVGButton = (ImageButton) view.findViewById(R.id.vg_sample_button);

        VGSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the master switch turns on guidance and shows the stored sub-flags on
                // the sub-switches. Unchecking it clears the switches, and their own listeners
                // then clear the sub-flags.
                if(isChecked) {
                    sharedWorker.isVoiceGuidanceOn = true;
                    // If no guidance type is selected, all three are enabled so there is something
                    // to announce. An existing selection, such as only pace, is kept unchanged.
                    if(!sharedWorker.isTimeAndDistanceGuidanceOn && !sharedWorker.isCurrentSplitGuidanceOn &&
                            !sharedWorker.isPaceGuidanceOn) {
                        sharedWorker.isTimeAndDistanceGuidanceOn = true;
                        sharedWorker.isCurrentSplitGuidanceOn = true;
                        sharedWorker.isPaceGuidanceOn = true;
                    }
                    // The sub-flags must be set before this call because it copies them onto the
                    // switches. Each switch that changes to checked runs its listener, which finds
                    // voice guidance already on and does nothing more.
                    turnVGSettingSwitchesON();
                    notifyVGSettingChange();
                } else {
                    sharedWorker.isVoiceGuidanceOn = false;
                    turnVGSettingSwitchesOFF();
                    notifyVGSettingChange();
                }
            }
        });

        VGFrequencyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String localizedUnitString;
                // The unit suffix comes from the current distance unit, so the options read in km
                // or miles.
                if(sharedWorker.distanceUnit ==SharedWorker.DistanceUnit.kDistanceUnit_Km) {
                    localizedUnitString = getResources().getString(R.string.km);
                } else {
                    localizedUnitString = getResources().getString(R.string.mi);
                }
                // Dialog indices map to frequencies: 0 is 1, 1 is 2 and 2 is 10, as the switch
                // below shows.
                CharSequence items[] = new CharSequence[] {"1" + localizedUnitString, "2" + localizedUnitString, "10" + localizedUnitString};
                final String finalLocalizedUnitString = localizedUnitString;

                // Uses the activity context stored in onAttach, because the dialog needs an
                // activity context.
                AlertDialog builder = new AlertDialog.Builder(context)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For example, with km selected, tapping the third entry (index 2)
                                // shows "10" plus the km string and stores 10. Only the label and
                                // the value change; no broadcast is sent.
                                switch (which) {
                                    case 0:
                                        guidanceFreqText.setText("1" + finalLocalizedUnitString);
                                        sharedWorker.guidanceFrequency = 1;
                                        break;
                                    case 1:
                                        guidanceFreqText.setText("2" + finalLocalizedUnitString);
                                        sharedWorker.guidanceFrequency = 2;
                                        break;
                                    case 2:
                                        guidanceFreqText.setText("10" + finalLocalizedUnitString);
                                        sharedWorker.guidanceFrequency = 10;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .create();
                builder.show();
            }
        });

        timeAndDistanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking a guidance type while master guidance is off turns the master on and
                // makes this type the only one selected.
                if(isChecked) {
                    sharedWorker.isTimeAndDistanceGuidanceOn = true;
                    if(!sharedWorker.isVoiceGuidanceOn) {
                        sharedWorker.isVoiceGuidanceOn = true;
                        // This runs the master listener at once, before the two other flags are
                        // cleared below. That listener copies the flags as they are at this moment
                        // onto the switches.
                        VGSwitch.setChecked(true);
                        notifyVGSettingChange();
                        sharedWorker.isCurrentSplitGuidanceOn = false;
                        sharedWorker.isPaceGuidanceOn = false;
                    }
                } else {
                    // Unchecking the last selected type also turns master guidance off. For
                    // example, with split and pace already off, unchecking time sets voice to
                    // false and unchecks the master switch.
                    if(!sharedWorker.isCurrentSplitGuidanceOn && !sharedWorker.isPaceGuidanceOn) {
                        sharedWorker.isTimeAndDistanceGuidanceOn = false;
                        sharedWorker.isVoiceGuidanceOn = false;
                        VGSwitch.setChecked(false);
                        notifyVGSettingChange();
                    }
                    // The flag is cleared whether or not the branch above ran, so any other types
                    // stay on.
                    sharedWorker.isTimeAndDistanceGuidanceOn = false;
                }
            }
        });

        currentSplitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rules as the time-and-distance switch, applied to the current-split type.
                if(isChecked) {
                    sharedWorker.isCurrentSplitGuidanceOn = true;
                    if(!sharedWorker.isVoiceGuidanceOn) {
                        sharedWorker.isVoiceGuidanceOn = true;
                        VGSwitch.setChecked(true);
                        notifyVGSettingChange();
                        sharedWorker.isTimeAndDistanceGuidanceOn = false;
                        sharedWorker.isPaceGuidanceOn = false;
                    }
                } else {
                    // Split is the last type on only when time and pace are both off; in that case
                    // master guidance is turned off too.
                    if(!sharedWorker.isTimeAndDistanceGuidanceOn && !sharedWorker.isPaceGuidanceOn) {
                        sharedWorker.isCurrentSplitGuidanceOn = false;
                        sharedWorker.isVoiceGuidanceOn = false;
                        VGSwitch.setChecked(false);
                        notifyVGSettingChange();
                    }
                    sharedWorker.isCurrentSplitGuidanceOn = false;
                }
            }
        });

        paceGuidanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rules as the time-and-distance switch, applied to the pace type.
                if(isChecked) {
                    sharedWorker.isPaceGuidanceOn = true;
                    if(!sharedWorker.isVoiceGuidanceOn) {
                        sharedWorker.isVoiceGuidanceOn = true;
                        VGSwitch.setChecked(true);
                        notifyVGSettingChange();
                        sharedWorker.isTimeAndDistanceGuidanceOn = false;
                        sharedWorker.isCurrentSplitGuidanceOn = false;
                    }
                } else {
                    // When pace was the only selected type, unchecking it turns master guidance
                    // off as well.
                    if(!sharedWorker.isTimeAndDistanceGuidanceOn && !sharedWorker.isCurrentSplitGuidanceOn) {
                        sharedWorker.isPaceGuidanceOn = false;
                        sharedWorker.isVoiceGuidanceOn = false;
                        VGSwitch.setChecked(false);
                        notifyVGSettingChange();
                    }
                    sharedWorker.isPaceGuidanceOn = false;
                }
            }
        });

        playSampleVGButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The engine's speaking state decides between starting a sample and handling a tap
                // while one is already playing.
                if(!tts.isSpeaking()) {

                    // The button shows the stop icon while the sample plays. The final onDone puts
                    // the play icon back.
                    Bitmap stopIcon = BitmapFactory.decodeResource(FragmentSettingsVG.this.getResources(),
                            R.drawable.settings_vg_stop_sample_button);
                    playSampleVGButton.setImageBitmap(stopIcon);


                    ArrayList<String> sampleGuidanceArray = new ArrayList<String>();

                    // The distance unit picks the km or mile sentences. With master guidance on,
                    // only the enabled types are added. With it off, all three are added in the
                    // fixed order time, split, pace.
                    if(sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Km) {
                        if(sharedWorker.isVoiceGuidanceOn == true) {
                            if(sharedWorker.isTimeAndDistanceGuidanceOn == true) {
                                String timeAndDistanceSampleGuidance = "Distance 2 kilometres after 9 minutes 10 seconds.";
                                sampleGuidanceArray.add(timeAndDistanceSampleGuidance);
                            }
                            if(sharedWorker.isCurrentSplitGuidanceOn == true) {
                                String splitSampleGuidance = "Split time 4 minutes 35 seconds per kilometer.";
                                sampleGuidanceArray.add(splitSampleGuidance);
                            }
                            if(sharedWorker.isPaceGuidanceOn == true) {
                                String paceSampleGuidance = "your pace is on target.";
                                sampleGuidanceArray.add(paceSampleGuidance);
                            }
                        } else {
                            String timeAndDistanceSampleGuidance = "Distance 2 kilometres after 9 minutes 10 seconds.";
                            String splitSampleGuidance = "Split time 4 minutes 35 seconds per kilometer.";
                            String paceSampleGuidance = "your pace is on target.";
                            sampleGuidanceArray.add(timeAndDistanceSampleGuidance);
                            sampleGuidanceArray.add(splitSampleGuidance);
                            sampleGuidanceArray.add(paceSampleGuidance);
                        }
                    } else {
                        if(sharedWorker.isVoiceGuidanceOn == true) {
                            if(sharedWorker.isTimeAndDistanceGuidanceOn == true) {
                                String timeAndDistanceSampleGuidance = "Distance 2 miles after 14 minutes 30 seconds.";
                                sampleGuidanceArray.add(timeAndDistanceSampleGuidance);
                            }
                            if(sharedWorker.isCurrentSplitGuidanceOn == true) {
                                String splitSampleGuidance = "Split time 7 minutes 14 seconds per mile.";
                                sampleGuidanceArray.add(splitSampleGuidance);
                            }
                            if(sharedWorker.isPaceGuidanceOn == true) {
                                String paceSampleGuidance = "your pace is on target.";
                                sampleGuidanceArray.add(paceSampleGuidance);
                            }
                        } else {
                            String timeAndDistanceSampleGuidance = "Distance 2 miles after 14 minutes 30 seconds.";
                            String splitSampleGuidance = "Split time 7 minutes 14 seconds per mile.";
                            String paceSampleGuidance = "your pace is on target.";
                            sampleGuidanceArray.add(timeAndDistanceSampleGuidance);
                            sampleGuidanceArray.add(splitSampleGuidance);
                            sampleGuidanceArray.add(paceSampleGuidance);
                        }
                    }

                    // Created inside onClick on the UI thread, so it posts back to the main
                    // looper. Progress callbacks arrive on the engine's own thread, which must not
                    // touch views.
                    final Handler handler = new Handler();
                    // A new listener replaces the old one on each play. Only onDone does any work.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {

                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // Intermediate pieces use the id "playSampleVoiceGuidance" and are
                            // ignored, so the icon is restored only after the last queued piece.
                            if (utteranceId.equals("playSampleVoiceGuidanceFinal")) {
                                // restore the play icon on the UI thread once the last utterance finished
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The utterance can finish after the user has left the
                                        // screen. Without this check, getResources would fail on a
                                        // detached fragment.
                                        if (getActivity() != null && isAdded()) {
                                            Bitmap stopIcon = BitmapFactory.decodeResource(FragmentSettingsVG.this.getResources(),
                                                    R.drawable.settings_vg_play_sample_button);
                                            playSampleVGButton.setImageBitmap(stopIcon);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String utteranceId) {

                        }
                    });


                    // Each sentence is queued and followed by 500 ms of silence. With three
                    // sentences the queue holds six items: speech, silence, speech, silence,
                    // speech, silence. Only the last silence carries the final id.
                    for (int i = 0; i < sampleGuidanceArray.size(); i++) {
                        if (i == 0) {
                            // On Lollipop and later, every piece uses QUEUE_ADD. Below Lollipop,
                            // the first sentence uses QUEUE_FLUSH, which drops anything still
                            // queued, and the later ones append.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                tts.speak(sampleGuidanceArray.get(i), TextToSpeech.QUEUE_ADD, null, "playSampleVoiceGuidance");
                            } else {
                                final HashMap<String, String> param = new HashMap<String, String>();
                                param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "playSampleVoiceGuidance");
                                tts.speak(sampleGuidanceArray.get(i), TextToSpeech.QUEUE_FLUSH, param);
                            }
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                tts.speak(sampleGuidanceArray.get(i), TextToSpeech.QUEUE_ADD, null, "playSampleVoiceGuidance");
                            } else {
                                final HashMap<String, String> param = new HashMap<String, String>();
                                param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "playSampleVoiceGuidance");
                                tts.speak(sampleGuidanceArray.get(i), TextToSpeech.QUEUE_ADD, param);
                            }
                        }
                        // The map only holds the utterance id for the silence that follows. The
                        // last index gets "playSampleVoiceGuidanceFinal", which onDone waits for.
                        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                        if(i == sampleGuidanceArray.size() - 1) {
                            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "playSampleVoiceGuidanceFinal");
                        } else {
                            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "playSampleVoiceGuidance");
                        }

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            // The newer API takes the id as a string, so it is read back from the
                            // map. The older playSilence takes the map itself.
                            tts.playSilentUtterance(500, TextToSpeech.QUEUE_ADD, myHashAlarm.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                        } else {
                            tts.playSilence(500, TextToSpeech.QUEUE_ADD, myHashAlarm);
                        }
                    }
                } else {
                    // A tap during playback only swaps in the transition icon; speech continues.
                    // The final onDone later sets the play icon.
                    Bitmap stopIcon = BitmapFactory.decodeResource(FragmentSettingsVG.this.getResources(),
                            R.drawable.settings_vg_play_sample_button_transition);
                    playSampleVGButton.setImageBitmap(stopIcon);
                }

            }
        });

        // Syncs the controls with the stored state. The listeners are already attached, so if the
        // master switch changes state here its listener also runs, and the same helpers run again.
        if(sharedWorker.isVoiceGuidanceOn) {
            VGSwitch.setChecked(true);
            turnVGSettingSwitchesON();
            notifyVGSettingChange();
        } else {
            VGSwitch.setChecked(false);
            turnVGSettingSwitchesOFF();
            notifyVGSettingChange();
        }

        String localizedUnitString;
        if(sharedWorker.distanceUnit ==SharedWorker.DistanceUnit.kDistanceUnit_Km) {
            localizedUnitString = getResources().getString(R.string.km);
        } else {
            localizedUnitString = getResources().getString(R.string.mi);
        }
        // For example, a stored frequency of 2 in km shows "2" followed by the km string.
        guidanceFreqText.setText(sharedWorker.guidanceFrequency + localizedUnitString);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the screen name is reported each time the screen becomes
        // visible again.
        GtmUtils.pushOpenScreenEvent(getActivity(), "VG Settings");
    }

    private BroadcastReceiver loginDidFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Stored for the dialog builder and for notifyVGSettingChange, which both run after
            // attach.
            context = activity;
            if(sharedWorker == null) {
                sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
            }
            // The constructor returns before the engine is ready. onInit runs later, so the
            // language can only be set inside the callback.
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // Sample sentences are English, so US English is requested. A missing or
                        // unsupported language is only logged, and the engine keeps its default.
                        int result = tts.setLanguage(Locale.US);
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                        }
                    } else {
                        Log.e("error", "Initilization Failed!");
                    }
                }
            });
            // A rate of 0.9 is slightly slower than the normal rate of 1.0. It is set right after
            // construction, without waiting for onInit.
            tts.setSpeechRate((float)0.9);
        } catch (ClassCastException e) {
            // A ClassCastException raised inside the try, such as from the cast of the application
            // context, is rethrown with the activity's name in the message.
            throw new ClassCastException(activity.toString()
                    + " must implement RunFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // tts stays null if onAttach never created it. Stopping before shutdown cuts off any
        // sample still playing.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Each switch that changes from checked to unchecked runs its listener. With master already
     * off, the last one of them finds the other two flags false and also clears voice and
     * broadcasts again.
     */
    private void turnVGSettingSwitchesOFF() {
        timeAndDistanceSwitch.setChecked(false);
        currentSplitSwitch.setChecked(false);
        paceGuidanceSwitch.setChecked(false);
    }

    /**
     * Copies each sub-flag onto its switch. A switch whose state changes runs its listener, which
     * writes the same flag back.
     */
    private void turnVGSettingSwitchesON() {
        if(sharedWorker.isTimeAndDistanceGuidanceOn == true) {
            timeAndDistanceSwitch.setChecked(true);
        } else {
            timeAndDistanceSwitch.setChecked(false);
        }
        if(sharedWorker.isCurrentSplitGuidanceOn == true) {
            currentSplitSwitch.setChecked(true);
        } else {
            currentSplitSwitch.setChecked(false);
        }
        if(sharedWorker.isPaceGuidanceOn == true) {
            paceGuidanceSwitch.setChecked(true);
        } else {
            paceGuidanceSwitch.setChecked(false);
        }
    }

    /**
     * The intent carries no extras, so receivers must read the new state from SharedWorker. It
     * uses the context set in onAttach.
     */
    private void notifyVGSettingChange() {
        Intent intent = new Intent("kNotification_vgUpdated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
