/*
 * Builds a three-level item tree and drives ManageItemsActivity through its RecyclerView. The tree
 * is Acme with job Site and tasks Paint and Prime, plus Beta. The tests check that rows list every
 * level and fold under a client, that a row opens EditItemActivity whose save checks the rate and
 * updates the list on resume, and that the menu adds a new top item or deletes everything. The
 * list also shows a "Default Client" row that setUp never creates, and it goes away after deleting
 * all.
 */
package com.syrotia.android.mytimetracker.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageItemsTest {

    private TimeTrackerHelper helper;

    private ActivityController<ManageItemsActivity> controller;

    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        helper = new TimeTrackerHelper(TestData.freshDatabase());
        // createItem returns the new row's id, which becomes the parent id of the items one level
        // down.
        long acme = helper.createItem(TestData.item(1, "Acme", 50, 0, false));
        long site = helper.createItem(TestData.item(2, "Site", 0, acme, true));
        helper.createItem(TestData.item(3, "Paint", 70, site, false));
        helper.createItem(TestData.item(3, "Prime", 0, site, true));
        helper.createItem(TestData.item(1, "Beta", 30, 0, false));
        // The activity is built only after the items exist, so its first load already contains
        // them.
        controller = Robolectric.buildActivity(ManageItemsActivity.class).setup();
        list = controller.get().findViewById(R.id.cust_list);
    }

    /**
     * Runs pending main-thread work, then measures and lays the list out at 480x800 so the
     * RecyclerView has bound its child views. Without the layout pass there would be no children
     * to read text from.
     */
    private List<String> rows() {
        TestData.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return TestData.texts(list);
    }

    /**
     * Clicks the name view inside the given row, then builds the editor from the intent that click
     * started, just as the system would.
     */
    private EditItemActivity openEditor(int row) {
        rows();
        list.getChildAt(row).findViewById(R.id.item_name).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        return Robolectric.buildActivity(EditItemActivity.class, intent).setup().get();
    }

    @Test
    public void listsEveryLevelAndFoldsAClient() {
        assertEquals(Arrays.asList("Acme", "Site", "Paint", "Prime", "Beta", "Default Client"), rows());
        // Clicking client Acme hides its job and tasks, and a second click shows them again.
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Acme", "Beta", "Default Client"), rows());
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Acme", "Site", "Paint", "Prime", "Beta", "Default Client"), rows());
    }

    @Test
    public void editsAnItemAtItsOwnLevel() {
        // Row 3 is the task Prime.
        EditItemActivity editor = openEditor(3);
        assertEquals(Arrays.asList("Name", "Prime", "Hourly rate", "0.0", "Active", "Use the parent's rate", "Save", "Cancel"),
                TestData.texts(editor.findViewById(android.R.id.content)));

        ((EditText) editor.findViewById(R.id.itemRateText)).setText(".");
        editor.findViewById(R.id.saveBtn).performClick();
        assertEquals("Please enter a valid hourly rate", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.itemNameText)).setText("Coat");
        ((EditText) editor.findViewById(R.id.itemRateText)).setText("65");
        editor.findViewById(R.id.saveBtn).performClick();
        assertTrue(editor.isFinishing());
        // Pausing and resuming the list screen makes it reload, so the rename shows up.
        controller.pause().resume();

        // Prime is now Coat and is listed before Paint, so tasks under a job come in name order.
        assertEquals(Arrays.asList("Acme", "Site", "Coat", "Paint", "Beta", "Default Client"), rows());
        Item coat = helper.fetchAllThirdLevelItemsForParent(helper.fetchSecondLevelItem("Site").getId()).get(0);
        // The new rate of 65 is stored, and the use-parent-rate flag stays true after an explicit
        // rate is entered.
        assertEquals("65.0 true", coat.getHourlyRate() + " " + coat.isUseParentHourlyRate());

        // Row 1 is the job Site, and its item is passed to the editor as the "Item" extra.
        assertEquals("Site", openEditor(1).getIntent().<Item>getParcelableExtra("Item").getName());
    }

    @Test
    public void addsAnItemAndDeletesAll() {
        // With CurrentTop set, add_item creates "New Item" as a top-level item, stores it, and
        // hands it to the editor.
        TestData.prefs().edit().putString("CurrentTop", "Acme").commit();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.add_item));
        Item added = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra("Item");
        assertEquals("New Item", added.getName());
        assertEquals("New Item", helper.fetchTopLevelItem(added.getId()).getName());

        // Deleting all empties every row, including "Default Client", and clears the CurrentTop
        // preference.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.deleteAll));
        assertTrue(rows().isEmpty());
        assertFalse(TestData.prefs().contains("CurrentTop"));
    }
}
