package com.elrivia.service.utils;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ActivityUtils {

    /** Adds the fragment into the container view frameId of the activity. */
    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment, @IdRes int frameId) {
        fragmentManager.beginTransaction()
                .add(frameId, fragment)
                .commit();
    }
}
