package com.quavoto.ghongcarpente0308.fragments;

import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;

/**
 * Base fragment class used to add default functionality to all fragments.
 *
 */
public class BaseFragment extends Fragment {

    /**
     * Tags later crash reports with the concrete subclass name, so subclasses overriding onResume
     * must call super.
     */
    @Override
    public void onResume () {
        super.onResume();
        Crashlytics.setString("Fragment", getClass().getSimpleName());
    }


}
