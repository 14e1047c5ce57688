/*
 * Shows a flat list of three-level items in a RecyclerView, and each item's type picks the row
 * layout and the bind branch. A tap on a row's name text passes the item to the listener. A tap
 * elsewhere on a type-1 row collapses or expands that row. Collapse moves the following
 * lower-level rows out of the shared data list into that item's children, and expand puts them
 * back right after it. The list passed to the constructor is changed in place, and
 * selectedPosition is shifted on each move so it keeps pointing at the same row.
 */
package com.syrotia.android.mytimetracker.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrotia.android.mytimetracker.R;
import com.syrotia.android.mytimetracker.entities.Item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExpandableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Item> data;
    /**
     * Adapter index of the selected row, or -1 for none. Collapse and expand shift it as rows
     * above it disappear or reappear, so it stays on the same row.
     */
    private int selectedPosition = -1;
    public com.syrotia.android.mytimetracker.settings.ItemListAdapterListener listener;
    /**
     * View type that, like any type not matched in onCreateViewHolder, inflates the activity1
     * option row layout; top-level rows use type 1 instead.
     */
    public static final int TOP_LEVEL = 5;

    ExpandableListAdapter(List<Item> data, com.syrotia.android.mytimetracker.settings.ItemListAdapterListener listener) {
        this.listener = listener;
        this.data = data;
    }

    /**
     * The item's type number is the view type, so it picks both the layout in onCreateViewHolder
     * and the branch in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return data.get(position).getType();
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Type 1 inflates the top row layout, 2 the option row and 3 the third-level row;
        // TOP_LEVEL and any other value fall to default. Every branch returns an ItemViewHolder.
        switch (viewType) {
            case TOP_LEVEL:
                default:
                // create a new view
                View optionView1 = inflater.inflate(R.layout.activity1_mgmt_row_option_item, parent, false);
                return new ItemViewHolder(optionView1);

            case 1:     // TOP_LEVEL:
                // create a new view
                View itemView1 = inflater.inflate(R.layout.activity_mgmt_row_top_item, parent, false);
                return new ItemViewHolder(itemView1);

            case 2:     // SECOND_LEVEL:
                // create a new view
                View itemView2 = inflater.inflate(R.layout.activity_mgmt_row_option_item, parent, false);
                return new ItemViewHolder(itemView2);

            case 3:     // THIRD_LEVEL:
                // create a new view
                View itemView3 = inflater.inflate(R.layout.activity1_mgmt_row_third_item, parent, false);
                return new ItemViewHolder(itemView3);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        final Item item = data.get(position);
        // Every branch of onCreateViewHolder returns an ItemViewHolder, so this cast holds for
        // each row.
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // A tap on the name text reports the item to the listener whatever its type; on type-1
        // rows a tap on the rest of the row toggles the children instead.
        itemHolder.itemName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onItemSelected(item);
            }
        });

        switch (item.getType()) {
            case 1: // TOP_LEVEL:  //  the default, plus the "show/hide children"

                // store reference to Item, handle it as all the others below
                itemHolder.refItem = item;
                itemHolder.itemName.setText(item.getName());

                // Children null means the item's rows are shown in data, and a non-null list holds
                // rows parked by a collapse. When that list is empty, no toggle listener is
                // attached in this bind.
                if (item.getChildren() != null) {
                    if (item.getChildren().isEmpty()) break;
                }

                View.OnClickListener rowSelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collapse: the rows are still in data, so they are parked in a new
                        // children list.
                        if (item.getChildren() == null) {   //  hide the children
                            // get adapter item corresponding to holderView
                            item.setChildren(new ArrayList<Item>());
                            int count = 0;
                            int p = data.indexOf(itemHolder.refItem);
                            // Moves each following row into children until the next type-1 row or
                            // the end of the list. For example, with types [1,2,3,3,1] and p=0,
                            // three rows move and count is 3.
                            while(data.size() > p + 1 && data.get(p + 1).getType() != 1) {
                                item.getChildren().add(data.remove(p + 1));
                                count++;
                            }

                            // Rows after p move up by count, and a selection that sat inside the
                            // removed block is clamped onto the collapsed item. For example, with
                            // p=2 and count=3, selection 7 becomes 4, and selection 4 becomes 1,
                            // which is clamped to 2.
                            if( selectedPosition > p)   {
                                selectedPosition -= count;
                                if(selectedPosition < p) selectedPosition = p;
                                notifyItemChanged(selectedPosition);
                            }

                            // The removed rows started right after the parent, so the range begins
                            // at p+1 and spans count rows.
                            notifyItemRangeRemoved(p + 1, count);
                        } else {
                            // show the children again
                            int p = data.indexOf(itemHolder.refItem);
                            int insertAt = p + 1;
                            for( Item child : item.getChildren()){
                                data.add(insertAt, child);
                                insertAt++;
                                // Each inserted row pushes a later selection down by one. For
                                // example, with p=2 and three children, selection 5 ends at 8.
                                if( selectedPosition > p)   selectedPosition++;
                            }

                            notifyItemChanged(selectedPosition);
                            // insertAt - p - 1 is the number of rows inserted, 3 in the example
                            // above.
                            notifyItemRangeInserted(p + 1, insertAt - p - 1);
                            // Null marks the item as expanded again, so the next tap collapses it.
                            item.setChildren(null);
                        }
                    }
                };
                // Attached to the whole row, while the name text keeps its own listener from
                // above.
                itemHolder.itemView.setOnClickListener(rowSelListener);

                break;

            case 2: // SECOND_LEVEL:   //  the default, plus the "no children"
                itemHolder.refItem = item;
                itemHolder.itemName.setText(item.getName());

                break;

            case 3: // THIRD_LEVEL:
                // Third-level and other rows only get their name; refItem is not set for them.
                itemHolder.itemName.setText(data.get(position).getName());

                break;

            default:
                itemHolder.itemName.setText(data.get(position).getName());

                break;
        }
    }

    @Override
    public int getItemCount() {
        // return the size of your dataset
        return data.size();
    }

    // Provide a reference to the views for each data item
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        private TextView itemName;
        /**
         * Set only for type 1 and 2 rows; the type-1 toggle uses it to locate its row in data.
         */
        private Item refItem;

        /**
         * itemName is looked up by R.id.item_name, and onBindViewHolder uses it without a null
         * check, so each row layout needs a TextView with that id.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            itemName = (TextView) itemView.findViewById(R.id.item_name);
        }
    }

    public interface ItemListAdapterListener{
        void onItemSelected(long itemId);
    }
}
