/*
 * Hosts three tabs above one child container, and each tab swaps in its own list: pending
 * appointments with pageNo 2, approved appointments, or audio consultations. The pending list
 * opens first. A true "showApproved" argument instead selects the second tab and opens the
 * approved list. Every switch builds a new child fragment and replaces the current one through the
 * child fragment manager.
 */
package com.elrivia.service.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.elrivia.service.R;
import com.elrivia.service.support.SupportFragment;
import com.google.android.material.tabs.TabLayout;

public class HomeFragment extends SupportFragment {
    private TabLayout tabLayout;
    private Bundle bundle;
    /**
     * Either 0 or 1; only the showApproved flag sets it to 1.
     */
    private int initialTab = 0;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        this.tabLayout = view.findViewById(R.id.fragment_home_tlHome);
        clickListener();
        postEffort();
        return view;
    }

    @Override
    public void postEffort() {
    }

    @Override
    public void clickListener() {
        this.bundle = getArguments();
        if (this.bundle != null && this.bundle.getBoolean("showApproved", false)) {
            this.initialTab = 1;
        }
        // The category array needs at least three entries, one per tab, in tab order.
        String[] category = getResources().getStringArray(R.array.category);

        TabLayout.Tab firstTab = this.tabLayout.newTab();
        firstTab.setText(category[0]);
        this.tabLayout.addTab(firstTab);

        TabLayout.Tab secondTab = this.tabLayout.newTab();
        secondTab.setText(category[1]);
        this.tabLayout.addTab(secondTab);

        TabLayout.Tab thirdTab = this.tabLayout.newTab();
        thirdTab.setText(category[2]);
        this.tabLayout.addTab(thirdTab);

        

        // Opened before any tab listener exists, so the first tab, selected by default, gets its
        // list even though no selection event fires for it.
        Fragment mFragment = new PendingAppointmentFragment();
        Bundle mBundle = new Bundle();
        mBundle.putInt("pageNo", 2);
        mFragment.setArguments(mBundle);
        openFragment(mFragment);

        // select() runs before the listener is added, so it starts nothing, and the approved list
        // is opened by hand here. That second replace supersedes the pending list committed above.
        if (this.initialTab == 1) {
            if (this.tabLayout.getTabAt(this.initialTab) == null) {
                throw new AssertionError();
            }
            this.tabLayout.getTabAt(this.initialTab).select();
            openFragment(new ApprovedAppointmentFragment());
        }

        // Added last so that the setup selections above do not trigger it. Each selection builds a
        // fresh fragment, so the state of the previous list is not kept.
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == 0) {
                    Fragment mFragment = new PendingAppointmentFragment();
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("pageNo", 2);
                    mFragment.setArguments(mBundle);
                    HomeFragment.this.openFragment(mFragment);
                } else if (position == 1) {
                    HomeFragment.this.openFragment(new ApprovedAppointmentFragment());
                } else {
                    HomeFragment.this.openFragment(new AudioConsultationFragment());
                }
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the current tab does not reload its list.
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Does nothing without an activity. The tag is the class's simple name, for example
     * "ApprovedAppointmentFragment". Any exception from building or committing the transaction is
     * dropped, which leaves the previous child in place.
     */
    private void openFragment(Fragment mFragment) {
        if (getActivity() == null) {
            return;
        }
        try {
            FragmentTransaction mFragmentTransaction = getChildFragmentManager().beginTransaction();
            mFragmentTransaction.replace(R.id.flContainers, mFragment, mFragment.getClass().getSimpleName());
            mFragmentTransaction.commit();
        } catch (Exception ignored) {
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

    @Override
    public void preEffort() {
    }
}
