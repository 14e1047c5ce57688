/*
 * Shows the stored three-level item tree for editing, reading it through TimeTrackerHelper and
 * rebuilding the list on every resume and after each delete. populateCustomers flattens each
 * top-level item with its second- and third-level rows into one list for ExpandableListAdapter. A
 * tap on an item name comes back through onItemSelected, which fetches the item at its level and
 * opens EditItemActivity with it. Deletes remove an item together with everything under it, and
 * handleIfUsed clears the matching current-item preference keys. populateCustomers2 and the two
 * expand methods build the same tree as nested LinearLayouts instead, with open rows tracked in
 * static id sets.
 */
package com.syrotia.android.mytimetracker.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrotia.android.common.TrackableLinearLayout;
import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManageItemsActivity extends AppCompatActivity
        implements ItemListAdapterListener {

    /**
     * Bundle key for the RecyclerView layout manager's saved state, which holds its scroll
     * position.
     */
    private static final String LIST_STATE_KEY = "RECYCLER_LAYOUT_MANAGER";
    private static final String ADAPTER_KEY = "RECYCLER_ADAPTER";

    /**
     * Built in a field initializer with this activity as its context, so it exists before onCreate
     * runs.
     */
    private TimeTrackerHelper mHelper = new TimeTrackerHelper(this);
    private SharedPreferences prefs;

    /**
     * Replaced on each populateCustomers call by a fresh fetch of the top-level items.
     */
    private List<Item> topLevelItems;
    /**
     * Item handed to EditItemActivity. createTopLevelItem and the edit methods set it just before
     * launchItemEdit reads it.
     */
    private Item currentItem;

    private LinearLayout custListLayout;
    private LinearLayout setupHelpLayout;
    private String currentLabel1;
    private String currentLabel2;
    private String currentLabel3;

    private static final int ACTIVITY_CREATE = 1;
    private static final int ADD_LEVEL_1_ID = Menu.FIRST + 1;
    private static final int ADD_LEVEL_2_ID = Menu.FIRST + 2;
    private static final int COPY_LEVEL_1_ID = Menu.FIRST + 3;
    private static final int DELETE_LEVEL_1_ID = Menu.FIRST + 4;
    private static final int DELETE_LEVEL_2_ID = Menu.FIRST + 5;
    private static final int DELETE_LEVEL_3_ID = Menu.FIRST + 6;
    private static final int DELETE_1_SUB_ID = Menu.FIRST + 7;
    private static final int DELETE_2_SUB_ID = Menu.FIRST + 8;
    private static final int EDIT_LEVEL_1_ID = Menu.FIRST + 9;
    private static final int EDIT_LEVEL_2_ID = Menu.FIRST + 10;
    private static final int EDIT_LEVEL_3_ID = Menu.FIRST + 11;
    private static final int COPY_LEVEL_2_ID = Menu.FIRST + 12;

    // track which job arrays are open
    private static Set<Long> idsOfOpenTopLevelItems = new HashSet<>();
    /**
     * Static, like idsOfOpenTopLevelItems, so the record of open rows outlives a single activity
     * instance and populateCustomers2 can reopen them after a rebuild. This set holds second-level
     * ids.
     */
    private static Set<Long> expandedJobList = new HashSet<>();

    private long selectedCustId;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Layout state carried from onSaveInstanceState or onRestoreInstanceState to onResume, where
     * it is applied.
     */
    private Parcelable mListState;


    ///   ON CREATE *////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme must be set before setContentView inflates the layout. Only the stored value
        // "Light" selects the light theme, and a missing key defaults to dark.
        setTheme("Light".equals(prefs.getString("UserPreferredTheme", "Dark"))
                ? R.style.LightTheme : R.style.DarkTheme);

        setContentView(R.layout.activity_mgmt_list);
        mRecyclerView = (RecyclerView) findViewById(R.id.cust_list);
        setupHelpLayout = (LinearLayout) findViewById(R.id.setupHelpLayout);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        //  Allow names to be customized
        currentLabel1 = prefs.getString("TopLevelName", getString(R.string.levelOneDefault));
        currentLabel2 = prefs.getString("SecondLevelName", getString(R.string.levelTwoDefault));
        currentLabel3 = prefs.getString("ThirdLevelName", getString(R.string.levelThreeDefault));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon behaves like the back button.
        toolbar.setNavigationOnClickListener(toolbarNavListener);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("Configure Items");
        }
    }

    // the Up button callback
    private View.OnClickListener toolbarNavListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_mgmt_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.deleteAll:
                // Deletes through the helper, which also receives the preferences, then rebuilds
                // the list from what remains.
                mHelper.deleteAllActivities(prefs);
                populateCustomers();

                return true;
            case R.id.add_item:
                createTopLevelItem();
                return true;

            default:
                // Menu items not handled here go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Save list state
        mListState = mLayoutManager.onSaveInstanceState();
        state.putParcelable(LIST_STATE_KEY, mListState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Retrieve list state and list/item positions
        if (state != null)
            mListState = state.getParcelable(LIST_STATE_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mListState != null) {
            // Applied before populateCustomers sets a new adapter, so the layout manager can use
            // the saved position at its next layout.
            mLayoutManager.onRestoreInstanceState(mListState);
        }

        // Refetches on every resume, including the return from EditItemActivity, so changes stored
        // while that screen was open show up here.
        populateCustomers();
    }


    ///   CUSTOMER METHODS ///////////////////////////////////////////////////////////////////////

    private void createTopLevelItem() {
        currentItem = new Item();
        currentItem.setName("New Item");
        currentItem.setActive(true);
        currentItem.setUseParentHourlyRate(false);
        currentItem.setType(1);

        // The item is inserted first, so the edit screen receives it with the id returned by
        // createItem; type 1 marks it as top level.
        currentItem.setId(mHelper.createItem(currentItem));
        launchItemEdit();
    }

    private void deleteTopLevelItem(long custId) {
        // Descendants are deleted first. handleIfUsed must run before the row itself is deleted,
        // because it fetches the item by id to compare its name with the stored preference.
        deleteAllItemsUnderTopLevelItem(custId);
        handleIfUsed(1, custId);
        mHelper.deleteTopLevelItem(custId);
        populateCustomers();
    }

    private void deleteAllItemsUnderTopLevelItem(long custId) {
        List<Item> items = mHelper.fetchAllSecondLevelItemsForParent(custId);

        // Each second-level item is emptied of its third-level items before it is deleted itself.
        // Only the top-level item is checked by handleIfUsed, and a match there clears the lower
        // preference keys as well.
        for (Item item : items) {
            long jobId = item.getId();
            deleteAllItemsUnderSecondLevelItem(jobId);
            mHelper.deleteSecondLevelItem(jobId);
        }
    }

    private void deleteAllItemsUnderSecondLevelItem(long jobId) {
        List<Item> tasks = mHelper.fetchAllThirdLevelItemsForParent(jobId);
        for (Item item : tasks) {
            // Deletes only the third-level rows; the caller deletes the second-level item
            // afterwards.
            mHelper.deleteThirdLevelItem(item.getId());
        }
    }

    // check if the deleted item was used as a default in the Settings layout
    private void handleIfUsed(int jobType, long itemId){
        final String CURRENT_TOP_KEY = "CurrentTop";
        final String CURRENT_SECOND_KEY = "CurrentSecond";
        final String CURRENT_THIRD_KEY = "CurrentThird";

        Item item;
        String itemKey;
        String oldName;

        // jobType 1 and 2 select the top and second level; any other value is treated as the third
        // level.
        switch(jobType){
            case 1:
                item = mHelper.fetchTopLevelItem(itemId);
                itemKey = CURRENT_TOP_KEY;
                break;
            case 2:
                item = mHelper.fetchSecondLevelItem(itemId);
                itemKey = CURRENT_SECOND_KEY;
                break;
            default:
                item = mHelper.fetchThirdLevelItem(itemId);
                itemKey = CURRENT_THIRD_KEY;
        }

        if( item != null){
            oldName = prefs.getString(itemKey, "");
            // Keys are cleared only when the stored current name equals the item's name, so the
            // match is by name, not by id. When the fetch gives null, nothing is cleared.
            if(oldName.equals(item.getName())){

                //  Note: cases fall through, so the levels below the removed one are cleared too
                SharedPreferences.Editor editor = prefs.edit();
                // The hourly rate is removed on every match. For example, jobType 2 removes
                // CurrentSecond and CurrentThird but keeps CurrentTop, and a jobType outside 1 to
                // 3 matches no case and removes only the hourly rate.
                editor.remove("CurrentHourlyRate");
                switch(jobType) {
                    case 1:
                        editor.remove(CURRENT_TOP_KEY);
                    case 2:
                        editor.remove(CURRENT_SECOND_KEY);
                    case 3:
                        editor.remove(CURRENT_THIRD_KEY);
                }
                // commit applies the removals synchronously before returning.
                editor.commit();
            }
        }
    }

    private void deleteJob(long jobId) {
        // Checked before the delete for the same reason as in deleteTopLevelItem: the item must
        // still be fetchable by id.
        handleIfUsed(2, jobId);
        deleteAllItemsUnderSecondLevelItem(jobId);
        mHelper.deleteSecondLevelItem(jobId);
        populateCustomers();
    }

    private void deleteTask(long taskId){
        handleIfUsed(3, taskId);
        mHelper.deleteThirdLevelItem(taskId);
        populateCustomers();
    }

    private void launchItemEdit(){
        // The edit screen receives currentItem as a Parcelable under the key "Item". It is not
        // started for a result, so its changes appear through the refetch in onResume.
        Intent i = new Intent(this, EditItemActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("Item", currentItem);
        i.putExtras(b);
        startActivity(i);
    }

    protected void editTop(long id) {
        currentItem = mHelper.fetchTopLevelItem(id);
        // Stamps the level on the fetched item, and the item carries it through the Parcelable to
        // the edit screen.
        currentItem.setType(1);
        launchItemEdit();
    }

    protected void editSecond(long id) {
        currentItem = mHelper.fetchSecondLevelItem(id);
        currentItem.setType(2);
        launchItemEdit();
    }

    protected void editThird(long id) {
        currentItem = mHelper.fetchThirdLevelItem(id);
        currentItem.setType(3);
        launchItemEdit();
    }

    private void populateCustomers() {

        topLevelItems = mHelper.fetchAllTopLevelItems();
        // The adapter's list is flat: each top-level item is followed by the rows under it.
        List<Item> rows = new ArrayList<>();
        // Order is depth first: for example, top A with second B (thirds c1 and c2) and second D
        // gives A, B, c1, c2, D. One query runs for each top-level and each second-level item.
        for (Item top : topLevelItems) {
            rows.add(top);
            for (Item second : mHelper.fetchAllSecondLevelItemsForParent(top.getId())) {
                rows.add(second);
                rows.addAll(mHelper.fetchAllThirdLevelItemsForParent(second.getId()));
            }
        }
        // A new adapter over new rows replaces the old one, so any collapse state and selection
        // held by the previous adapter and its items are dropped.
        mAdapter = new ExpandableListAdapter(rows, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void populateCustomers2() {
        // custListLayout is emptied and refilled with one block per top-level item.
        custListLayout.removeAllViews();

        for (Item item : mHelper.fetchAllTopLevelItems()) {
            // Each top-level block is a vertical row: the tappable header (name plus arrow) sits
            // above infoLayout, which stays empty until the item is expanded.
            final LinearLayout custRow = new LinearLayout(this);
            custRow.setOrientation(LinearLayout.VERTICAL);
            final TrackableLinearLayout custInfoItem = new TrackableLinearLayout(this);
            custInfoItem.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);

            TextView custInfo = new TextView(this);
            custInfo.setText(item.getName());

            final long id = item.getId();
            custInfo.setTextSize(26);
            custInfo.setInputType(InputType.TYPE_CLASS_TEXT);
            // Weights of 50 for the name and 1 for the arrow split the leftover width about 50 to
            // 1 in favour of the name.
            LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,50);
            custInfo.setLayoutParams(infoLayoutParams);

            TextView arrowText = new TextView(this);
            // show the arrow-down box only if there are children
            if(! mHelper.fetchAllSecondLevelItemsForParent(id).isEmpty())
                arrowText.setBackgroundResource( android.R.drawable.arrow_down_float );
            LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            arrowText.setLayoutParams(arrowLayoutParams);

            custInfoItem.setRowId(id);
            custInfoItem.addView(custInfo);
            custInfoItem.addView(arrowText);
            // The level tag stores the resource id of the level's default label string, not the
            // label text.
            custInfoItem.setTag(R.string.itemType, R.string.levelOneDefault);
            custInfoItem.setFocusable(true);
            // this part makes the highlighted selection happen
            custInfoItem.setBackgroundResource( android.R.drawable.list_selector_background );
            registerForContextMenu(custInfoItem);

            // The tags carry the child container and the id, so the click handlers can work from
            // the clicked view alone.
            custInfoItem.setTag(R.string.subListLayout, infoLayout);
            custInfoItem.setTag(R.string.id, id);
            custInfoItem.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    expandTopLevelItem(v, (long) v.getTag(R.string.id), false);
                }
            });

            custRow.addView(custInfoItem);
            custRow.addView(infoLayout);
            custListLayout.addView(custRow);

            View dividerView = new View(this);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
            dividerView.setLayoutParams(params);
            dividerView.setPadding(10, 0, 10, 0);
            dividerView.setBackgroundColor(Color.DKGRAY);
            custListLayout.addView(dividerView);

            // Rows that were open before the rebuild are reopened. expandAnyway is needed because
            // the id is already in the set, so add returns false.
            if( idsOfOpenTopLevelItems.contains(id)){
                expandTopLevelItem(custInfoItem, id, true);
            }
        }
    }

    private void expandTopLevelItem(View v, long custId, boolean expandAnyway){
        // Set.add is true only when the id was not yet present, so an expand call for an open row
        // does nothing unless it is forced.
        if (idsOfOpenTopLevelItems.add(custId) || expandAnyway) {
            // While the block is open, the header's click listener is swapped for one that closes
            // it: it forgets the id, hides and empties the container, and reinstalls the expanding
            // listener.
            final LinearLayout custRow = (LinearLayout) v;

            final LinearLayout subListLayout = (LinearLayout) v.getTag(R.string.subListLayout);
            // if already open, make clickable to now close it
            custRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout subListLayout = (LinearLayout) v.getTag(R.string.subListLayout);
                    long id = (long) v.getTag(R.string.id);
                    idsOfOpenTopLevelItems.remove(id);
                    subListLayout.setVisibility(View.GONE);
                    subListLayout.removeAllViews();

                    View.OnClickListener listener = new View.OnClickListener(){
                        @Override
                        public void onClick(View w){
                            expandTopLevelItem(w , (long) w.getTag(R.string.id), false);
                        }
                    };
                    custRow.setOnClickListener(listener);
                }
            });

            LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
            LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            // Each second-level child gets the same header-plus-container shape, indented by
            // padding and tagged for expandSecondLevelItem.
            List<Item> items = mHelper.fetchAllSecondLevelItemsForParent(custId);
            for (Item item : items) {

                LinearLayout custRow2 = new LinearLayout(this);
                custRow2.setOrientation(LinearLayout.VERTICAL);
                final TrackableLinearLayout custInfoItem2 = new TrackableLinearLayout(this);
                custInfoItem2.setOrientation(LinearLayout.HORIZONTAL);
                custInfoItem2.setBackgroundColor(Color.argb(200, 40, 40, 40));

                LinearLayout infoLayout2 = new LinearLayout(this);
                infoLayout2.setOrientation(LinearLayout.VERTICAL);

                TextView custInfo2 = new TextView(this);
                custInfo2.setText(item.getName());
                long subId = item.getId();
                custInfo2.setTextSize(22);
                custInfo2.setPadding(36, 0, 0, 0);
                custInfo2.setLayoutParams(infoLayoutParams);

                TextView arrowText2 = new TextView(this);
                // show the arrow-down box only if there are children
                if(! mHelper.fetchAllThirdLevelItemsForParent(subId).isEmpty())
                    arrowText2.setBackgroundResource( android.R.drawable.arrow_down_float );

                arrowText2.setLayoutParams(arrowLayoutParams);
                arrowText2.setPadding(0, 0, 15, 0);

                custInfoItem2.addView(custInfo2);
                custInfoItem2.addView(arrowText2);
                custInfoItem2.setTag(R.string.itemType, R.string.levelTwoDefault);
                registerForContextMenu(custInfoItem2);
                custInfoItem2.setFocusable(true);
                // this part makes the highlighted selection happen
                custInfoItem2.setBackgroundResource( android.R.drawable.list_selector_background );

                custInfoItem2.setTag(R.string.subListLayout, infoLayout2);
                custInfoItem2.setTag(R.string.id, subId);
                custInfoItem2.setRowId(subId);
                custInfoItem2.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        expandSecondLevelItem(v, (long) v.getTag(R.string.id), false);
                    }
                });

                custRow2.addView(custInfoItem2);
                custRow2.addView(infoLayout2);

                subListLayout.addView(custRow2);

                // Reopens children that were open before, forced for the same reason as in
                // populateCustomers2.
                if(expandedJobList.contains(subId))
                    expandSecondLevelItem(custInfoItem2, subId, true);
            }   //  END: for(jobs)

            // Made visible only after all child rows are added; the close handler hides it again.
            subListLayout.setVisibility(View.VISIBLE);
        }
    }

    private void expandSecondLevelItem(View v, long jobId, boolean expandAnyway){
        // Same open and close scheme as expandTopLevelItem, with expandedJobList tracking the open
        // second-level ids.
        if (expandedJobList.add(jobId) || expandAnyway) {
            final LinearLayout custRow = (LinearLayout) v;
            final LinearLayout subListLayout = (LinearLayout) v.getTag(R.string.subListLayout);
            // if already open, make clickable to now close it
            custRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout subListLayout = (LinearLayout) v.getTag(R.string.subListLayout);
                    long id = (long) v.getTag(R.string.id);
                    expandedJobList.remove(id);
                    subListLayout.removeAllViews();
                    subListLayout.setVisibility(View.GONE);

                    View.OnClickListener listener = new View.OnClickListener(){
                        @Override
                        public void onClick(View w){
                            expandSecondLevelItem(w , (long) w.getTag(R.string.id), false);
                        }
                    };
                    custRow.setOnClickListener(listener);
                }
            });

            List<Item> items = mHelper.fetchAllThirdLevelItemsForParent(jobId);
            LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,50);
            // 1-based index of each third-level row, stored as its position tag.
            int i = 1;
            for (Item item : items) {
                final TrackableLinearLayout custInfoItem3 = new TrackableLinearLayout(this);
                custInfoItem3.setOrientation(LinearLayout.HORIZONTAL);
                custInfoItem3.setBackgroundColor(Color.argb(200, 80, 80, 80));

                TextView custInfo3 = new TextView(this);
                custInfo3.setText(item.getName());
                // get values from adapter item
                final long itemId = item.getId();
                custInfo3.setTag(R.string.id, itemId);

                custInfo3.setTextSize(20);
                custInfo3.setLayoutParams(infoLayoutParams);
                custInfo3.setPadding(80, 0, 0, 0);

                custInfoItem3.addView(custInfo3);
                custInfoItem3.setTag(R.string.itemType, R.string.levelThreeDefault);
                custInfoItem3.setTag(R.string.position, i);
                custInfoItem3.setTag(R.string.id, itemId);
                custInfoItem3.setRowId(itemId);
                custInfoItem3.setFocusable(true);
                // this part makes the highlighted selection happen
                custInfoItem3.setBackgroundResource( android.R.drawable.list_selector_background );
                // Third-level rows get no click listener here, only context-menu registration.
                registerForContextMenu(custInfoItem3);

                subListLayout.addView(custInfoItem3);

                i++;
            }   //  END: for(entries)

            subListLayout.setVisibility(View.VISIBLE);
        }
    }


    ///   CRUD CALLBACKS   //////////////////////////////////////////////////////////////////////

    @Override
    public void onItemSelected(Item selectedItem) {
        // Each item is opened at its own level.
        switch (selectedItem.getType()) {
            case 1:
                editTop(selectedItem.getId());
                break;
            case 2:
                editSecond(selectedItem.getId());
                break;
            // Any type other than 1 or 2 is opened as a third-level item.
            default:
                editThird(selectedItem.getId());
        }
    }
}
