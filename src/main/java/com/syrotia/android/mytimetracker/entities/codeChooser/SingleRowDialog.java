/*
 * Lets the user choose an activity from one spinner that lists every selectable combination of the
 * three levels as a flat list. populateDialog walks the item tree through the helper and adds one
 * EntryActivity per leaf, each with its resolved hourly rate: a top item without second-level
 * items, a second item without third-level items, or a third item. The entry equal to
 * currentSelection is preselected, and picking any entry replaces currentSelection with it.
 */
package com.syrotia.android.mytimetracker.entities.codeChooser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.ConsolidatedActivitySpinnerAdapter;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.Item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SingleRowDialog extends CodeChooserDialog {
    private static final String TAG = "SingleRowDialog";
    private Spinner spinner;

    public static CodeChooserDialog newInstance(Context context, EntryActivity currentSelection) {
        Log.v(TAG, "Creating a new single row dialog");
        SingleRowDialog dialog = new SingleRowDialog();

        Bundle args = new Bundle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String topLabel = prefs.getString("TopLevelName", context.getString(R.string.levelOneDefault));
        String secondLabel = prefs.getString("SecondLevelName", context.getString(R.string.levelTwoDefault));
        String thirdLabel = prefs.getString("ThirdLevelName", context.getString(R.string.levelThreeDefault));

        args.putString("label1", topLabel);
        args.putString("label2", secondLabel);
        args.putString("label3", thirdLabel);
        args.putParcelable("currentSelection", currentSelection);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("currentSelection", currentSelection);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state, when present, takes precedence over the arguments so a recreated dialog
        // keeps the last picked entry.
        currentSelection = getArguments().getParcelable("currentSelection");

        if (savedInstanceState != null) {
            currentSelection = savedInstanceState.getParcelable("currentSelection");
        }
    }

    @Override
    public View getDialogView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("DD", "getDialogView");
        // Inflated without attaching to container; the view is handed back through onCreateView
        // instead.
        dialogView = inflater.inflate(R.layout.activity_chooser_single, container, false);

        spinner = dialogView.findViewById(R.id.allSpinner);
        spinner.setOnItemSelectedListener(onItemSelectedListener);

        return dialogView;
    }

    @Override
    public void populateDialog(){
        List<EntryActivity> activities = new ArrayList<>();

        List<Item> topLevelItems = mHelper.fetchAllTopLevelItems();
        for (Item topItem : topLevelItems){
            List<Item> secondLevelItems = mHelper.fetchAllSecondLevelItemsForParent(topItem.getId());
            // Only leaves become entries: a top item appears on its own only when it has no
            // second-level items, and otherwise only its descendants are listed.
            if (secondLevelItems.isEmpty()){
                activities.add(new EntryActivity(topItem.getName(),null,null,topItem.getHourlyRate()));
            }

            for (Item secondItem : secondLevelItems){
                // The rate is resolved before the third level is read; with a top rate of 50 and a
                // second item whose own rate is 60 but which is flagged to use its parent's,
                // incomingRate is 50.
                BigDecimal incomingRate = secondItem.getHourlyRate();
                if (secondItem.isUseParentHourlyRate()) {
                    incomingRate = topItem.getHourlyRate();
                }

                List<Item> thirdLevelItems = mHelper.fetchAllThirdLevelItemsForParent(secondItem.getId());
                if (thirdLevelItems.isEmpty()){
                    activities.add(new EntryActivity(topItem.getName(), secondItem.getName(), null, incomingRate));
                }

                for (Item thirdItem : thirdLevelItems){
                    // A third item flagged to use its parent's rate inherits incomingRate, so in
                    // the example above it also gets 50, otherwise its own rate.
                    BigDecimal thirdRate = thirdItem.isUseParentHourlyRate() ? incomingRate : thirdItem.getHourlyRate();

                    activities.add(new EntryActivity(topItem.getName(), secondItem.getName(), thirdItem.getName(), thirdRate));
                }
            }
        }

        ConsolidatedActivitySpinnerAdapter adapter = new ConsolidatedActivitySpinnerAdapter(activities, getActivity());
        spinner.setAdapter(adapter);

        // Relies on EntryActivity.equals to find the matching entry; if none matches, no explicit
        // selection is made here.
        for(int i=0; i < activities.size(); i++){
            EntryActivity shown = (EntryActivity) spinner.getItemAtPosition(i);
            if (shown.equals(currentSelection)){
                spinner.setSelection(i);
                break;
            }
        }
    }

    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            EntryActivity activity = (EntryActivity) parent.getAdapter().getItem(position);
            // The whole entry, rate included, replaces the selection, so no rate has to be worked
            // out when an entry is picked.
            currentSelection = activity;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
}
