/*
 * Picks which chooser dialog to build from the "PrefActivityChooseChoice" preference, which is
 * stored as a string and parsed to an int. A value of 0 gives MultipleRowDialog and 1 gives
 * SingleRowDialog; 2 and any other number only log a message and return null, so callers must
 * handle a null dialog.
 */
package com.syrotia.android.mytimetracker.entities.codeChooser;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syrotia.android.mytimetracker.entities.EntryActivity;

public class CodeChooserFactory {
    private static final int VIEW_TYPE_MULTIPLE_ROW = 0;
    private static final int VIEW_TYPE_SINGLE_ROW = 1;
    private static final int VIEW_TYPE_MULTIPLE_PAGE = 2;

    public static CodeChooserDialog getCodeChooserDialog(EntryActivity currentSelection, Context context) {
        // The default "0" makes an unset preference choose the multiple-row dialog, while a
        // non-numeric stored string makes parseInt throw NumberFormatException.
        int viewType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PrefActivityChooseChoice", "0"));
        CodeChooserDialog dialog = null;

        switch (viewType) {
            case VIEW_TYPE_MULTIPLE_ROW:
                Log.v("Code Chooser", "Viewing items in individual dropdown lists");
                dialog = MultipleRowDialog.newInstance(context, currentSelection);
                break;
            case VIEW_TYPE_SINGLE_ROW:
                Log.v("Code Chooser", "Viewing items in a consolidated dropdown list");
                dialog = SingleRowDialog.newInstance(context, currentSelection);
                break;
            case VIEW_TYPE_MULTIPLE_PAGE:
                Log.v("Code Chooser", "Viewing items in dropdown lists, one per page");
                break;
            default:
                Log.v("Code Chooser", "Unknown view type of " + viewType);
        }

        return dialog;
    }
}
