/*
 * Shows the user's gear as a list while a run is being logged, and lets the user tick which gear
 * the run used. The host must be ActivityLogARun: every click and selection change is cast to it,
 * and it owns selectedGearArray, initialSelectedGears, the change flags and the screens opened for
 * adding, editing and saving. The list data comes in through setMyGearsList, and GearHomeAdapter
 * reads it straight from the fragment's field. Each tick or untick edits the activity's selection
 * and compares it with the initial one. It then switches the wide add button for the add-and-save
 * layout, so saving is offered only when gear or the run itself changed.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityLogARun;
import com.zallavex.structure.model.MAGear;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.Constants;
import com.dalrolio.android.webimageview.WebImageView;

import java.util.ArrayList;

public class FragmentLogRunGear extends Fragment {
    /**
     * the fragment initialization parameters
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String TAG = "FragmentCreatePlanStep1";
    private View fragmentView;
    private Context context;

    private boolean isInSettingMode = false;
    private ArrayList<MAGear> myGearsList;

    private SharedWorker sharedWorker;
    private GearHomeAdapter adapter;
    private Handler handler = new Handler();

    /**
     * Factory that stores param1 in the arguments Bundle under ARG_PARAM1, so the value comes back
     * with the fragment's arguments when it is recreated.
     */
    public static FragmentLogRunGear newInstance(String param1) {
        FragmentLogRunGear fragment = new FragmentLogRunGear();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Can be called before or after the view exists. Before, the adapter built in
     * initializeGUIElements picks up the list. After, a new adapter is attached so the ListView
     * recounts its rows and rebinds them from the new list.
     */
    public void setMyGearsList(ArrayList<MAGear> myGearsList) {
        this.myGearsList = myGearsList;

        if (fragmentView != null) {
            ListView gearsList = (ListView) fragmentView.findViewById(R.id.listview_main);
            if (gearsList != null) {
                adapter = new GearHomeAdapter();
                gearsList.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_log_run_gear, container, false);


        // The context is set again here as well as in onAttach, and the shared worker is looked up
        // only if onAttach did not already store it; the application object must be an
        // MAApplication.
        context = getActivity();
        if (this.sharedWorker == null) {
            this.sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        // Must run after fragmentView is inflated and sharedWorker is set, because it looks up
        // views in fragmentView and reads sharedWorker.gearArray.
        initializeGUIElements();

        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast of the application context to MAApplication is the step that can throw here; it
        // is rethrown as a ClassCastException whose message names the activity.
        try {
            this.context = activity;
            if (this.sharedWorker == null) {
                this.sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RunFragmentInteractionListener");
        }
    }

    /**
     * Returns true when the current selection has the same size as the initial one and every
     * initial gear's link is found among the current gears. For example, initial [A,B] against
     * current [B,A] gives true, and against [A,C] gives false. Only links are compared here, not
     * product ids, and each initial gear is searched for in the current list, not the reverse.
     */
    private boolean checkIfSameGears() {
        ArrayList<MAGear> newSelectedGears = ((ActivityLogARun) getActivity()).selectedGearArray;
        if (newSelectedGears.size() == ((ActivityLogARun) getActivity()).initialSelectedGears.size()) {
            for (int i = 0; i < ((ActivityLogARun) getActivity()).initialSelectedGears.size(); i++) {
                MAGear gear = ((ActivityLogARun) getActivity()).initialSelectedGears.get(i);
                boolean found = false;
                for (int j = 0; j < newSelectedGears.size(); j++) {
                    MAGear newlyGear = newSelectedGears.get(j);
                    if (gear.link.equals(newlyGear.link)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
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
        super.onDestroy();
    }

    /**
     * The two controls are mutually exclusive: when something changed, the layout holding the add
     * and save buttons is shown and the wide add button is hidden; otherwise the reverse.
     */
    private void showSaveButton(boolean shouldShow) {
        if (shouldShow) {
            fragmentView.findViewById(R.id.add_gear_and_save_run_layout).setVisibility(View.VISIBLE);
            ((Button) fragmentView.findViewById(R.id.add_gear_wide_button)).setVisibility(View.GONE);
        } else {
            fragmentView.findViewById(R.id.add_gear_and_save_run_layout).setVisibility(View.GONE);
            ((Button) fragmentView.findViewById(R.id.add_gear_wide_button)).setVisibility(View.VISIBLE);
        }
    }

    private void initializeGUIElements() {
        // Save is offered when either the gear selection or the run data differs from what the
        // activity started with.
        showSaveButton(((ActivityLogARun) getActivity()).gearsSelectionChanged || ((ActivityLogARun) getActivity()).runChanged);
        if (((ActivityLogARun) getActivity()).getTrigger() != Constants.LogARunTrigger.kLogARun_FromActivityEdit) {
            ArrayList<MAGear> gearsArray = sharedWorker.gearArray;
            for (int i = 0; i < gearsArray.size(); i++) {
                MAGear gear = gearsArray.get(i);
                if (gear.selected) {
                }
            }
        }

        // The adapter counts rows from myGearsList at construction time, so rows appear only after
        // a list has been supplied.
        ListView gearsList = (ListView) fragmentView.findViewById(R.id.listview_main);
        adapter = new GearHomeAdapter();
        gearsList.setAdapter(adapter);

        // The add button in the save layout and the wide add button both open the same add-gear
        // screen, so adding stays available whichever one showSaveButton is showing.
        final Button addGearButton = (Button) fragmentView.findViewById(R.id.add_gear_button);
        addGearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityLogARun) getActivity()).openAddGearActivity();
            }
        });

        final Button addWideGearButton = (Button) fragmentView.findViewById(R.id.add_gear_wide_button);
        addWideGearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityLogARun) getActivity()).openAddGearActivity();
            }
        });

        final Button saveRunButton = (Button) fragmentView.findViewById(R.id.button_save_run);
        saveRunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRunProcess();
            }
        });
    }

    /**
     * Two gears match by product id when both have a product; otherwise they match by link when
     * both links are non-null. For example, if only one of the two gears has a product, the link
     * comparison decides. A null or empty selection list always gives false.
     */
    private boolean isSelectedGear(MAGear gear) {
        ArrayList<MAGear> selectedGears = ((ActivityLogARun) getActivity()).selectedGearArray;
        if (selectedGears != null && selectedGears.size() > 0) {
            for (int i = 0; i < selectedGears.size(); i++) {
                MAGear tmpGear = selectedGears.get(i);
                if (gear.product != null && tmpGear.product != null) {
                    if (gear.product.id.equals(tmpGear.product.id)) {
                        return true;
                    }
                }
                else {
                    if (gear.link != null && tmpGear.link != null) {
                        if (gear.link.equals(tmpGear.link)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

        /**
         * Creates the activity's selection list on first use, appends the gear, and then
         * recomputes gearsSelectionChanged against the initial selection so the save controls
         * follow the new state.
         */
        private void addSelectedGear(MAGear gear) {
        if (((ActivityLogARun) getActivity()).selectedGearArray == null) {
            ((ActivityLogARun) getActivity()).selectedGearArray = new ArrayList<MAGear>();
        }

        ((ActivityLogARun) getActivity()).selectedGearArray.add(gear);
        ((ActivityLogARun) getActivity()).gearsSelectionChanged = !checkIfSameGears();
        showSaveButton(((ActivityLogARun) getActivity()).gearsSelectionChanged || ((ActivityLogARun) getActivity()).runChanged);
    }

    /**
     * Uses the same matching rules as isSelectedGear and removes the matching element, which may be
     * another object than the passed gear (the gear screens hand the list back as copies).
     */
    private void removeSelectedGear(MAGear gear) {
        // Walks the activity's list by index and removes each element that matches under the
        // product-id or link rule, then recomputes gearsSelectionChanged and the save controls in
        // the same way addSelectedGear does.
        for (int i = 0; i < ((ActivityLogARun) getActivity()).selectedGearArray.size(); i++) {
            MAGear tmpGear = ((ActivityLogARun) getActivity()).selectedGearArray.get(i);
            if (gear.product != null && tmpGear.product != null) {
                if (gear.product.id.equals(tmpGear.product.id)) {
                    ((ActivityLogARun) getActivity()).selectedGearArray.remove(tmpGear);
                }
            }
            else {
                if (gear.link != null && tmpGear.link != null) {
                    if (gear.link.equals(tmpGear.link)) {
                        ((ActivityLogARun) getActivity()).selectedGearArray.remove(tmpGear);
                    }
                }
            }

        }
        ((ActivityLogARun) getActivity()).gearsSelectionChanged = !checkIfSameGears();
        showSaveButton(((ActivityLogARun) getActivity()).gearsSelectionChanged || ((ActivityLogARun) getActivity()).runChanged);

    }

    /**
     * Saving is handled entirely by the host activity's postRunProcess.
     */
    private void saveRunProcess() {
        ((ActivityLogARun) getActivity()).postRunProcess();
    }

    /**
     * Lays out the rows as one header, one row per gear and one footer. With no gears it shows a
     * single placeholder row instead.
     */
    public class GearHomeAdapter extends BaseAdapter {

        private static final int GH_CELL_NO_GEAR = 0;
        private static final int GH_CELL_SELECT_GEAR_HEADER = 1;
        private static final int GH_CELL_MY_GEAR = 2;
        private static final int GH_CELL_EDIT_GEAR = 3;
        /**
         * Cached row count, refreshed in the constructor and on every getCount; getItemViewType
         * reads this cache instead of the list.
         */
        private int myGearsCount = 0;

        public GearHomeAdapter() {

            if (myGearsList == null)
                this.myGearsCount = 0;
            else
                this.myGearsCount = myGearsList.size();
        }

        public int getCount() {
            int rowsCount;
            if (myGearsList == null)
                this.myGearsCount = 0;
            else
                this.myGearsCount = myGearsList.size();

            // one placeholder row without gear, otherwise header + gears + footer
            if (this.myGearsCount == 0) {
                rowsCount = 1;
            } else {
                // For example, 3 gears give 5 rows: header at 0, gears at 1 to 3 and footer at 4;
                // 0 gears give 1 row.
                rowsCount = this.myGearsCount + 2;
            }
            return rowsCount;
        }

        /**
         * Rows are built from myGearsList directly in getView, so no item object is returned here.
         */
        public Object getItem(int pos) {
            return null;
        }

        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            int type = GH_CELL_NO_GEAR;

            // With gears present, position 0 is the header, positions 1 to count are gear rows and
            // count + 1 is the footer. For example, with 2 gears, position 3 is the footer. Any
            // position when the count is 0 maps to the placeholder type.
            int rowCount = myGearsCount;
            if (rowCount != 0) {

                if (position == 0) {
                    type = GH_CELL_SELECT_GEAR_HEADER;
                } else if (position < rowCount + 1) {
                    type = GH_CELL_MY_GEAR;
                } else if (position == rowCount + 1) {
                    type = GH_CELL_EDIT_GEAR;
                }
            }

            return type;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // determine which cell style to display
            int cellType = getItemViewType(position);

            MAGear gear = null;

            ItemHolder holder;
            // A recycled convertView is only reused for rows of the same view type, so the holder
            // stored in its tag was built for this cellType. Only new views are inflated and given
            // a holder.
            if (view == null) {
                switch (cellType) {
                    case GH_CELL_NO_GEAR:
                        view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gear_no_gear, null);
                        break;
                    case GH_CELL_SELECT_GEAR_HEADER:
                        view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gear_select_gear_header, null);
                        break;
                    case GH_CELL_MY_GEAR:

                        view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gear_my_gear, null);
                        break;
                    case GH_CELL_EDIT_GEAR:
                        view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_gear_edit_gear_footer, null);
                        break;
                }
                // The holder looks up only the child views its cell type needs, and configure
                // later uses the same type, so only those fields are used.
                holder = new ItemHolder();
                holder.init(view, cellType);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            // look up the gear for recycled rows as well
            if (cellType == GH_CELL_MY_GEAR && (position - 1) >= 0 && (position - 1) < myGearsList.size())
                gear = myGearsList.get(position - 1);

            holder.configure(cellType, gear);

            return view;
        }

        /**
         * Caches the child views of one row so rebinding a recycled row needs no fresh view
         * lookups. Fields that the row's cell type does not use stay null.
         */
        private class ItemHolder {

            private ImageView imageViewSettings;
            private ImageView buttonDelete;
            private CheckBox checkBoxCheck;
            private WebImageView imageViewGearPhoto;
            private TextView textViewGearName;
            private TextView editTextView;

            private void init(View view, int cellType) {
                if (cellType == GH_CELL_SELECT_GEAR_HEADER) {
                    imageViewSettings = (ImageView) view.findViewById(R.id.settings);
                } else if (cellType == GH_CELL_MY_GEAR) {
                    buttonDelete = (ImageView) view.findViewById(R.id.delete_button);
                    checkBoxCheck = (CheckBox) view.findViewById(R.id.checkbox);

                    imageViewGearPhoto = (WebImageView) view.findViewById(R.id.imageview_gear_photo);
                    textViewGearName = (TextView) view.findViewById(R.id.textview_gear_name);
                }
                if (cellType == GH_CELL_EDIT_GEAR) {
                    editTextView = (TextView) view.findViewById(R.id.button_edit_gear);
                }

            }

            /**
             * Listeners are set again on every bind because a recycled row may now show a
             * different gear; the final gear parameter is what the checkbox listener captures.
             */
            private void configure(int cellType, final MAGear gear) {
                if (cellType == GH_CELL_SELECT_GEAR_HEADER) {
                    imageViewSettings.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((ActivityLogARun) getActivity()).openEditMyGearActivity();
                        }
                    });
                } else if (cellType == GH_CELL_MY_GEAR) {
                    // Both controls are hidden first, then the mode decides which one is shown,
                    // and the line after makes the checkbox visible in every case.
                    buttonDelete.setVisibility(View.GONE);
                    checkBoxCheck.setVisibility(View.GONE);

                    if (isInSettingMode)
                        buttonDelete.setVisibility(View.VISIBLE);
                    else
                        checkBoxCheck.setVisibility(View.VISIBLE);

                    checkBoxCheck.setVisibility(View.VISIBLE);

                    if (gear != null) {
                        textViewGearName.setText(gear.name);
                        // With a product icon URL, the default picture is used as the loading
                        // image while the URL loads; without one, the default picture is set
                        // directly.
                        if (gear.product != null && gear.product.imageIconUrlString != null) {
                            imageViewGearPhoto.setImageUrl(gear.product.imageIconUrlString);
                            imageViewGearPhoto.setLoadingDrawable(FragmentLogRunGear.this.getResources().getDrawable(
                                    R.drawable.gear_default_pic));
                        } else {
                            imageViewGearPhoto.setImageDrawable(FragmentLogRunGear.this.getResources().getDrawable(
                                    R.drawable.gear_default_pic));
                        }

                        // The checked state is derived from the activity's selection on every
                        // bind, not kept in the row, so a reused row never keeps another gear's
                        // tick.
                        if (isSelectedGear(gear)) {
                            checkBoxCheck.setChecked(true);
                        } else {
                            checkBoxCheck.setChecked(false);
                        }

                        checkBoxCheck.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Toggles by first asking isSelectedGear instead of reading the
                                // checkbox, then notifies the adapter so every row's checked state
                                // is rebuilt from the updated selection.
                                if (!isSelectedGear(gear)) {
                                    addSelectedGear(gear);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    removeSelectedGear(gear);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                    }
                } else if (cellType == GH_CELL_EDIT_GEAR) {
                    // The footer's edit action opens the same edit-my-gear screen as the header's
                    // settings icon.
                    editTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ActivityLogARun) getActivity()).openEditMyGearActivity();
                        }
                    });
                }
            }

        }
    }

}
