package com.syrotia.android.common;

import android.os.Bundle;
import android.view.ContextMenu;

/**
 * Context menu info that carries the id of the row a menu was opened on, and its extras.
 */
public class IdContextMenuInfo implements ContextMenu.ContextMenuInfo {

	private long id;

	private Bundle extras;

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}

}
