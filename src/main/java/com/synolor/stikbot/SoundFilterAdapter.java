/*
 * Shows sounds in an ArrayAdapter and filters them by category. The adapter displays a copy of the
 * list while allItems keeps the full one, so each filter run starts from all the sounds.
 * performFiltering keeps the items whose category equals the filter text, and publishResults
 * replaces the shown list with those matches.
 */
package com.synolor.stikbot;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.synolor.stikbot.model.SoundItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Sound list whose filter keeps the sounds of one category (the filter text).
 */
public class SoundFilterAdapter extends ArrayAdapter<SoundItem>
{
    List<SoundItem> allItems;

    public SoundFilterAdapter(Context context, int layoutId, List<SoundItem> items)
    {
        // A copy, so clear() in publishResults empties only the shown list, not allItems.
        super(context, layoutId, new ArrayList<SoundItem>(items));
        this.allItems = items;
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                List<SoundItem> matches = new ArrayList<SoundItem>();
                for (SoundItem item : allItems)
                {
                    // A null constraint keeps every sound; otherwise the match is exact and
                    // case-sensitive, so "Animals" does not match "animals".
                    if (constraint == null || constraint.toString().equals(item.category))
                    {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                clear();
                addAll((List<SoundItem>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
