/*
 * A LinearLayout holding a row id and an optional Bundle, which it hands to the context menu as
 * its menu info so menu handlers learn which row opened it.
 */
package com.syrotia.android.common;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.widget.LinearLayout;

public class TrackableLinearLayout extends LinearLayout {
	
	/**
	 * Stays 0 until setRowId is called.
	 */
	private long rowId;
	
	private Bundle extras;
	
	public TrackableLinearLayout(Context context) {
		super(context);
	}

	/**
	 * Builds a fresh info on each call, so later setter calls are reflected.
	 */
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		IdContextMenuInfo info = new IdContextMenuInfo();
		info.setId(getRowId());
		info.setExtras(getExtras());
		return info;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getRowId() {
		return rowId;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}	

}
