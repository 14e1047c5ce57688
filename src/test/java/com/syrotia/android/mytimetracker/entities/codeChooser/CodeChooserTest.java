/*
 * Drives the code chooser dialog through the app's own screens and checks where a choice lands: in
 * the Current* preferences when opened from the main activity, and in the editor's tracking fields
 * when opened from EditEntryActivity. setUp builds a three-level tree of items and makes
 * Acme/Site/Paint at 70.0 current. Each test opens the dialog with chooseCodeBtn, changes spinners
 * and presses save through the static helpers. Two choosers are covered. One has a spinner per
 * level. The other is a single list of whole paths, chosen by PrefActivityChooseChoice "1", in
 * both its dialog-fragment form and its older CodeChooserDialogOld form.
 */
package com.syrotia.android.mytimetracker.entities.codeChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.CodeChooserDialogOld;
import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.TestData;
import com.syrotia.android.mytimetracker.TimeTrackerActivity;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entry.EditEntryActivity;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Both chooser styles, with rates that cascade: Acme 50 > Site (parent's rate) > Paint 70 and
 * Prime (parent's rate); Acme > Office (parent's rate, no tasks).
 */
@RunWith(RobolectricTestRunner.class)
public class CodeChooserTest {

    @Before
    public void setUp() throws Exception {
        // Each createItem returns the new row's id, which later items take as their parent id:
        // Site and Office hang under Acme, and Paint and Prime hang under Site.
        TimeTrackerHelper helper = new TimeTrackerHelper(TestData.freshDatabase());
        long acme = helper.createItem(TestData.item(1, "Acme", 50, 0, false));
        long site = helper.createItem(TestData.item(2, "Site", 0, acme, true));
        helper.createItem(TestData.item(2, "Office", 0, acme, true));
        helper.createItem(TestData.item(3, "Paint", 70, site, false));
        helper.createItem(TestData.item(3, "Prime", 0, site, true));
        // The current code is set to Acme/Site/Paint at 70.0, so every chooser opens on Paint;
        // commit writes it before any activity is built.
        TestData.prefs().edit().putString("CurrentTop", "Acme").putString("CurrentSecond", "Site")
                .putString("CurrentThird", "Paint").putString("CurrentHourlyRate", "70.0").commit();
    }

    private static DialogFragment open(AppCompatActivity activity) {
        activity.findViewById(R.id.chooseCodeBtn).performClick();
        TestData.idle();
        // The fragment is looked up by the tag "dialog"; callers assume it is shown, so a missing
        // dialog surfaces as a NullPointerException in their next step.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void pick(DialogFragment dialog, int spinner, int position) {
        ((Spinner) dialog.getDialog().findViewById(spinner)).setSelection(position);
        TestData.idle();
    }

    private static void save(DialogFragment dialog) {
        dialog.getDialog().findViewById(R.id.saveCodeBtn).performClick();
        TestData.idle();
    }

    private static String current() {
        // Joins the four current preferences as top/second/third @rate; a missing one prints as
        // "null", which is how a path without a task appears, e.g. "Acme/Office/null @50.0".
        return TestData.prefs().getString("CurrentTop", null) + "/" + TestData.prefs().getString("CurrentSecond", null)
                + "/" + TestData.prefs().getString("CurrentThird", null) + " @" + TestData.prefs().getString("CurrentHourlyRate", null);
    }

    private static String text(EditEntryActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void separateListsStartAgainBelowTheLevelChanged() {
        TimeTrackerActivity main = Robolectric.buildActivity(TimeTrackerActivity.class).setup().get();
        DialogFragment dialog = open(main);
        // Task position 1 is Prime, which has rate 0 and so takes Site's rate, itself taken from
        // Acme: the saved rate is 50.0, not Paint's 70.0.
        pick(dialog, R.id.taskSpinner, 1);
        save(dialog);
        assertEquals("Acme/Site/Prime @50.0", current());

        dialog = open(main);
        // Changing the job to position 0, Office, must not keep the old task Paint: Office has no
        // tasks, so the third level is cleared and the rate falls back to Acme's 50.0.
        pick(dialog, R.id.jobSpinner, 0);
        save(dialog);
        assertEquals("Acme/Office/null @50.0", current());
    }

    @Test
    public void theDefaultChooserIsWideAndTitledInBothThemes() {
        for (String theme : new String[] { "Dark", "Light" }) {
            TestData.prefs().edit().putString("UserPreferredTheme", theme).commit();
            TimeTrackerActivity main = Robolectric.buildActivity(TimeTrackerActivity.class).setup().get();
            View window = open(main).getDialog().getWindow().getDecorView();
            // The dialog must be at least four fifths of the activity's width: with a 480-pixel
            // activity window, width*5 >= 480*4 needs 384 pixels or more.
            assertTrue(theme + " " + window.getWidth(), window.getWidth() * 5 >= main.getWindow().getDecorView().getWidth() * 4);
            // The texts, in view order, are the title, each level's label and current item, then
            // the two buttons; the theme name is the failure message.
            assertEquals(theme, Arrays.asList("Select Code", "Client", "Acme", "Job", "Site", "Task", "Paint", "Save", "Cancel"),
                    TestData.texts(window));
        }
    }

    @Test
    public void singleListWorksFromTheEditor() {
        // Choice "1" switches the chooser to the single list allSpinner, which holds whole paths
        // instead of one spinner per level.
        TestData.prefs().edit().putString("PrefActivityChooseChoice", "1").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditEntryActivity.class);
        // The entry in the intent holds Acme/Site/Paint at 70.0, so the editor's chooser opens on
        // that path.
        intent.putExtra("TimeEntry", TestData.entry("Acme", "Site", "Paint", "70.0",
                TestData.at(2026, 0, 5, 9, 0), TestData.at(2026, 0, 5, 10, 0)));
        EditEntryActivity editor = Robolectric.buildActivity(EditEntryActivity.class, intent).setup().get();

        DialogFragment dialog = open(editor);
        Spinner all = dialog.getDialog().findViewById(R.id.allSpinner);
        // Items compare by value: the selected item equals the entry's path, and position 0 is
        // Acme/Office with no task at the inherited 50.0.
        assertEquals(new EntryActivity("Acme", "Site", "Paint", new BigDecimal("70.0")), all.getSelectedItem());
        assertEquals(new EntryActivity("Acme", "Office", null, new BigDecimal("50.0")), all.getItemAtPosition(0));
        pick(dialog, R.id.allSpinner, 2);
        save(dialog);

        // The choice goes to the editor's fields, and Prime's inherited rate 50.0 replaces 70.0.
        assertEquals(Arrays.asList("Acme", "Site", "Prime", "50.0"), Arrays.asList(text(editor, R.id.trackingText1),
                text(editor, R.id.trackingText2), text(editor, R.id.trackingText3), text(editor, R.id.activityCsfText)));
    }

    @Test
    public void theOlderSingleListChooserListsEveryPath() {
        TestData.prefs().edit().putString("PrefActivityChooseChoice", "1").commit();
        // CodeChooserDialogOld is built directly on a main activity and started with a path, so no
        // button or fragment is involved.
        CodeChooserDialogOld chooser = new CodeChooserDialogOld(Robolectric.buildActivity(TimeTrackerActivity.class).setup().get());
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand back the chosen code.
        EntryActivity[] chosen = new EntryActivity[1];
        chooser.setOnCodeChooserListener(code -> chosen[0] = code);
        chooser.startChooser(new EntryActivity("Acme", "Site", "Paint", new BigDecimal("70.0")));
        Spinner all = chooser.findViewById(R.id.allSpinner);
        // The list has four paths, and the path passed to startChooser, Acme/Site/Paint, is
        // preselected at position 1.
        assertEquals(4, all.getCount());
        assertEquals(1, all.getSelectedItemPosition());
        all.setSelection(2);
        TestData.idle();
        chooser.findViewById(R.id.saveCodeBtn).performClick();
        assertEquals("Acme/Site/Prime", chosen[0].getTop() + "/" + chosen[0].getSecond() + "/" + chosen[0].getThird());
    }
}
