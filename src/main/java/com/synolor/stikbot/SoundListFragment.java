/*
 * Shows a fixed catalogue of sound effects as an expandable list grouped by category, and hands a
 * tapped sound's raw resource id and name to the hosting activity. onCreateView inflates the
 * layout, then onActivityCreated runs setupHeader, which sets the title and close button and then
 * calls setupList. setupList calls loadSoundData to fill groupNames and childItems, then gives
 * both to the adapter. The child click listener reads the same two collections, so a group's index
 * in groupNames must match the key its list is stored under. Separately, onItemSelected filters
 * filterAdapter when a selected title matches an item category.
 */
package com.synolor.stikbot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolor.stikbot.model.SoundItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing OnItemSelectedListener lets this fragment be registered on an AdapterView.
 * Selections then reach onItemSelected, which works on items and filterAdapter rather than on the
 * expandable list.
 */
public class SoundListFragment extends Fragment implements AdapterView.OnItemSelectedListener
{
	/**
	 * Read only by onItemSelected, which asks it to filter by the selected title.
	 */
	SoundFilterAdapter filterAdapter;
	/**
	 * Read only by onItemSelected, which compares each element's category with the selected title.
	 */
	ArrayList<SoundItem> items;

	ExpandableListView listView;
	ExpandableSoundAdapter expandAdapter;
	/**
	 * Group titles in display order. A title's index here is the groupPosition the list reports,
	 * and the title is also the key into childItems.
	 */
	List<String> groupNames;
	/**
	 * Maps each group title to its sounds. Because keys are the resolved strings, two categories
	 * whose strings came out identical would share one key, and the later put would replace the
	 * earlier list.
	 */
	HashMap<String, List<SoundItem>> childItems;

