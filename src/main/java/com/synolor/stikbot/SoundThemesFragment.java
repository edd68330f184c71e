/*
 * Lists a fixed set of bundled theme tracks and, when one is tapped, passes its raw resource id
 * and title to the host activity's addSoundToMovie with source type 4. onCreateView inflates the
 * shared tab_list_fragment layout, and onActivityCreated then builds the track list. After that,
 * initViews binds a TrackListAdapter to the list and wires the close button back to the movie
 * editor. The host must be a SoundSelectTabActivityFragment or the casts fail.
 */
package com.synolor.stikbot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolor.stikbot.model.SoundItem;

import java.util.ArrayList;

public class SoundThemesFragment extends Fragment {

    TrackListAdapter adapter;
    /**
     * Rebuilt each time onActivityCreated runs; its order is the on-screen order, so a row
     * position indexes it directly.
     */
    ArrayList<SoundItem> soundItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // RecentSoundsFragment finds a theme track again by its raw resource's name, which the
        // picker stores in the recent entry, so these names are display titles only.
        soundItems = new ArrayList<>();
        // Sixteen entries, each pairing a title and a float with a raw resource id. Adding a track
        // needs only another line here, because the adapter and the click handler both read this
        // list.
        soundItems.add(new SoundItem("911-report", 9.0F, R.raw.report911));
        soundItems.add(new SoundItem("big-cartoon-tremolo-jump", 5.0F, R.raw.big_cartoon_tremolo_jump));
        soundItems.add(new SoundItem("breakin", 43.0F, R.raw.breakin));
        soundItems.add(new SoundItem("fun", 27.0F, R.raw.fun));
        soundItems.add(new SoundItem("gimme-the-bass-loop", 10.0F, R.raw.gimme_the_bass_loop));
        soundItems.add(new SoundItem("music-action-suspense", 15.0F, R.raw.music_action_suspense));
        soundItems.add(new SoundItem("party party party", 14.0F, R.raw.party_party_party));
        soundItems.add(new SoundItem("prestige-design-loop", 16.0F, R.raw.prestige_design_loop));
        soundItems.add(new SoundItem("relaxing", 40.0F, R.raw.relaxing));
        soundItems.add(new SoundItem("silly", 32.0F, R.raw.silly));
        soundItems.add(new SoundItem("suspense", 24.0F, R.raw.suspense));
        soundItems.add(new SoundItem("the-age-epic-rmx", 23.0F, R.raw.the_age_epic_rmx));
        soundItems.add(new SoundItem("the-blackbox", 33.0F, R.raw.the_blackbox_05));
        soundItems.add(new SoundItem("trailer-strings-rising-hit", 23.0F, R.raw.trailer_strings_rising_hit));
        soundItems.add(new SoundItem("vaudeville-blooper-reel", 32.0F, R.raw.vaudevilleblooperreel96));
        soundItems.add(new SoundItem("X-games", 14.0F, R.raw.x_games));

        // Runs after the list is complete, so the adapter built in initViews sees all sixteen
        // tracks; getView() is the view from onCreateView.
        initViews(getView());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets the themes header text and the close button, then binds the list to the track data.
     */
    private void initViews(View view) {

        ((TextView) view.findViewById(R.id.header_title)).setText(R.string.movieeditor_soundtitle_themes);
        ((ImageView) view.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SoundSelectTabActivityFragment) getActivity()).openMovieEditor();
            }
        });

        // Shares soundItems with the click handler below, which keeps row positions and list
        // indices in step.
        adapter = new TrackListAdapter(getActivity(), R.layout.listview_item_cell, soundItems);

        ListView listview = (ListView) view.findViewById(R.id.listview);

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, tapping the first row reads R.raw.report911 and "911-report" and
                // sends them on with type 4.
                int rawFileId = soundItems.get(position).resourceId;
                String name = soundItems.get(position).name;
                // 4: sound source type for themes
                ((SoundSelectTabActivityFragment) getActivity()).addSoundToMovie(rawFileId, name, 4);
            }
        });
    }
}
