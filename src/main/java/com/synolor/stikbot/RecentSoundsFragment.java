/*
 * Shows the user's recent sounds, loaded through MovieDatabase, as a list, and hands a tapped
 * sound back to the host activity. The layout is inflated in onCreateView. onActivityCreated then
 * loads the list and calls initViews, which binds the adapter and wires the close button and the
 * row taps. A recorded entry is passed on as a RecordedSound, and any other entry is looked up as
 * a raw resource by its stored name.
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

import com.synolor.stikbot.model.RecentSound;
import com.synolor.stikbot.model.RecordedSound;

import java.util.ArrayList;

public class RecentSoundsFragment extends Fragment {

    SoundListAdapter adapter;
    /**
     * The entries in display order; each entry's soundType decides which host method a tapped
     * entry goes to.
     */
    ArrayList<RecentSound> recentItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recentItems = new ArrayList<>();
        MovieDatabase helper = new MovieDatabase(getActivity());
        // Loads the stored recent sounds before initViews needs them for the adapter.
        recentItems = helper.getRecentSounds();

        // getView() returns the layout inflated in onCreateView, which the fragment lifecycle runs
        // before onActivityCreated, so it is not null here.
        initViews(getView());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Wires the header, the close button and the list. The casts to SoundSelectTabActivityFragment
     * throw ClassCastException if any other activity hosts this fragment.
     */
    private void initViews(View view) {

        ((TextView) view.findViewById(R.id.header_title)).setText(R.string.recent);
        ((ImageView) view.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SoundSelectTabActivityFragment) getActivity()).openMovieEditor();
            }
        });

        // The adapter receives the same list object that the click handler reads, so a row's
        // position indexes recentItems directly.
        adapter = new SoundListAdapter(getActivity(), R.layout.listview_item_cell, recentItems);

        ListView listview = (ListView) view.findViewById(R.id.listview);

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 2: recorded sound, otherwise a bundled raw resource
                if (recentItems.get(position).soundType == 2) {
                    // Copies the recent entry's fields into a RecordedSound, for example recordId
                    // into id and soundDir into filePath, which is the form addSoundFromEntry
                    // takes.
                    RecordedSound soundEntry = new RecordedSound();
                    soundEntry.id = recentItems.get(position).recordId;
                    soundEntry.name = recentItems.get(position).title;
                    soundEntry.date = recentItems.get(position).dateInt;
                    soundEntry.filePath = recentItems.get(position).soundDir;
                    soundEntry.duration = recentItems.get(position).duration;

                    ((SoundSelectTabActivityFragment) getActivity()).addSoundFromEntry(soundEntry);

                } else {
                    // The raw resource's name was stored in sound_name, e.g. bear1 for "bear 1".
                    String resourceName = recentItems.get(position).soundName;
                    // Resolves the stored name to an id in this app's package. getIdentifier gives
                    // 0 when no raw resource has that name, and getResourceId gives -1 when an
                    // exception is thrown.
                    int resourceId = getResourceId(resourceName, "raw", getActivity().getPackageName());
                    // This check catches both failure values, so tapping an entry whose resource
                    // cannot be found does nothing.
                    if (resourceId <= 0) {
                        return;
                    }

                    // The stored title, not the resource name, is what the host receives, together
                    // with source type 1.
                    String title = recentItems.get(position).title;
                    ((SoundSelectTabActivityFragment) getActivity()).addSoundToMovie(resourceId, title, 1);
                }
            }
        });
    }


    /**
     * Wraps Resources.getIdentifier so that any exception, such as getResources() failing when the
     * fragment is not attached, becomes -1 instead of escaping into the click handler.
     */
    public int getResourceId(String name, String type, String packageName) {
        try {
            return getResources().getIdentifier(name, type, packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }
}
