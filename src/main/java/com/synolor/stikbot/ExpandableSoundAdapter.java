/*
 * Feeds an ExpandableListView from a list of category names and a map from each name to its
 * sounds. Every group and child lookup goes through groupNames and then the map. Group rows use
 * the platform's one-line layout. Child rows show a sound's name, its duration as m:ss and a play
 * icon that asks the hosting context to preview the sound.
 */
package com.synolor.stikbot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.stikbot.model.SoundItem;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the sound effect categories: a group per category name, its SoundItems as children
 * keyed by that name. A child's play icon previews the sound through the picker host.
 */
public class ExpandableSoundAdapter extends BaseExpandableListAdapter
{
    Context context;
    List<String> groupNames;
    /**
     * Kept by reference, not copied, so later changes to the caller's list or map show up once the
     * view is notified.
     */
    HashMap<String, List<SoundItem>> childItems;

    public ExpandableSoundAdapter(Context context, List<String> groupNames, HashMap<String, List<SoundItem>> childItems)
    {
        this.context = context;
        this.groupNames = groupNames;
        this.childItems = childItems;
    }

    @Override
    public int getGroupCount()
    {
        return groupNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Needs a list in the map for every group name; otherwise get() returns null and this
        // throws.
        return childItems.get(groupNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groupNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return childItems.get(groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Positions serve as ids, so they shift when the data changes, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child ids restart at 0 in each group, so they are unique only within their group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // A recycled row is reused when one is given, otherwise a new one is inflated; the text is
        // set on every call because a recycled row still shows old data.
        View row = convertView;
        if (row == null)
        {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(groupNames.get(groupPosition));
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
        {
            row = LayoutInflater.from(context).inflate(R.layout.listview_sounditem_cell, parent, false);
        }
        final SoundItem sound = (SoundItem) getChild(groupPosition, childPosition);

        ((TextView) row.findViewById(R.id.sound_title)).setText(sound.name);
        // Example: a duration of 125 gives 2 minutes and 5 seconds, shown as "2:05" because a zero
        // is added before a seconds value below 10.
        int minutes = (int) (sound.duration / 60);
        int seconds = (int) (sound.duration - minutes * 60);
        ((TextView) row.findViewById(R.id.sound_time)).setText(minutes + ":" + (seconds < 10 ? "0" : "") + seconds);

        ImageView playButton = (ImageView) row.findViewById(R.id.play_preview);
        // A new listener is set on every bind and replaces the one left from the row's previous
        // child, so the captured sound is always the current one. The context must be a
        // SoundSelectTabActivityFragment, or the click throws ClassCastException.
        playButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((SoundSelectTabActivityFragment) context).previewSound(sound.resourceId, "");
            }
        });
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child clicks add the sound to the movie, so children must be selectable.
        return true;
    }
}
