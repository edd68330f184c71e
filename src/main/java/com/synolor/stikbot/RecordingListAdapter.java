/*
 * Binds a list of recorded sounds to rows that show the name, a preview button and a delete button
 * that appears only in delete mode. getView fills recycled rows through a view holder and stores
 * each row's position as a string tag on its buttons, so the click listeners can read back which
 * item was tapped. Tapping delete opens a confirmation dialog. Confirming removes the database
 * rows, the audio file and the list entry, then opens a second dialog naming what was deleted. The
 * context must be an Activity, and a SoundSelectTabActivityFragment for previews, because getView
 * and the play listener cast it.
 */
package com.synolor.stikbot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.stikbot.model.RecordedSound;

import java.io.File;
import java.util.ArrayList;

public class RecordingListAdapter extends ArrayAdapter<RecordedSound>
{
    int layoutId;
    Context context;
    /**
     * This is the same list handed to ArrayAdapter, so removing an entry here changes what the
     * adapter shows once notifyDataSetChanged runs.
     */
    ArrayList<RecordedSound> recordings = new ArrayList<RecordedSound>();

    /**
     * Set by confirmDelete and read later by the dialog's Yes handler and by showDeletedMessage,
     * which both run after confirmDelete has returned.
     */
    int selectedPosition = 0;
    String selectedName = "";
    /**
     * Flipped by toggleDeleteMode; getView shows the delete buttons only while it is true.
     */
    boolean deleteMode = false;

    public RecordingListAdapter(Context context, int layoutId, ArrayList<RecordedSound> recordings)
    {
        super(context, layoutId, recordings);
        this.layoutId = layoutId;
        this.context = context;
        this.recordings = recordings;
    }

    public  class  RecordingViewHolder
    {
        TextView titleText;
        TextView timeText;
        ImageView playButton;
        Button deleteButton;
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, and No closes it without
     * changing anything.
     */
    private void confirmDelete(int position)
    {
        selectedPosition = position;
        RecordedSound item = recordings.get(position);
        selectedName = item.name;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setTitle(R.string.noti_notification);
        // The %s in confirm_delete is replaced with the item's name by plain text replacement, not
        // by string formatting.
        alertDialogBuilder
                .setMessage(context.getResources().getString(R.string.confirm_delete).replace("%s", item.name))
                .setCancelable(false)
                .setNegativeButton(context.getResources().getString(R.string.button_no), null)
                .setPositiveButton(context.getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Reads the position saved when the dialog opened. The recording row goes
                        // first by id, then its recent-sound entry by name, then the file, then
                        // the list entry, and notifyDataSetChanged redraws the list.
                        RecordedSound item = recordings.get(selectedPosition);
                        MovieDatabase db = new MovieDatabase(context);
                        db.deleteRecordedSound(item.id);
                        db.deleteRecentSound(item.name);
                        deleteFile(item.filePath);
                        recordings.remove(selectedPosition);
                        notifyDataSetChanged();
                        showDeletedMessage();
                    }
                });

        // create the alert dialog and show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void deleteFile(String path)
    {
        File file = new File(path);
        // delete() reports failure only through its return value, which is not checked, so the
        // caller goes on removing the entry either way.
        file.delete();
    }

    private void showDeletedMessage()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setTitle(R.string.noti_notification);
        alertDialogBuilder
                .setMessage(selectedName + context.getResources().getString(R.string.noti_deleted))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.button_ok), null);

        // create the alert dialog and show it
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public boolean toggleDeleteMode()
    {
        // Returns the new state; notifyDataSetChanged makes the visible rows rebind so their
        // delete buttons show or hide.
        deleteMode = !deleteMode;
        notifyDataSetChanged();
        return deleteMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        RecordingViewHolder holder = null;

        // Only a freshly inflated row gets a new holder; a recycled row reuses the holder stored
        // in its tag.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(R.layout.listview_sounditem_cell, parent, false);

            holder = new RecordingViewHolder();

            holder.titleText = (TextView)row.findViewById(R.id.sound_title);
            holder.timeText = (TextView)row.findViewById(R.id.sound_time);
            holder.playButton = (ImageView)row.findViewById(R.id.play_preview);
            holder.deleteButton = (Button)row.findViewById(R.id.delete_button);

            row.setTag(holder);
        }
        else
        {
            holder = (RecordingViewHolder) row.getTag();
        }

        // RecordedSound object
        RecordedSound recording = recordings.get(position);

        // set the title text
        holder.titleText.setText(recording.name);

        // remove the time bit
        holder.timeText.setVisibility(View.GONE);

        // show play
        holder.playButton.setClickable(true);
        // Tags are rewritten on every bind because a recycled row may now show a different
        // position.
        holder.playButton.setTag("" + position);

        holder.playButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                try
                {
                    // The position comes from the tag, so the handler acts on whatever row this
                    // view was last bound to.
                    int position = Integer.valueOf(v.getTag().toString());
                    ((SoundSelectTabActivityFragment) context).previewRecording(recordings.get(position).filePath);
                } catch (NumberFormatException nfe)
                {
                    System.out.println("Could not parse " + nfe);
                }
            }
        });

        // show the delete button
        holder.deleteButton.setTag("" + position);
        holder.deleteButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The tag is always the decimal string set at bind time, e.g. "2" deletes
                // recordings.get(2) once confirmed.
                int position = Integer.parseInt(v.getTag().toString());
                confirmDelete(position);
            }
        });

        if(deleteMode)
        {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
            // shift when the mode changes.
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }

        return row;
    }
}
