/*
 * Shows an edit form for an Item received as a parcelled extra and fills the fields from it. On
 * Save it writes the form back onto that copy and stores it; Cancel closes without saving.
 */
package com.syrotia.android.mytimetracker.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import java.math.BigDecimal;

/**
 * Edits the name, hourly rate, active flag and (below the top level) the use-parent-rate flag of
 * the item passed under "Item", and saves it through TimeTrackerHelper.updateItem.
 */
public class EditItemActivity extends Activity {

    private TimeTrackerHelper mHelper;
    private Item item;
    private EditText nameText;
    private EditText rateText;
    private CheckBox activeBox;
    private CheckBox useParentRateBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme is set before setContentView so the form inflates with it; a missing
        // preference means Dark.
        setTheme("Light".equals(prefs.getString("UserPreferredTheme", "Dark"))
                ? R.style.LightTheme : R.style.DarkTheme);
        setContentView(R.layout.edit_item);

        mHelper = new TimeTrackerHelper(this);
        // The intent must carry extras with an "Item" entry. The form edits this copy, which
        // reaches storage only through updateItem.
        item = getIntent().getExtras().getParcelable("Item");

        nameText = (EditText) findViewById(R.id.itemNameText);
        rateText = (EditText) findViewById(R.id.itemRateText);
        activeBox = (CheckBox) findViewById(R.id.itemActiveBox);
        useParentRateBox = (CheckBox) findViewById(R.id.itemUseParentRateBox);

        nameText.setText(item.getName());
        rateText.setText(item.getHourlyRate().toPlainString());
        activeBox.setChecked(item.isActive());
        // Type 1 items sit at the top with no parent, so the use-parent-rate box is hidden and is
        // not set from the item.
        if (item.getType() == 1) {
            useParentRateBox.setVisibility(View.GONE);
        } else {
            useParentRateBox.setChecked(item.isUseParentHourlyRate());
        }

        ((Button) findViewById(R.id.saveBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItem();
            }
        });
        ((Button) findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void saveItem() {
        // The rate is checked first. A blank rate gives zero, and text such as "abc" shows a toast
        // and returns with the item unchanged and the screen still open.
        String rate = rateText.getText().toString().trim();
        try {
            item.setHourlyRate(rate.isEmpty() ? BigDecimal.ZERO : new BigDecimal(rate));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter a valid hourly rate", Toast.LENGTH_SHORT).show();
            return;
        }
        item.setName(nameText.getText().toString());
        item.setActive(activeBox.isChecked());
        // The box is read whatever the item's type, so a top-level item gets the hidden box's
        // state.
        item.setUseParentHourlyRate(useParentRateBox.isChecked());
        mHelper.updateItem(item);
        finish();
    }
}
