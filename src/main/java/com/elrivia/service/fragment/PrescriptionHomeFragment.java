/*
 * Shows two tabs that swap the fragment in R.id.flContainers. The first tab, labelled with the
 * first entry of R.array.category, shows PendingPrescriptionFragment with "pageNo" set to 2. The
 * second, "Completed", shows CompletedPrescriptionFragment. The starting fragment is opened
 * directly, and the tab listener is attached only after the tabs are added and any starting tab is
 * selected, so that setup doesn't open a fragment a second time.
 */
package com.elrivia.service.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrivia.service.R;
import com.elrivia.service.support.SupportFragment;
import com.google.android.material.tabs.TabLayout;

public class PrescriptionHomeFragment extends SupportFragment {
    private Bundle bundle;
    private TabLayout tabLayout;
    /**
     * Chooses the tab shown first; only the value 1 changes anything, by selecting the second tab
     * during setup.
     */
    private int initialTab = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_home,
                container, false);
        tabLayout = view.findViewById(R.id.fragment_home_tlHome);
        clickListener();
        postEffort();
        return view;
    }

    @Override
    public void preEffort() {
    }

    @Override
    public void postEffort() {
    }

    @Override
    public void clickListener() {
        bundle = getArguments();
        String[] categoryArray = getResources().getStringArray(R.array.category);
        TabLayout.Tab pendingTab = tabLayout.newTab();
        pendingTab.setText(categoryArray[0]);
        tabLayout.addTab(pendingTab);

        TabLayout.Tab completedTab = tabLayout.newTab();
        completedTab.setText("Completed");
        tabLayout.addTab(completedTab);

        Fragment mFragment = new PendingPrescriptionFragment();
        Bundle args2 = new Bundle();
        args2.putInt("pageNo", 2);
        mFragment.setArguments(args2);
        openFragment(mFragment);
        // The tab is selected before the listener exists, so the fragment for it has to be opened
        // here by hand.
        if (initialTab == 1) {
            TabLayout.Tab tab1 = tabLayout.getTabAt(initialTab);
            if (tab1 != null) {
                tab1.select();
                openFragment(new PendingPrescriptionFragment());
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Each selection builds a new fragment instance; reselecting the current tab does
                // nothing.
                if (position == 0) {
                    Fragment mFragment = new PendingPrescriptionFragment();
                    Bundle args2 = new Bundle();
                    args2.putInt("pageNo", 2);
                    mFragment.setArguments(args2);
                    openFragment(mFragment);
                } else {
                    openFragment(new CompletedPrescriptionFragment());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Replaces the activity's flContainers content with the given fragment, tagged by its simple
     * class name. Nothing happens when the fragment is detached, and any exception from the
     * transaction, such as a commit after state was saved, is swallowed.
     */
    private void openFragment(Fragment mFragment) {
        if (getActivity() != null) {
            try {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.flContainers, mFragment, mFragment.getClass().getSimpleName());
                ft.commit();
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
