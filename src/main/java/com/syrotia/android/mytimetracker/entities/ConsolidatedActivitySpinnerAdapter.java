/*
 * Shows a list of EntryActivity values as spinner rows, each with three text lines. A row view is
 * inflated from activity_spinner_consolidated only when no recycled view is offered. Its three
 * TextViews are cached in a ViewHolder stored as the view's tag, so recycled views skip
 * findViewById. Item ids are simply list positions.
 */
package com.syrotia.android.mytimetracker.entities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.R;

import java.util.List;

public class ConsolidatedActivitySpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    private final Context context;
    private final List<EntryActivity> content;

    public ConsolidatedActivitySpinnerAdapter(final List<EntryActivity> content,
                                              final Context context)
    {
        this.content = content;
        this.context = context;
    }

    public int getCount()
    {
        return content.size();
    }

    public Object getItem(int position)
    {
        return content.get(position);
    }

    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A recycled view already carries its holder in the tag, set when it was first inflated
        // below.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_spinner_consolidated, parent, false);

            holder = new ViewHolder();
            holder.lvl1 = (TextView) convertView.findViewById(R.id.spinnerLevel1);
            holder.lvl2 = (TextView) convertView.findViewById(R.id.spinnerLevel2);
            holder.lvl3 = (TextView) convertView.findViewById(R.id.spinnerLevel3);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final EntryActivity entryActivity = (EntryActivity) getItem(position);

        // A null entry leaves the recycled view showing whatever text it had before.
        if (entryActivity != null)
        {
            holder.lvl1.setText(entryActivity.getTop());
            holder.lvl2.setText(entryActivity.getSecond());
            holder.lvl3.setText(entryActivity.getThird());
        }

        return convertView;
    }

    /**
     * Caches the three TextViews of one row view.
     */
    private class ViewHolder
    {
        private TextView lvl1;
        private TextView lvl2;
        private TextView lvl3;
    }
}
