/*
 * Shows a dialog for picking a three-level code from items fetched through TimeTrackerHelper, and
 * reports the pick through OnCodeChooserListener. A stored preference selects one of two layouts:
 * one spinner listing every flattened path, or three cascading spinners where choosing a top item
 * fills the second spinner and choosing a second item fills the third. Callers construct the
 * dialog, set the listener, then call startChooser, which finds the views, wires the listeners and
 * shows the dialog. Spinner callbacks update the chosen levels and hourly rate in shared fields,
 * and OK reports them only when some level differs from the starting code.
 */
package com.syrotia.android.mytimetracker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.entities.ConsolidatedActivitySpinnerAdapter;
import com.syrotia.android.mytimetracker.entities.EntryActivity;
import com.syrotia.android.mytimetracker.entities.Item;
import com.syrotia.android.mytimetracker.entities.SpinnerEntry;
import com.syrotia.android.mytimetracker.services.TimeTrackerHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CodeChooserDialogOld extends Dialog {

	/**
	 * Receives the chosen code as a new EntryActivity carrying the three level names and the
	 * hourly rate worked out from the selection.
	 */
	public interface OnCodeChooserListener {
		void onChosenCode(EntryActivity chosenCode);
	}
	
	private OnCodeChooserListener codeListener; 
	private TimeTrackerHelper mHelper;
	private Context context;
	
	/**
	 * Levels of the code given to startChooser; OK compares against them, and the cascading
	 * spinners use origLevel2 and origLevel3 to preselect child items by name.
	 */
	private String origLevel1;
	private String origLevel2;
	private String origLevel3;
	
	/**
	 * Current selection, written by the spinner callbacks; a null level means nothing is chosen at
	 * that depth.
	 */
	private String newLevel1;
	private String newLevel2;
	private String newLevel3;
	/**
	 * Rate reported to the listener; newTopRate and newSecondRate keep the rates of the selected
	 * top and second items so that a child using its parent's rate can inherit it.
	 */
	private BigDecimal newHourlyRate;
	private BigDecimal newTopRate;
	private BigDecimal newSecondRate;
	
	private Button okBtn;
	private Button cancelDialogBtn;
	private Spinner custSpinner;
	private Spinner secondLevelSpinner;
	private Spinner taskSpinner;
	private LinearLayout jobLayout;
	private LinearLayout taskLayout;
	
	private SharedPreferences prefs;

	/**
	 * Any value other than VIEW_TYPE_SINGLE_ROW, including an unparsable preference, gives the
	 * three-spinner layout.
	 */
	private int dialogViewType;
	private static final int VIEW_TYPE_MULTIPLE_ROW = 0;
	private static final int VIEW_TYPE_SINGLE_ROW = 1;
	
	protected CodeChooserDialogOld(Context context, int theme) {
		
		super(context, theme);
		
		this.context = context;
		initializeDialog();
		
	}

	protected CodeChooserDialogOld(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		
		super(context, cancelable, cancelListener);
		
		this.context = context;
		initializeDialog();
		
	}

	public CodeChooserDialogOld(Context context) {
		
		super(context);
		
		this.context = context;
		initializeDialog();
		
	}

	/**
	 * Every constructor ends here, so the content view exists before startChooser looks up views
	 * by id.
	 */
	private void initializeDialog() {
		
		mHelper = new TimeTrackerHelper(context);
		// dim the content behind the dialog
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.setTitle("Select Code");
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The choice is stored as a string; a missing value defaults to "0", and text that does
		// not parse falls back to the multiple-row layout.
		String viewType = prefs.getString("PrefActivityChooseChoice", "0"); 
		if (viewType!= null) {
			try {
				dialogViewType = Integer.parseInt(viewType);
			} catch (NumberFormatException nfe) {
				dialogViewType = VIEW_TYPE_MULTIPLE_ROW;
			}
		}
		
		if (dialogViewType == VIEW_TYPE_SINGLE_ROW) {
			
			View cSingle = this.getLayoutInflater().inflate(R.layout.activity_chooser_single, null);
			this.setContentView(cSingle);
			
		} else {
		
			View cSeparate = this.getLayoutInflater().inflate(R.layout.activity_chooser_separate, null);
			this.setContentView(cSeparate);
			
			// Each label uses the configured level name and falls back to a string resource.
			String level1Name = prefs.getString("TopLevelName", context.getString(R.string.levelOneDefault));
			String level2Name = prefs.getString("SecondLevelName", context.getString(R.string.levelTwoDefault));
			String level3Name = prefs.getString("ThirdLevelName", context.getString(R.string.levelThreeDefault));
			
			TextView actLabel1 = (TextView) cSeparate.findViewById(R.id.actChooseLabel1);
			actLabel1.setText(level1Name);
			TextView actLabel2 = (TextView) cSeparate.findViewById(R.id.actChooseLabel2);
			actLabel2.setText(level2Name);
			TextView actLabel3 = (TextView) cSeparate.findViewById(R.id.actChooseLabel3);
			actLabel3.setText(level3Name);
			
		}
		
	}
	
	public void setOnCodeChooserListener( OnCodeChooserListener listen) {
		
		codeListener = listen;
		
	}
	
	/**
	 * New and original levels start equal, so pressing OK without changing anything reports
	 * nothing. The rate starts as the code's own rate, and only the cascading callbacks change it,
	 * so the single-row layout always reports the original rate.
	 */
	public void startChooser(EntryActivity code) {
		
		newLevel1 = code.getTop();
		newLevel2 = code.getSecond();
		newLevel3 = code.getThird();
		
		origLevel1 = code.getTop();
		origLevel2 = code.getSecond();
		origLevel3 = code.getThird();
		
		newHourlyRate = code.getRate();

		okBtn = (Button) findViewById(R.id.saveCodeBtn);
		cancelDialogBtn = (Button) findViewById(R.id.cancelBtn);
		
		if (dialogViewType == VIEW_TYPE_SINGLE_ROW) {
			
			// Only leaf paths become entries. Example: top A with second B (thirds C, D) and
			// second E (no thirds) yields A/B/C, A/B/D and A/E, with no entry for A or A/B alone.
			List<SpinnerEntry> entryList = new ArrayList<SpinnerEntry>();
			custSpinner = (Spinner) findViewById(R.id.allSpinner);
			
			List<Item> l1Items = mHelper.fetchAllTopLevelItems();
			for (Item l1 : l1Items) {
				
				List<Item> l2Items = mHelper.fetchAllSecondLevelItemsForParent(l1.getId());
				if (l2Items.isEmpty()) {
					
					SpinnerEntry se1 = new SpinnerEntry();
					
					se1.setLevel1(l1.getName());
					
					entryList.add(se1);
					
				}
				
				for (Item l2 : l2Items) {
					
					SpinnerEntry se2 = new SpinnerEntry();
					
					List<Item> l3Items = mHelper.fetchAllThirdLevelItemsForParent(l2.getId());
							
					if (l3Items.isEmpty()) {
						
						SpinnerEntry se3 = new SpinnerEntry();
						
						se3.setLevel1(l1.getName());
						se3.setLevel2(l2.getName());
							
						entryList.add(se3);
						
					}
					
					for (Item l3 : l3Items) {
						
						SpinnerEntry se4 = new SpinnerEntry();
						
						se4.setLevel1(l1.getName());
						se4.setLevel2(l2.getName());
						se4.setLevel3(l3.getName());
						
						entryList.add(se4);
						
					}
					
				}
				
			}

			// The adapter shows activities, one for each built entry and in the same order.
			List<EntryActivity> shownList = new ArrayList<EntryActivity>();
			for (SpinnerEntry se : entryList) {
				shownList.add(new EntryActivity(se.getLevel1(), se.getLevel2(), se.getLevel3(), newHourlyRate));
			}
			ConsolidatedActivitySpinnerAdapter adapter = new ConsolidatedActivitySpinnerAdapter(shownList, context);
			custSpinner.setAdapter(adapter);
			
			// preselect the entry matching the current code
			SpinnerEntry spStart = new SpinnerEntry();
			spStart.setLevel1(origLevel1);
			spStart.setLevel2(origLevel2);
			spStart.setLevel3(origLevel3);
			// Stays 0 when no entry matches, so the first entry is shown; if several match, the
			// last one wins.
			int startItem = 0;
			
			for (int i = 0; i < adapter.getCount(); i++) {
				
				SpinnerEntry spi = entryList.get(i);
				// The match relies on SpinnerEntry.compareTo returning 0 for equal levels.
				if (spStart.compareTo(spi)==0) {
					
					startItem = i;
					
				}
				
			}
			
			custSpinner.setSelection(startItem);
			
			AdapterView.OnItemSelectedListener allSelectListener = new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The position indexes entryList directly because the adapter list was built
					// from it in the same order.
					SpinnerEntry se = entryList.get(position);
					newLevel1 = se.getLevel1();
					newLevel2 = se.getLevel2();
					newLevel3 = se.getLevel3();
					
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				
				}
				
			};
			
			custSpinner.setOnItemSelectedListener(allSelectListener);
		
		} else {
			
			custSpinner = (Spinner) findViewById(R.id.custSpinner);
			secondLevelSpinner = (Spinner) findViewById(R.id.jobSpinner);
			jobLayout = (LinearLayout) findViewById(R.id.jobSpinnerLayout);
			taskSpinner = (Spinner) findViewById(R.id.taskSpinner);
			taskLayout = (LinearLayout) findViewById(R.id.taskSpinnerLayout);
			
			List<Item> items = mHelper.fetchAllTopLevelItems();
			ArrayAdapter<Item> custAdapter = new ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item,items);
			custAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			custSpinner.setAdapter(custAdapter);
			
			// Linear search by name; setting i past the count ends the loop at the first match,
			// and with no match the spinner keeps position 0.
			int startPos = custSpinner.getCount();
			
			for (int i = 0; i < startPos ; i++) {
				
				Item outItem = (Item) custSpinner.getItemAtPosition(i); 
				
				if (outItem.getName().equals(code.getTop())) {
					
					custSpinner.setSelection(i);
					
					i = startPos+1;
					
				}
				
			}

			AdapterView.OnItemSelectedListener firstLevelListen = new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					String top_name = ((TextView) view).getText().toString();
					
					firstLevelSpinnerChanged(id, top_name);
					
				}

				public void onNothingSelected(AdapterView<?> arg0) {
										
				}
				
			};

			AdapterView.OnItemSelectedListener secondLevelListen = new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					String sec_name = null;
					// A null view clears the level instead of reading a label.
					if (view == null) {
						
						newLevel2 = null;
						
					} else {
						
						TextView label = (TextView) view;
						sec_name = label.getText().toString();
						newLevel2 = sec_name;
						
					} 
					
					// A new second-level choice invalidates the third level; the third spinner's
					// callback sets it again if that spinner reports a selection.
					newLevel3 = null;
					secondLevelSpinnerChanged(id);

				}

				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
				
			};
			
			AdapterView.OnItemSelectedListener thirdLevelListen = new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					String trd_name = null;
					if (view == null) {
						
						newLevel3 = null;
						
					} else {  
						
						TextView label = (TextView) view;
						trd_name = label.getText().toString();
						newLevel3 = trd_name;
						
					} 
					
					thirdLevelSpinnerChanged(id);
					
				}

				public void onNothingSelected(AdapterView<?> parent) {

					
				}
				
			};
			
			custSpinner.setOnItemSelectedListener(firstLevelListen);
			secondLevelSpinner.setOnItemSelectedListener(secondLevelListen);
			taskSpinner.setOnItemSelectedListener(thirdLevelListen);
			
		}
		
		View.OnClickListener okClick = new View.OnClickListener() {

			public void onClick(View v) {
				
				// only report back when any level differs from the original code
				boolean recordUpdated = false;
				// Null-safe comparison per level, stopping at the first difference. Example:
				// original (A, B, null) and new (A, B, C) match on the first two, then
				// "C".equals(null) is false, so the code counts as updated.
				if (newLevel1 == null) {
					if (origLevel1 != null) {
						recordUpdated = true;
					} else {
						recordUpdated = false;
					} 
				} else {
					recordUpdated = !newLevel1.equals(origLevel1);
				}
				
				if (!recordUpdated) {
					
					if (newLevel2 == null) {
						if (origLevel2 != null) {
							recordUpdated = true;
						} else {
							recordUpdated = false;
						} 
					} else {
						recordUpdated = !newLevel2.equals(origLevel2);
					}
					
				}
				
				if (!recordUpdated) {
					
					if (newLevel3 == null) {
						if (origLevel3 != null) {
							recordUpdated = true;
						} else {
							recordUpdated = false;
						} 
					} else {
						recordUpdated = !newLevel3.equals(origLevel3);
					}
				}
				
				if (recordUpdated) {
					
					callBackValues();

				}
				
				
				
				// The dialog closes whether or not anything was reported; cancel closes without
				// reporting.
				dismiss();
				
			}
			
		};
		
		View.OnClickListener cancelClick = new View.OnClickListener() {

			public void onClick(View v) {
				
				dismiss();
				
			}
			
		};
		
		okBtn.setOnClickListener(okClick);
		cancelDialogBtn.setOnClickListener(cancelClick);

		// Shown only after the buttons and spinners are wired.
		this.show();
		
	}

	/**
	 * Clearing the lower levels keeps stale names from surviving a top-level change; the second
	 * spinner's callback sets newLevel2 again. The top item's rate becomes the current rate and is
	 * saved in newTopRate for children that use their parent's rate. With no item found or no
	 * children, both lower rows are hidden; INVISIBLE keeps their space in the layout.
	 */
	public void firstLevelSpinnerChanged(long id, String topName) {

		newLevel1 = topName;
		newLevel2 = null;
		newLevel3 = null;
		
		
		Item selectedTop = mHelper.fetchTopLevelItem(id);
		if (selectedTop != null) {
			newHourlyRate = selectedTop.getHourlyRate();

			newTopRate = newHourlyRate;
						
			List<Item> jobs = mHelper.fetchAllSecondLevelItemsForParent(id);
			if (jobs.isEmpty()) {
				
				jobLayout.setVisibility(View.INVISIBLE);
				taskLayout.setVisibility(View.INVISIBLE);
				
			} else {
										
				ArrayAdapter<Item> jobAdapter = new ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item, jobs);
				jobAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				secondLevelSpinner.setAdapter(jobAdapter);
				
				jobLayout.setVisibility(View.VISIBLE);
				int startPos = secondLevelSpinner.getCount();
				
				for (int i = 0; i < startPos ; i++) {
					
					Item outItem = (Item) secondLevelSpinner.getItemAtPosition(i); 
					
					// Preselection is by name against origLevel2, so switching to another top item
					// with a same-named child also preselects it.
					if (outItem.getName().equals(origLevel2)) {
						
						secondLevelSpinner.setSelection(i);
						
						i = startPos+1;
						
					}
					
				}
				
			}
		
		} else {
			
			jobLayout.setVisibility(View.INVISIBLE);
			taskLayout.setVisibility(View.INVISIBLE);
			
		}
		
	}

	/**
	 * Rate inheritance: a second item using its parent's rate takes newTopRate, otherwise its own
	 * rate, and the result is saved in newSecondRate for third items. Example: top rate 50 and a
	 * second item using its parent's rate give 50; a third item with its own rate 70 gives 70, and
	 * one using its parent's rate gives 50.
	 */
	private void secondLevelSpinnerChanged(long id) {
		
		Item selectedSecond = mHelper.fetchSecondLevelItem(id);
		if (selectedSecond.isUseParentHourlyRate()) {
			newHourlyRate = newTopRate;
			
			newSecondRate = newTopRate;
		} else {
			newHourlyRate = selectedSecond.getHourlyRate();
			
			newSecondRate = newHourlyRate;
		}
		
		// With no third-level items the row is hidden, and newLevel3 stays null from the
		// second-level callback.
		List<Item> tasks = mHelper.fetchAllThirdLevelItemsForParent(id);
		if (tasks.isEmpty()) {
			
			taskLayout.setVisibility(View.INVISIBLE);
			
		} else {
										
			ArrayAdapter<Item> taskAdapter = new ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item, tasks);
			taskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			taskSpinner.setAdapter(taskAdapter);
			
			taskLayout.setVisibility(View.VISIBLE);
			int startPos = taskSpinner.getCount();
			
			for (int i = 0; i < startPos ; i++) {
				
				Item outItem = (Item) taskSpinner.getItemAtPosition(i); 
				
				// As for the second level, the match is by name against origLevel3.
				if (outItem.getName().equals(origLevel3)) {
					
					taskSpinner.setSelection(i);
					
					i = startPos+1;
					
				}
				
			}
			
		}	

	}
	
	private void thirdLevelSpinnerChanged(long id) {
				
		Item selectedThird = mHelper.fetchThirdLevelItem(id);
		// Inherits the rate of the selected second item, not the top item, unless the third item
		// has its own rate.
		if (selectedThird.isUseParentHourlyRate()) {			
				newHourlyRate = newSecondRate;
		} else {
			newHourlyRate = selectedThird.getHourlyRate();
		}

	}

	/**
	 * Builds a fresh EntryActivity from the current fields; the listener must be set before OK
	 * reports a change.
	 */
	private void callBackValues() {
		
		codeListener.onChosenCode(new EntryActivity(newLevel1, newLevel2, newLevel3, newHourlyRate));
		
	}
	
}
