/*
 * Base for dialogs that let the user pick an EntryActivity and report a changed pick to a
 * listener. The fragment lifecycle drives it: onCreate builds the helper, onCreateView asks the
 * subclass for its layout through getDialogView and wires the save and cancel buttons found there,
 * and onViewCreated then calls populateDialog so subclasses fill widgets that already exist.
 * Subclasses keep currentSelection up to date as the user chooses, and saving compares it with
 * originalSelection so the listener is told only about real changes.
 */
package com.syrotia.android.mytimetracker.entities.codeChooser;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

public abstract class CodeChooserDialog extends DialogFragment {
    /**
     * The selection the dialog opened with, used on save to decide whether anything changed.
     */
    protected EntryActivity originalSelection;
    /**
     * Must be non-null by the time save is pressed, because the save handler calls equals on it.
     */
    protected EntryActivity currentSelection;
    protected Context context;
    protected TimeTrackerHelper mHelper;
    /**
     * May stay null if no listener is set; callBackValues then skips the notification.
     */
    private OnCodeChooserListener codeListener;
    protected View dialogView;

    public interface OnCodeChooserListener {
        void onNewCodeChosen(EntryActivity newSelection);
    }

    public void setOnCodeChooserListener(OnCodeChooserListener listener) {
        this.codeListener = listener;
    }

    protected abstract View getDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the same key the subclasses read back in onCreate, so a recreated dialog
        // keeps the user's in-progress choice.
        savedInstanceState.putParcelable("currentSelection", currentSelection);
        super.onSaveInstanceState(savedInstanceState);
    }

    public abstract void populateDialog();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that it exists before populateDialog runs from onViewCreated.
        mHelper = new TimeTrackerHelper(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned, so the widgets a subclass found in getDialogView
        // are ready to be filled.
        populateDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("DD", "onCreateView");
        dialogView = getDialogView(inflater, container, savedInstanceState);

        // Dim the activity behind the dialog
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Every layout a subclass returns must contain both button ids, because the lookups here
        // feed straight into setOnClickListener.
        Button saveButton = dialogView.findViewById(R.id.saveCodeBtn);
        Button cancelButton = dialogView.findViewById(R.id.cancelBtn);

        getDialog().setTitle("Select Code");
        saveButton.setOnClickListener(setCurrentItemsBtnClickListener);
        cancelButton.setOnClickListener(cancelDialogListener);
        return dialogView;
    }

    View.OnClickListener cancelDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    View.OnClickListener setCurrentItemsBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Equal selections dismiss without a callback, so opening the dialog and saving
            // unchanged notifies nobody.
            if (!currentSelection.equals(originalSelection)) {
                callBackValues();
            }
            dismiss();
        }
    };

    private void callBackValues() {
        if (codeListener != null) {
            codeListener.onNewCodeChosen(currentSelection);
        }
    }
}
