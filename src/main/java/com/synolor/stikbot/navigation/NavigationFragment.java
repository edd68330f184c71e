package com.synolor.stikbot.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.synolor.stikbot.R;

public class NavigationFragment extends Fragment  {

    /**
     * Replaces whatever sits in container_framelayout. Only keepHistory true runs t.addToBackStack(null) before
     * the commit.
     */
    public void showFragment(Fragment f,boolean keepHistory){
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        if (keepHistory){
            t.addToBackStack(null);
        }
        t.replace(R.id.container_framelayout, f);
        t.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    /**
     * Returns false when getChildFragmentManager().getBackStackEntryCount() is zero, leaving the back action to the caller.
     */
    public boolean popFragment(){
        Log.e("test","pop fragment: " + getChildFragmentManager().getBackStackEntryCount());
        if (getChildFragmentManager().getBackStackEntryCount()> 0){
            getChildFragmentManager().popBackStack();
            return true;
        }else {
            return false;
        }
    }
}
