/*
 * Lets the user choose an activity through up to three cascading spinners, one per level, where
 * each level's choices depend on the item picked above. populateDialog fills the top spinner and
 * selects the entry named like the current top; each selection then rebuilds the spinner below it,
 * hides lower rows that have no items, and re-selects the name held in originalSelection when
 * present. The selection handlers rebuild currentSelection level by level and carry the hourly
 * rate down, so a lower item flagged to use its parent's rate takes the value kept in topRate or
 * secondRate.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.Item;

import java.math.BigDecimal;
import java.util.List;

public class MultipleRowDialog extends CodeChooserDialog {
    private static final String TAG = "MultipleRowDialog";
    private Spinner topItemSpinner;
    private Spinner secondItemSpinner;
    private LinearLayout secondItemLayout;
    private Spinner thirdItemSpinner;
    private LinearLayout thirdItemLayout;
    // The rates that a lower item using its parent's rate takes.
    private BigDecimal topRate;
    private BigDecimal secondRate;

    /**
     * Reads the three level names from preferences, falling back to string resources, and packs
     * them with the starting selection into the fragment arguments so both survive recreation.
     */
    public static CodeChooserDialog newInstance(Context context, EntryActivity currentSelection) {
        Log.v(TAG, "Creating a new multiple row dialog");
        MultipleRowDialog dialog = new MultipleRowDialog();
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
        // originalSelection always comes from the arguments, while currentSelection is replaced
        // below by saved state after recreation, so the save comparison still uses the selection
        // the dialog opened with.
        currentSelection = getArguments().getParcelable("currentSelection");
        originalSelection = getArguments().getParcelable("currentSelection");

        if (savedInstanceState != null) {
            currentSelection = savedInstanceState.getParcelable("currentSelection");
        }
    }

    @Override
    public View getDialogView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("DD", "getDialogView");
        dialogView = inflater.inflate(R.layout.activity_chooser_separate, container);

        TextView customerLabel = dialogView.findViewById(R.id.actChooseLabel1);
        TextView jobLabel = dialogView.findViewById(R.id.actChooseLabel2);
        TextView taskLabel = dialogView.findViewById(R.id.actChooseLabel3);

        customerLabel.setText(getArguments().getString("label1"));
        jobLabel.setText(getArguments().getString("label2"));
        taskLabel.setText(getArguments().getString("label3"));

        topItemSpinner = dialogView.findViewById(R.id.custSpinner);
        secondItemSpinner = dialogView.findViewById(R.id.jobSpinner);
        secondItemLayout = dialogView.findViewById(R.id.jobSpinnerLayout);
        thirdItemSpinner = dialogView.findViewById(R.id.taskSpinner);
        thirdItemLayout = dialogView.findViewById(R.id.taskSpinnerLayout);

        // The listeners are attached before populateDialog sets any adapter, so the selections
        // made while populating drive the cascade to the lower spinners.
        topItemSpinner.setOnItemSelectedListener(topItemSelectedListener);
        secondItemSpinner.setOnItemSelectedListener(secondItemSelectedListener);
        thirdItemSpinner.setOnItemSelectedListener(thirdItemSelectedListener);

        return dialogView;
    }

    @Override
    public void populateDialog(){
        List<Item> topLevelItems = mHelper.fetchAllTopLevelItems();

        ItemArrayAdapter itemAdapter = new ItemArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, topLevelItems);
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        topItemSpinner.setAdapter(itemAdapter);

        int topItemCount = topItemSpinner.getCount();
        // Matches by name against the selection's top level; if no name matches, no explicit
        // selection is made here.
        for (int i=0; i<topItemCount; i++){
            Item item = (Item) topItemSpinner.getItemAtPosition(i);
            if (item.getName().equals(currentSelection.getTop())){
                topItemSpinner.setSelection(i);
                break;
            }
        }
    }

    AdapterView.OnItemSelectedListener topItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // id is the Item id supplied by ItemArrayAdapter.getItemId for the chosen row.
                    firstLevelSpinnerChanged(id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };

    AdapterView.OnItemSelectedListener secondItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            secondLevelSpinnerChanged(id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener thirdItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            thirdLevelSpinnerChanged(id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    public void firstLevelSpinnerChanged(long id){
        Log.v("Spinner", "1st spinner changed to id : " + id);
        Item topItem = mHelper.fetchTopLevelItem(id);

        if (topItem != null){
            // currentSelection is rebuilt with only the top name and rate, so the lower levels are
            // filled in again by the second and third handlers.
            currentSelection = new EntryActivity(topItem.getName(), null, null, topItem.getHourlyRate());
            topRate = topItem.getHourlyRate();
            List<Item> innerItems = mHelper.fetchAllSecondLevelItemsForParent(id);

            if (! innerItems.isEmpty()){
                ItemArrayAdapter itemAdapter = new ItemArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, innerItems);
                itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                secondItemSpinner.setAdapter(itemAdapter);
                secondItemLayout.setVisibility(LinearLayout.VISIBLE);

                // The match uses originalSelection rather than the just-reset currentSelection;
                // for example, with an original top A and second B, choosing top C and then A
                // again re-selects B if A still lists it.
                for (int i=0; i<secondItemSpinner.getCount(); i++){
                    Item item = (Item) secondItemSpinner.getItemAtPosition(i);
                    if (item.getName().equals(originalSelection.getSecond())){
                        secondItemSpinner.setSelection(i);
                        break;
                    }
                }
            } else {
                // A top item with no second-level items hides both lower rows; the third spinner
                // keeps its previous adapter but is not visible.
                secondItemLayout.setVisibility(LinearLayout.INVISIBLE);
                thirdItemLayout.setVisibility(LinearLayout.INVISIBLE);
            }
        } else {
            secondItemLayout.setVisibility(LinearLayout.INVISIBLE);
            thirdItemLayout.setVisibility(LinearLayout.INVISIBLE);
        }
    }

    private void secondLevelSpinnerChanged(long id){
        Log.v("Spinner", "2nd spinner changed to id : " + id);

        // An id of 0 skips the lookup and only hides the third row, leaving currentSelection as it
        // is.
        if (id != 0)   {
            Item secondItem = mHelper.fetchSecondLevelItem(id);
            currentSelection.setSecond(secondItem.getName());
            // A third item chosen under another second item does not carry over.
            currentSelection.setThird(null);
            // The rate starts at the top item's rate and is replaced only when the second item
            // does not use its parent's rate: with topRate 50 and a second item whose own rate is
            // 60, the result is 60, or 50 if it is flagged to use its parent's.
            currentSelection.setRate(topRate);

            if (! secondItem.isUseParentHourlyRate()) {
                currentSelection.setRate(secondItem.getHourlyRate());
            }
            // Kept so that a third-level item flagged to use its parent's rate can take this
            // resolved value.
            secondRate = currentSelection.getRate();

            List<Item> taskItems = mHelper.fetchAllThirdLevelItemsForParent(id);

            if (! taskItems.isEmpty()){
                ItemArrayAdapter itemAdapter = new ItemArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, taskItems);
                itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                thirdItemSpinner.setAdapter(itemAdapter);
                thirdItemLayout.setVisibility(LinearLayout.VISIBLE);

                for (int i=0; i<thirdItemSpinner.getCount(); i++){
                    Item item = (Item) thirdItemSpinner.getItemAtPosition(i);
                    // As at the second level, the third-level name is matched against
                    // originalSelection so the opening choice is restored when it is still
                    // available.
                    if (item.getName().equals(originalSelection.getThird())){
                        thirdItemSpinner.setSelection(i);
                        break;
                    }
                }
            } else {
                thirdItemLayout.setVisibility(LinearLayout.INVISIBLE);
            }
        } else {
            thirdItemLayout.setVisibility(LinearLayout.INVISIBLE);
        }
    }

    private void thirdLevelSpinnerChanged(long id){
        Log.v("Spinner", "3rd spinner changed to id : " + id);

        if (id != 0)   {
            Item thirdItem = mHelper.fetchThirdLevelItem(id);
            currentSelection.setThird(thirdItem.getName());
            // With secondRate 60, a third item flagged to use its parent's rate ends at 60;
            // otherwise its own rate replaces it.
            currentSelection.setRate(secondRate);

            if (! thirdItem.isUseParentHourlyRate()) {
                currentSelection.setRate(thirdItem.getHourlyRate());
            }
        } else {
            thirdItemLayout.setVisibility(LinearLayout.INVISIBLE);
        }
    }
}
