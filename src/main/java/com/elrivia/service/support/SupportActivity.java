package com.elrivia.service.support;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elrivia.service.R;

public abstract class SupportActivity extends AppCompatActivity {

    public abstract void ClickTabListener();

    /**
     * Shows the fragment in the activity's R.id.container and records it on the back stack under
     * its class name.
     */
    public void replaceFragmentOfContainer(FragmentManager mFragmentManager, Fragment mFragment) {
        String name = mFragment.getClass().getName();
        mFragmentManager.beginTransaction()
                .replace(R.id.container, mFragment, name)
                .addToBackStack(name)
                .commit();
    }
}
