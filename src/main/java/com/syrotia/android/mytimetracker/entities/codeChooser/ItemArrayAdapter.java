/*
 * Spinner adapter over a list of Item objects that shows each item's name in the platform's simple
 * spinner row layouts. It reads its size and entries from its own list rather than from
 * ArrayAdapter's internal storage, and reports each Item's getId as the row id, which spinner
 * selection listeners receive as their id argument.
 */
package com.syrotia.android.mytimetracker.entities.codeChooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.entities.Item;

import java.util.List;

public class ItemArrayAdapter extends ArrayAdapter {
    private final List<Item> items;

    public ItemArrayAdapter(Context context, int resource, List<Item> items) {
        // The list is not passed to the superclass, so each data accessor the spinner uses is
        // overridden to read items instead.
        super(context, resource);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // This id is what MultipleRowDialog's selection listeners pass to the helper's fetch
        // methods.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TextView label;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

            label = row.findViewById(android.R.id.text1);
            // The label is cached in the row's tag so a recycled row skips findViewById; the else
            // branch depends on this tag being set.
            row.setTag(label);
        } else {
            label = (TextView) (row.getTag());
        }

        Item item = getItem(position);
        if (item != null) {
            label.setText(item.getName());
        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TextView label;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

            // The drop-down rows use the same tag caching as getView, only with the drop-down
            // layout.
            label = row.findViewById(android.R.id.text1);
            row.setTag(label);
        } else {
            label = (TextView) (row.getTag());
        }

        Item item = getItem(position);
        if (item != null) {
            label.setText(item.getName());
        }

        return row;
    }
}
