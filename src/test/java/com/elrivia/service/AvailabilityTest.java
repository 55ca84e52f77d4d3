/*
 * Drives the availability screen end to end inside MainActivity, using the drawer, settle and
 * toast helpers shared with AppointmentsTest. open() reaches the screen through the drawer,
 * selected() reports which of the ten slot views carry the selected background, and tap() clicks a
 * slot by its 1-based number. The single test checks the saved slots, toggles some and submits,
 * then reopens a fresh dashboard to see the stored set. It ends by checking that a refresh
 * discards an unsubmitted tap and that offline reloads leave neither the spinner nor the refresh
 * indicator running.
 */
package com.elrivia.service;

import static com.elrivia.service.AppointmentsTest.dashboard;
import static com.elrivia.service.AppointmentsTest.drawer;
import static com.elrivia.service.AppointmentsTest.expectToast;
import static com.elrivia.service.AppointmentsTest.settle;
import static com.elrivia.service.AppointmentsTest.spinnerUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.fragment.AvailabilityFragment;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Today's availability from the drawer, against the stand-in's doctor 101 (seeded slots 1, 2 and 5). */
public class AvailabilityTest extends StandInTest {

    /**
     * Index i holds slot i + 1; selected() and tap() both rely on this order.
     */
    private static final int[] SLOTS = {R.id.tv_slot1, R.id.tv_slot2, R.id.tv_slot3, R.id.tv_slot4, R.id.tv_slot5,
            R.id.tv_slot6, R.id.tv_slot7, R.id.tv_slot8, R.id.tv_slot9, R.id.tv_slot10};

    private static Fragment open(MainActivity main) throws InterruptedException {
        drawer(main, 4);
        settle();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f instanceof AvailabilityFragment);
        return f;
    }

    /** The slots shown selected, by number. */
    private static List<Integer> selected(Fragment f) {
        // Drawables loaded from the same resource share one ConstantState, so comparing state
        // identity tells whether a slot's background came from availability_selected even though
        // each view holds its own drawable.
        Drawable.ConstantState on = f.requireContext().getDrawable(R.drawable.availability_selected).getConstantState();
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < SLOTS.length; i++) {
            if (f.getView().findViewById(SLOTS[i]).getBackground().getConstantState() == on) out.add(i + 1);
        }
        return out;
    }

    private static void tap(Fragment f, int slot) {
        View v = f.getView().findViewById(SLOTS[slot - 1]);
        v.performClick();
    }

    @Test
    public void savedSlotsShownToggledSubmittedAndRefreshed() throws Exception {
        MainActivity main = dashboard(false);
        Fragment f = open(main);
        assertEquals(List.of(1, 2, 5), selected(f));

        tap(f, 1);
        tap(f, 3);
        tap(f, 10);
        // Each tap toggles its slot: slot 1 was on and goes off, while 3 and 10 were off and come
        // on, so {1, 2, 5} becomes {2, 3, 5, 10}.
        assertEquals(List.of(2, 3, 5, 10), selected(f));
        f.getView().findViewById(R.id.tv_submit).performClick();
        expectToast("Availability saved");
        settle();

        // A fresh screen shows what was stored.
        main = dashboard(false);
        f = open(main);
        assertEquals(List.of(2, 3, 5, 10), selected(f));

        // Pull to refresh reloads the stored slots over a tap not submitted, and the spinner stops.
        tap(f, 4);
        assertEquals(List.of(2, 3, 4, 5, 10), selected(f));
        SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swipe_container);
        // setRefreshing(true) recreates the indicator a real pull shows, so the later isRefreshing
        // check proves the fragment turned it off itself.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
        settle();
        assertFalse(swipe.isRefreshing());
        assertFalse(spinnerUp());
        assertEquals(List.of(2, 3, 5, 10), selected(f));

        // Offline, refress() leaves no dialog up and a pull ends.
        Shadows.shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((AvailabilityFragment) f).refress();
        assertFalse(spinnerUp());
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
        assertFalse(swipe.isRefreshing());
    }
}
