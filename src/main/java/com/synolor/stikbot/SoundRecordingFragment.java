/*
 * Lists recorded sounds from MovieDatabase and hands a tapped one to the host activity, which must
 * be a SoundSelectTabActivityFragment. onActivityCreated loads the sounds into items before
 * initViews builds the adapter on that list, so the list must be filled first. The edit button
 * toggles the adapter's delete mode and swaps its own label, and a hint text fades out once per
 * fragment instance.
 */
package com.synolor.stikbot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synolor.stikbot.customviews.MagicTextView;
import com.synolor.stikbot.model.RecordedSound;

import java.util.ArrayList;

public class SoundRecordingFragment extends Fragment {

    Button editButton;
    ArrayList<RecordedSound> items;
    RecordingListAdapter adapter;
    boolean editMode = false;
    /**
     * Set the first time initViews runs, so building the views again does not replay the hint
     * fade.
     */
    boolean animationPlayed = false;

    private void initViews(View rootLayout) {
        TextView title = (TextView) rootLayout.findViewById(R.id.header_title);
        title.setText(R.string.movieeditor_soundtitle_recording);

        ImageView close = (ImageView) rootLayout.findViewById(R.id.closeButton);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host returned by getActivity() must be a SoundSelectTabActivityFragment, otherwise the
                // cast throws.
                ((SoundSelectTabActivityFragment) getActivity()).openMovieEditor();
            }
        });

        adapter = new RecordingListAdapter(getActivity(), R.layout.listview_item_cell, items);
        ListView listview = (ListView) rootLayout.findViewById(R.id.listview);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View clickView, int position, long id) {
                ((SoundSelectTabActivityFragment) getActivity()).addSoundFromEntry(items.get(position));
            }
        });

        editButton = (Button) rootLayout.findViewById(R.id.editButton);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggleDeleteMode reports the new mode: true shows Cancel so the user can leave
                // delete mode, false restores Edit.
                if(adapter.toggleDeleteMode()){
                    editButton.setText(getResources().getString(R.string.button_cancel));
                }else{
                    editButton.setText(getResources().getString(R.string.button_edit));
                }

            }
        });

        // The fade runs only once per fragment instance. It goes from opaque to transparent over
        // 2.5 s, and the text is then gone.
        if (!animationPlayed) {
            animationPlayed = true;

            final MagicTextView txtEffect = (MagicTextView) rootLayout.findViewById(R.id.txt_add_sound_effects);
            txtEffect.setText( R.string.animate_add_sound_effects);

            final Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setDuration(2500);
            // Fill-after keeps the text transparent from the end of the fade until the listener
            // hides it.
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                    // GONE also frees the layout space the transparent text still held.
                    txtEffect.setVisibility(View.GONE);
                }
            });
            txtEffect.startAnimation(fadeAnimation);

        }

		
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_list_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        MovieDatabase dbHelper = new MovieDatabase(getActivity());
        // Loaded before initViews, since the adapter and the click handler both use this list.
        items = dbHelper.getRecordedSounds();
	    initViews(getView());
	}

    @Override
    public void onStart() {
        // Adds nothing beyond the base onStart.
        super.onStart();
    }
}
