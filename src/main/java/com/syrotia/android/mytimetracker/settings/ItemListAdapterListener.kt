/*
 * Single-method callback interface that passes a selected Item to whatever implements it.
 */
package com.syrotia.android.mytimetracker.settings

import com.syrotia.android.mytimetracker.entities.Item

interface ItemListAdapterListener {
    fun onItemSelected(selectedItem: Item)
}
