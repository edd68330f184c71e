package com.synolor.stikbot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synolor.stikbot.navigation.NavigationFragment;

/**
 * The fragment FragmentManagerActivity keeps in R.id.fragment_container. Every screen is shown in
 * its container_framelayout. On first creation the AppState stack is still empty, so it shows
 * StartupFragment itself; later screens come from FragmentManagerActivity.showCurrentFragment.
 */
public class HomeFragment extends NavigationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the child fragment manager restores the screen it held.
        if (savedInstanceState == null) {
            showFragment(new StartupFragment(), false);
        }
    }
}
