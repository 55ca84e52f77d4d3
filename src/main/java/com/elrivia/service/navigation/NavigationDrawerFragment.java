package com.elrivia.service.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.elrivia.service.R;

/**
 * The drawer menu of MainActivity. Its rows, in order, are Dashboard, Prescription, Medical
 * History, Communication, Today's Availability, View Dashboard and Logout; a tap closes the drawer
 * and hands the row position to the host. Nothing is selected while the fragment is being created,
 * because the host's views are not bound yet at that point.
 */
public class NavigationDrawerFragment extends Fragment {

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ListView mDrawerListView = view.findViewById(R.id.navigation_drawer_list);
        mDrawerListView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.navigation_drawer_items)));
        mDrawerListView.setOnItemClickListener((parent, v, position, id) -> selectItem(position));
        return view;
    }

    /**
     * fragmentId is the drawer view of the DrawerLayout that holds this fragment; it is the view
     * closed after a tap.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = requireActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    private void selectItem(int position) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