	/**
	 * The container must be the view inflated from tab_list_fragment, since header_title,
	 * closeButton and lvExp are all looked up in it. List setup runs at the end, so one call
	 * prepares the whole screen.
	 */
	private void setupHeader( View container)
	{
		//Set header title
		TextView headerTitle = (TextView) container.findViewById(R.id.header_title);
		// The title is the same sound-effects string whatever group the user opens.
		headerTitle.setText(R.string.movieeditor_soundtitle_sfx);

		//Setup close button
		ImageView closeButton = (ImageView) container.findViewById(R.id.closeButton);
		// The object returned by getActivity() must be a SoundSelectTabActivityFragment, or this cast throws
		// ClassCastException when the button is pressed.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				((SoundSelectTabActivityFragment) getActivity()).openMovieEditor();

			}
		});

		//Setup list
		setupList( container);
	}

	/**
	 * Builds new collections on every call, so calling it again replaces the data rather than
	 * appending to it. getResources() needs the fragment attached to a context, which holds when
	 * it runs from onActivityCreated.
	 */
	private void loadSoundData()
	{
		// The order of the adds below fixes group positions 0 to 6, from monster to trans. The
		// puts at the end of this method rely on those same indices.
		groupNames = new ArrayList<>();
		childItems = new HashMap<>();

		//Adding group names for sound categories
		groupNames.add(getResources().getString(R.string.data_monster));
		groupNames.add(getResources().getString(R.string.data_animal));
		groupNames.add(getResources().getString(R.string.data_battle));
		groupNames.add(getResources().getString(R.string.data_cartoon));
		groupNames.add(getResources().getString(R.string.data_nature));
		groupNames.add(getResources().getString(R.string.data_scifi));
		groupNames.add(getResources().getString(R.string.data_trans));

		//Adding categorized sound effects
		List<SoundItem> monster = new ArrayList<>();
		// Each entry pairs a label with a raw resource id. The position of an entry in its list is
		// the childPosition that onChildClick uses to find it.
		monster.add(new SoundItem("aquafang", 5f, R.raw.aquafang));
		monster.add(new SoundItem("cerberus", 5f, R.raw.cerberus));
		monster.add(new SoundItem("gigantus", 5f, R.raw.gigantus));
		monster.add(new SoundItem("giggles", 5f, R.raw.giggles));
		monster.add(new SoundItem("goblin", 5f, R.raw.goblin));
		monster.add(new SoundItem("kyron", 2f, R.raw.kyron));
		monster.add(new SoundItem("scorch", 2f, R.raw.scorch));

		List<SoundItem> animal = new ArrayList<>();
		animal.add(new SoundItem("bear 1", 1f, R.raw.bear1));
		animal.add(new SoundItem("bear 2", 1f, R.raw.bear2));
		animal.add(new SoundItem("bear 3", 1f, R.raw.bear3));
		animal.add(new SoundItem("cat 1", 2f, R.raw.cat1));
		animal.add(new SoundItem("cat 2", 1f, R.raw.cat2));
		animal.add(new SoundItem("cat 3", 1f, R.raw.cat3));
		animal.add(new SoundItem("cat 4", 2f, R.raw.cat4));
		animal.add(new SoundItem("chicken 1", 2f, R.raw.chicken1));
		animal.add(new SoundItem("chicken 2", 1f, R.raw.chicken2));
		animal.add(new SoundItem("chicken 3", 2f, R.raw.chicken3));
		animal.add(new SoundItem("chicken 4", 3f, R.raw.chicken4));
		animal.add(new SoundItem("cow 1", 2f, R.raw.cow1));
		animal.add(new SoundItem("cow 2", 2f, R.raw.cow2));
		animal.add(new SoundItem("cow 3", 1f, R.raw.cow3));
		animal.add(new SoundItem("cow 4", 2f, R.raw.cow4));
		animal.add(new SoundItem("dino 1", 2f, R.raw.dino1));
		animal.add(new SoundItem("dino 2", 2f, R.raw.dino2));
		animal.add(new SoundItem("dino 3", 3f, R.raw.dino3));
		animal.add(new SoundItem("dino 4", 4f, R.raw.dino4));
		animal.add(new SoundItem("dino 5", 5f, R.raw.dino5));
		animal.add(new SoundItem("dino 6", 3f, R.raw.dino6));
		animal.add(new SoundItem("dino footstep 1", 6f, R.raw.dino_footstep1));
		animal.add(new SoundItem("dino footstep 2", 4f, R.raw.dino_footstep2));
		animal.add(new SoundItem("dino footstep 3", 14f, R.raw.dino_footstep3));
		animal.add(new SoundItem("dino friendly 1", 8f, R.raw.dino_friendly1));
		animal.add(new SoundItem("dino friendly 2", 3f, R.raw.dino_friendly2));
		animal.add(new SoundItem("dino friendly 3", 2f, R.raw.dino_friendly3));
		animal.add(new SoundItem("dog 1", 1f, R.raw.dog1));
		animal.add(new SoundItem("dog 2", 1f, R.raw.dog2));
		animal.add(new SoundItem("dog 3", 1f, R.raw.dog3));
		animal.add(new SoundItem("dog 4", 2f, R.raw.dog4));
		animal.add(new SoundItem("dog growl", 2f, R.raw.dog_growl));
		animal.add(new SoundItem("dog panting long", 4f, R.raw.dog_panting_long));
		animal.add(new SoundItem("dog panting short", 1f, R.raw.dog_panting_short));
		animal.add(new SoundItem("elephant 1", 2f, R.raw.elephant1));
		animal.add(new SoundItem("elephant 2", 3f, R.raw.elephant2));
		animal.add(new SoundItem("goat 1", 1f, R.raw.goat1));
		animal.add(new SoundItem("goat 2", 1f, R.raw.goat2));
		animal.add(new SoundItem("goat 3", 1f, R.raw.goat3));
		animal.add(new SoundItem("gorilla 1", 2f, R.raw.gorilla1));
		animal.add(new SoundItem("gorilla 2", 1f, R.raw.gorilla2));
		animal.add(new SoundItem("hippo 1", 4f, R.raw.hippo1));
		animal.add(new SoundItem("hippo 2", 2f, R.raw.hippo2));
		animal.add(new SoundItem("horse nay", 1f, R.raw.horse_nay));
		animal.add(new SoundItem("horse run", 1f, R.raw.horse_run));
		animal.add(new SoundItem("horse", 2f, R.raw.horse));
		animal.add(new SoundItem("lion 1", 5f, R.raw.lion1));
		animal.add(new SoundItem("lion 2", 2f, R.raw.lion2));
		animal.add(new SoundItem("monkey 1", 4f, R.raw.monkey1));
		animal.add(new SoundItem("monkey 2", 3f, R.raw.monkey2));
		animal.add(new SoundItem("monkey 3", 2f, R.raw.monkey3));
		animal.add(new SoundItem("pig 1", 1f, R.raw.pig1));
		animal.add(new SoundItem("pig 2", 1f, R.raw.pig2));
		animal.add(new SoundItem("pig 3", 1f, R.raw.pig3));
		animal.add(new SoundItem("pig eating", 2f, R.raw.pigeating));
		animal.add(new SoundItem("rhinoceros 1", 3f, R.raw.rhinoceros1));
		animal.add(new SoundItem("rooster 1", 2f, R.raw.rooster1));
		animal.add(new SoundItem("rooster 2", 2f, R.raw.rooster2));

		List<SoundItem> battle = new ArrayList<>();
		battle.add(new SoundItem("battle horn 1", 7f, R.raw.battle_horn1));
		battle.add(new SoundItem("battle horn 2", 2f, R.raw.battle_horn2));
		battle.add(new SoundItem("bomb 1", 8f, R.raw.bomb_fall_explode1));
		battle.add(new SoundItem("bomb 2", 4f, R.raw.bomb_fall_explode2));
		battle.add(new SoundItem("cannon 1", 2f, R.raw.cannon1));
		battle.add(new SoundItem("cannon 2", 2f, R.raw.cannon2));
		battle.add(new SoundItem("empty", 3f, R.raw.blank96));
		battle.add(new SoundItem("explosion 1", 3f, R.raw.explosion1));
		battle.add(new SoundItem("explosion 2", 2f, R.raw.explosion2));
		battle.add(new SoundItem("explosion 3", 2f, R.raw.explosion3));
		battle.add(new SoundItem("gunshot machine gun", 1f, R.raw.machinegun1));
		battle.add(new SoundItem("gunshot pistol", 7f, R.raw.pistol3));
		battle.add(new SoundItem("gunshot shotgun 1", 1f, R.raw.shotgun2));
		battle.add(new SoundItem("gunshot shotgun 2", 2f, R.raw.shotgun3));
		battle.add(new SoundItem("punch 1", 1f, R.raw.punch1));
		battle.add(new SoundItem("punch 2", 00f, R.raw.punch2));
		battle.add(new SoundItem("sword clash", 1f, R.raw.sword_clash2));
		battle.add(new SoundItem("sword slash", 1f, R.raw.sword_slash2));
		battle.add(new SoundItem("whip 1", 1f, R.raw.whip1));
		battle.add(new SoundItem("whip 2", 1f, R.raw.whip2));

		List<SoundItem> cartoon = new ArrayList<>();
		cartoon.add(new SoundItem("boing 1", 3f, R.raw.boing1));
		cartoon.add(new SoundItem("boing 2", 1f, R.raw.boing2));
		cartoon.add(new SoundItem("boing 3", 1f, R.raw.boing3));
		cartoon.add(new SoundItem("boing 4", 1f, R.raw.boing4));
		cartoon.add(new SoundItem("boing 5", 1f, R.raw.boing5));
		cartoon.add(new SoundItem("boing slide whistle", 1f, R.raw.boing_slide_whistle));
		cartoon.add(new SoundItem("burp baby", 1f, R.raw.burp_baby));
		cartoon.add(new SoundItem("burp beer", 1f, R.raw.burp_beer));
		cartoon.add(new SoundItem("burp classic", 1f, R.raw.burp_classic));
		cartoon.add(new SoundItem("burp disruptor", 1f, R.raw.burp_disruptor));
		cartoon.add(new SoundItem("burp side mouth", 0f, R.raw.burp_side_mouth));
		cartoon.add(new SoundItem("burp stinky", 0f, R.raw.burp_stinky));
		cartoon.add(new SoundItem("burp tiny", 0f, R.raw.burp_tiny));
		cartoon.add(new SoundItem("fall", 2f, R.raw.burp_baby));
		cartoon.add(new SoundItem("fart classic", 0f, R.raw.fart_classic));
		cartoon.add(new SoundItem("fart fart", 0f, R.raw.fart_fart));
		cartoon.add(new SoundItem("fart impressive", 8f, R.raw.fart_impressive));
		cartoon.add(new SoundItem("fart ouch", 3f, R.raw.fart_ouch));
		cartoon.add(new SoundItem("fart proud and loud", 8f, R.raw.fart_proud_and_loud));
		cartoon.add(new SoundItem("fart rubber", 1f, R.raw.fart_rubber));
		cartoon.add(new SoundItem("fart silent", 3f, R.raw.fart_silent));
		cartoon.add(new SoundItem("fart squeaky", 1f, R.raw.fart_squeaky));
		cartoon.add(new SoundItem("fart wet", 12f, R.raw.fart_wet));
		cartoon.add(new SoundItem("fart whoopee", 1f, R.raw.fart_whoopee));
		cartoon.add(new SoundItem("flash", 1f, R.raw.flash));
		cartoon.add(new SoundItem("flee", 1f, R.raw.flee));
		cartoon.add(new SoundItem("growing", 1f, R.raw.growing));
		cartoon.add(new SoundItem("jello lips", 1f, R.raw.jello_lips));
		cartoon.add(new SoundItem("jump1", 2f, R.raw.jump1));
		cartoon.add(new SoundItem("jump2", 1f, R.raw.jump2));
		cartoon.add(new SoundItem("plunger dart", 0f, R.raw.plunger_dart));
		cartoon.add(new SoundItem("plunger pop 1", 0f, R.raw.plunger_pop1));
		cartoon.add(new SoundItem("plunger pop 2", 0f, R.raw.plunger_pop2));
		cartoon.add(new SoundItem("plunger step", 0f, R.raw.plunger_step));
		cartoon.add(new SoundItem("question", 1f, R.raw.question1));
		cartoon.add(new SoundItem("roll", 2f, R.raw.roll));
		cartoon.add(new SoundItem("shock", 2f, R.raw.shock));
		cartoon.add(new SoundItem("stupid 1", 2f, R.raw.stupid1));
		cartoon.add(new SoundItem("stupid 2", 1f, R.raw.stupid2));
		cartoon.add(new SoundItem("wah wah 1", 4f, R.raw.wah_wah1));
		cartoon.add(new SoundItem("wah wah 2", 4f, R.raw.wah_wah2));
		cartoon.add(new SoundItem("wah wah 3", 9f, R.raw.wah_wah3));

		List<SoundItem> nature = new ArrayList<>();
		nature.add(new SoundItem("thunder", 4f, R.raw.thunder1));
		nature.add(new SoundItem("water bubble 1", 3f, R.raw.water_bubble1));
		nature.add(new SoundItem("water bubble 2", 1f, R.raw.water_bubble2));
		nature.add(new SoundItem("water splash 1", 2f, R.raw.water_splash1));
		nature.add(new SoundItem("water splash 2", 2f, R.raw.water_splash2));
		nature.add(new SoundItem("wave", 7f, R.raw.wave1));

		List<SoundItem> scifi = new ArrayList<>();
		scifi.add(new SoundItem("interface 1", 14f, R.raw.interface_1));
		scifi.add(new SoundItem("interface 2", 4f, R.raw.interface_2));
		scifi.add(new SoundItem("landing", 5f, R.raw.landing));
		scifi.add(new SoundItem("sceneswitch", 1f, R.raw.sceneswitch1));
		scifi.add(new SoundItem("scifi door 1", 0f, R.raw.sci_fi_door1));
		scifi.add(new SoundItem("scifi door 2", 3f, R.raw.sci_fi_door2));
		scifi.add(new SoundItem("scifigun beamgun charge", 4f, R.raw.beamgun_charge));
		scifi.add(new SoundItem("scifigun beamgun gunfight", 4f, R.raw.beamgun_gunfight1));
		scifi.add(new SoundItem("scifigun beamgun 1", 2f, R.raw.beamgun1));
		scifi.add(new SoundItem("scifigun beamgun 2", 2f, R.raw.beamgun2));
		scifi.add(new SoundItem("scifigun shot", 1f, R.raw.shot1));
		scifi.add(new SoundItem("siren 1", 2f, R.raw.siren1));
		scifi.add(new SoundItem("siren 2", 3f, R.raw.siren2));
		scifi.add(new SoundItem("swoosh", 1f, R.raw.swoosh));
		scifi.add(new SoundItem("wub", 2f, R.raw.wub));

		List<SoundItem> trans = new ArrayList<>();
		trans.add(new SoundItem("brake", 1f, R.raw.brake1));
		trans.add(new SoundItem("horse trotting", 12f, R.raw.horse_trotting));


		//Attaching them to their respective categories
		childItems.put(groupNames.get(0), monster);
		// Keys are taken from groupNames by index, so each list is stored under the title added at
		// the same position above. Reordering one side without the other would put sounds under
		// the wrong heading.
		childItems.put(groupNames.get(1), animal);
		childItems.put(groupNames.get(2), battle);
		childItems.put(groupNames.get(3), cartoon);
		childItems.put(groupNames.get(4), nature);
		childItems.put(groupNames.get(5), scifi);
		childItems.put(groupNames.get(6), trans);
	}

	/**
	 * The list is made visible here, and the data is loaded before the adapter is built, because
	 * the adapter is handed groupNames and childItems when it is constructed.
	 */
	private void setupList( View container)
	{
		listView = (ExpandableListView) container.findViewById(R.id.lvExp);
		listView.setVisibility(View.VISIBLE);

		//Let our ListView be managed by a Adapter
		loadSoundData();
		// The adapter gets the same list and map objects this class keeps, and onChildClick reads
		// those objects too. loadSoundData must run first, or both would still be null.
		expandAdapter = new ExpandableSoundAdapter(getContext(), groupNames, childItems);
		listView.setAdapter(expandAdapter);

		//Setting on-click listeners
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {

				// Returning false leaves the group click unconsumed, so ExpandableListView
				// performs its default expand or collapse on a tap.
				return false;



			}
		});

		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
			@Override
			public void onGroupExpand(int groupPosition) {



			}
		});

		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){
			@Override
			public void onGroupCollapse(int groupPosition) {



			}
		});

		// Resolves the tapped sound in two steps: the group title from groupPosition, then the
		// child from that title's list. For example, groupPosition 1 and childPosition 0 give the
		// animal title, then the animal list's first entry, "bear 1" with R.raw.bear1. That
		// entry's resourceId and name go to the activity's addSoundToMovie. The cast has the same
		// requirement on the host activity as the close button.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

				//Get id of selected item
				int resId = childItems.get(groupNames.get(groupPosition)).get(childPosition).resourceId;

				//Get name of selected item
				String name = childItems.get(groupNames.get(groupPosition)).get(childPosition).name;

				//Call the function to handle the selected item
				((SoundSelectTabActivityFragment) getActivity()).addSoundToMovie( resId, name, 1);



				// Returning false reports the child click as not consumed to ExpandableListView;
				// the sound has already been passed on above.
				return false;
			}
		});
	}

	/**
	 * Passing false for attachToRoot returns the inflated view without adding it to container; the
	 * fragment framework adds the returned view itself.
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.tab_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState)
	{
		super.onActivityCreated( savedInstanceState);
		// setupHeader finds header_title, closeButton and lvExp in the view returned by getView(), so
		// that view must already hold the inflated layout. A missing id gives null and fails on
		// first use.
		setupHeader( getView());
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Uses the selected entry's toString() as the title. Every item whose category equals it
	 * triggers a filter call with that same title, so three matching items mean three identical
	 * calls. With no match, no filter call is made and whatever filter was applied before stays in
	 * effect.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		String title = parent.getItemAtPosition(position).toString();

		for( int i = 0; i < items.size(); ++i)
		{
			if( title.equals(items.get(i).category))
			{
				//Filter the adapter with our title
				filterAdapter.getFilter().filter(title);
			}
		}
	}

	/**
	 * Clearing the selection changes nothing, so the last applied filter stays in place.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}
}
