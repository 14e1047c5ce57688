/*
 * A TableRow that gives its row id to the context menu as its menu info, letting the menu handler
 * tell which row opened it.
 */
package com.syrotia.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.TableRow;

public class TrackableTableRow extends TableRow {
	
	/**
	 * Stays 0 until setRowId is called.
	 */
	private long rowId;
	
	public TrackableTableRow(Context context) {
		super(context);
	}

	public TrackableTableRow(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		IdContextMenuInfo info = new IdContextMenuInfo();
		info.setId(getRowId());
		return info;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getRowId() {
		return rowId;
	}

}
