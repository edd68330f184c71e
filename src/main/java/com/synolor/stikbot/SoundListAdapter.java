/*
 * Binds recent sounds to rows that show the title and a preview button, with the time field
 * hidden. Each play button carries its row position as a string tag. Its listener previews either
 * a recorded file or a bundled raw resource, depending on the sound's type. The context must be an
 * Activity and a SoundSelectTabActivityFragment, because getView and the listener cast it.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.stikbot.model.RecentSound;

import java.util.ArrayList;

public class SoundListAdapter extends ArrayAdapter<RecentSound>
{
    int layoutId;
    Context context;
    ArrayList<RecentSound> items = new ArrayList<RecentSound>();

    public SoundListAdapter(Context context, int layoutId, ArrayList<RecentSound> items)
    {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
    }

    /**
     * Resources.getIdentifier returns 0 when no resource matches, and -1 comes back only if the
     * lookup throws, so callers must treat any value of 0 or less as not found.
     */
    public int getResourceId(String name, String type, String packageName)
    {
        try
        {
            return context.getResources().getIdentifier(name, type, packageName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        SoundViewHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(R.layout.listview_sounditem_cell, parent, false);

            holder = new SoundViewHolder();

            holder.titleText = (TextView)row.findViewById(R.id.sound_title);
            holder.timeText = (TextView)row.findViewById(R.id.sound_time);
            holder.playButton = (ImageView)row.findViewById(R.id.play_preview);

            row.setTag(holder);
        }
        else
        {
            holder = (SoundViewHolder) row.getTag();
        }

        // RecentSound object
        RecentSound sound = items.get(position);

        // set the title text
        holder.titleText.setText(sound.title);

        // remove the time bit
        holder.timeText.setVisibility(View.GONE);

        holder.playButton.setClickable(true);
        // Rewritten on each bind because recycled rows move between positions; the listener reads
        // it back to find the item.
        holder.playButton.setTag(""+ position);

        holder.playButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The index comes from the tag set at bind time, e.g. "3" gives items.get(3).
                    int index = Integer.valueOf(v.getTag().toString());

                    // sounds of source 2 are handled by their file path instead of a raw resource
                    if (items.get(index).soundType == 2)
                    {
                        ((SoundSelectTabActivityFragment) context).previewRecording(items.get(index).soundDir);
                    }
                    else
                    {
                        // the raw resource's name, stored in sound_name
                        String resourceName = items.get(index).soundName;
                        int resourceID = getResourceId(resourceName, "raw", context.getPackageName());

                        // Covers both 0 from getIdentifier and -1 from a caught exception; the
                        // click then does nothing.
                        if(resourceID <= 0)
                        {
                            return;
                        }

                        // process the resource id in order to preview the sound
                        ((SoundSelectTabActivityFragment) context).previewSound(resourceID, "");
                    }
                }
                catch (NumberFormatException nfe)
                {
                    System.out.println("Could not parse " + nfe);
                }
            }
        });

        return row;
    }

    /**
     * Being static, the holder keeps no reference to the adapter; each inflated row stores one as
     * its tag.
     */
    static class SoundViewHolder
    {
        TextView titleText;
        TextView timeText;
        ImageView playButton;
    }
}
