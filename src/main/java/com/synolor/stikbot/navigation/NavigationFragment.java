package com.synolor.stikbot.navigation;

import android.support.v4.app.g;
import android.support.v4.app.q;
import android.util.Log;

import com.synolor.stikbot.R;

public class NavigationFragment extends g  {

    /**
     * Replaces whatever sits in container_framelayout. Only keepHistory true runs t.a(null) before
     * the commit.
     */
    public void showFragment(g f,boolean keepHistory){
        q t = o().a();
        if (keepHistory){
            t.a((String) null);
        }
        t.b(R.id.container_framelayout, f);
        t.b();
        o().b();
    }

    /**
     * Returns false when o().e() is zero, leaving the back action to the caller.
     */
    public boolean popFragment(){
        Log.e("test","pop fragment: " + o().e());
        if (o().e()> 0){
            o().c();
            return true;
        }else {
            return false;
        }
    }
}
