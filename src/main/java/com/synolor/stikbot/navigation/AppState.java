/*
 * Process-wide singleton, created lazily by getInstance(), that holds navigation and UI state
 * shared between screens: a stack of screen names, the selected capture mode, a font index and a
 * foreground flag. Screens push their names, then pop or remove them, and peekScreen() reads the
 * top. The class also carries small UI helpers: a toast, two switch-tinting routines and two font
 * loaders that map an index to an asset font.
 */
package com.synolor.stikbot.navigation;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Switch;
import android.widget.Toast;

import com.synolor.stikbot.ActionModes;
import com.synolor.stikbot.R;

import java.util.ArrayList;

public class AppState {
    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static AppState _self = null;
    private boolean inForeground=false;

    public static boolean enabled = true;
    public String currentScreen = "startup";
    public String pendingScreen="";

    public boolean actionPending=false;

    /**
     * Starts in video mode; StartupFragment overwrites it with VIDEO or PHOTO when a capture
     * button is tapped.
     */
    public String actionMode = ActionModes.VIDEO;

    /**
     * Usable as the index for loadFont(): values 0 to 5 select a font, and any other value yields
     * null.
     */
    public int fontIndex=0;
    /**
     * The top of the stack is the last element, so pushes add at the end and pops remove from the
     * end.
     */
    public ArrayList<String> screenStack = new ArrayList<>();

    public boolean startupDone = false;

    public static AppState getInstance(){
        if (null == _self){
            _self = new AppState();
        }
        return _self;
    }

    public void showUnavailable(Context c,String item){
        Toast.makeText(c, item + " is temporary unavailable",Toast.LENGTH_SHORT).show();
    }

    public void pushScreen(String s){

        // StartupFragment is pushed only onto an empty stack, so it can only sit at the bottom.
        if (s == "StartupFragment"){

            if (screenStack.size()>0){
                return;
            }
        }

        Log.e(">>> SINGLETON","Add "+s);

        // Skips the push when the top entry is the very same string object as s.
        if (peekScreen()==s) return;
        // Only names longer than 10 characters are stored. StartupFragment (15) is kept, while a
        // 7-character name such as startup is dropped without notice.
        if (s.length()>10) {
            screenStack.add(s);
        }
    }

    public String peekScreen(){

        int index = screenStack.size()-1;
        if (index>=0) {
            return screenStack.get(index);
        }
        // An empty stack yields an empty string rather than null, so callers can compare the
        // result without a null check.
        return "";

    }

    public void removeScreen(String s){
        int index = screenStack.size()-1;
        String targetScreen = peekScreen();
        // Removes the top only if it is s itself. A name deeper in the stack stays in place, and
        // an empty stack is left unchanged.
        if (targetScreen==s && index>=0) {
            Log.e(">>> SINGLETON","1 Remove "+peekScreen());
            screenStack.remove(index);
        }
    }
    public void popScreen(){
        int index = screenStack.size()-1;
        // On an empty stack nothing is removed.
        if (index>=0) {
            Log.e(">>> SINGLETON","2 Remove "+peekScreen());
            screenStack.remove(index);
        }
    }
    /**
     * Checked tints the track green. Unchecked tints it blue and also swaps the thumb drawable,
     * which the checked branch does not change back.
     */
    public void styleSwitch(Context c,Switch s,boolean isChecked){
        if(isChecked){
            s.getTrackDrawable().setColorFilter(ContextCompat.getColor(c, R.color.switch_green), PorterDuff.Mode.SRC_IN);
        }else{
            s.getTrackDrawable().setColorFilter(ContextCompat.getColor(c, R.color.blue), PorterDuff.Mode.SRC_IN);
            s.setThumbResource(R.drawable.bg_switch_selector_b);
        }

    }

    public void setInForeground(boolean value){
        inForeground = value;
    }

    public boolean getInForeground(){
        return inForeground;
    }

    /**
     * Changes only the track tint, green or gray, and leaves the thumb alone.
     */
    public void tintSwitch(Context c,Switch s,boolean isGreen){
        if(isGreen){
            s.getTrackDrawable().setColorFilter(ContextCompat.getColor(c, R.color.switch_green), PorterDuff.Mode.SRC_IN);
        }else{
            s.getTrackDrawable().setColorFilter(ContextCompat.getColor(c, R.color.switch_gray), PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Maps indices 0 to 5 onto font files under assets/fonts. For example, 2 loads Lobster.otf,
     * while 6 or -1 falls through to default and returns null, which callers must handle.
     */
    public Typeface loadFont(Activity a,int i){
        Typeface tf=null;
        switch (i){
            case 0:
                tf= Typeface.createFromAsset(a.getResources().getAssets(), "fonts/generous.otf");
                break;
            case 1:
                tf= Typeface.createFromAsset(a.getResources().getAssets(), "fonts/Grotes Sans.otf");
                break;
            case 2:
                tf= Typeface.createFromAsset(a.getResources().getAssets(), "fonts/Lobster.otf");
                break;
            case 3:
                tf= Typeface.createFromAsset(a.getResources().getAssets(), "fonts/PfefferMediaeval.otf");
                break;
            case 4:
                tf= Typeface.createFromAsset(a.getResources().getAssets(), "fonts/repetition.otf");
                break;
            case 5:
                tf= Typeface.createFromAsset(a.getResources().getAssets(), "fonts/Sudegnak.otf");
                break;
            default:

                break;

        }
        return tf;
    }

    /**
     * Same index-to-font mapping as the Activity overload, for any Context.
     */
    public Typeface loadFont(Context c,int i){
        Typeface tf=null;
        switch (i){
            case 0:
                tf= Typeface.createFromAsset(c.getResources().getAssets(), "fonts/generous.otf");
                break;
            case 1:
                tf= Typeface.createFromAsset(c.getResources().getAssets(), "fonts/Grotes Sans.otf");
                break;
            case 2:
                tf= Typeface.createFromAsset(c.getResources().getAssets(), "fonts/Lobster.otf");
                break;
            case 3:
                tf= Typeface.createFromAsset(c.getResources().getAssets(), "fonts/PfefferMediaeval.otf");
                break;
            case 4:
                tf= Typeface.createFromAsset(c.getResources().getAssets(), "fonts/repetition.otf");
                break;
            case 5:
                tf= Typeface.createFromAsset(c.getResources().getAssets(), "fonts/Sudegnak.otf");
                break;
            default:

                break;

        }
        return tf;
    }
}
