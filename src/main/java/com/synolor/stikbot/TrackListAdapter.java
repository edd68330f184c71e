/*
 * Binds bundled sound tracks to rows that show the name, a minutes:seconds duration and a preview
 * button. Rows are recycled through a view holder kept in each row's tag. The button's tag holds
 * its row position, so the listener can find the track to preview. The context must be an Activity
 * and a SoundSelectTabActivityFragment, because getView and the listener cast it.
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

import com.synolor.stikbot.model.SoundItem;

import java.util.ArrayList;

public class TrackListAdapter extends ArrayAdapter<SoundItem>
{
    int layoutId;
    Context context;
    ArrayList<SoundItem> tracks = new ArrayList<SoundItem>();

    public TrackListAdapter(Context context, int layoutId, ArrayList<SoundItem> tracks)
    {
        super(context, layoutId, tracks);
        this.layoutId = layoutId;
        this.context = context;
        this.tracks = tracks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        TrackViewHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(R.layout.listview_sounditem_cell, parent, false);

            holder = new TrackViewHolder();

            holder.titleText = (TextView)row.findViewById(R.id.sound_title);
            holder.timeText = (TextView)row.findViewById(R.id.sound_time);
            holder.playButton = (ImageView)row.findViewById(R.id.play_preview);

            row.setTag(holder);
        }
        else
        {
            holder = (TrackViewHolder) row.getTag();
        }

        // SoundItem object
        SoundItem track = tracks.get(position);

        // set the title text
        holder.titleText.setText(track.name);

        // set the time
        int minutes = (int)(track.duration / 60);
        // duration is split into whole minutes and leftover seconds, with any fraction truncated:
        // 125 gives minutes 2 and seconds 5.
        int seconds = (int)(track.duration - minutes * 60);

        String duration = minutes + ":";
        // Single-digit seconds get a leading zero, so 125 shows as "2:05" and 130 as "2:10".
        if (seconds < 10)
        {
            duration = duration + "0" + seconds;
        }
        else
        {
            duration = duration + seconds;
        }

        holder.timeText.setText(duration);

        // show play
        holder.playButton.setClickable(true);
        // Rewritten on every bind because a recycled row may now show another track.
        holder.playButton.setTag(""+ position);

        holder.playButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                try
                {
                    // The tag holds the row position set at bind time. Clicking previews that
                    // track's bundled resource.
                    int position = Integer.valueOf(v.getTag().toString());
                    ((SoundSelectTabActivityFragment) context).previewSound(tracks.get(position).resourceId, "");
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
    static class TrackViewHolder
    {
        TextView titleText;
        TextView timeText;
        ImageView playButton;
    }
}
