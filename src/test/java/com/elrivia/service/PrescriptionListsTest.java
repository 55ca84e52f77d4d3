/*
 * Tests the prescription lists reached from MainActivity's drawer: the Pending and Completed tabs,
 * and a PrescriptionFragment placed straight into the main container. Each test signs in and opens
 * MainActivity. It then finds the fragment now shown in the container through the support
 * FragmentManager and reads rows from that fragment's RecyclerView. The tests check row contents,
 * pull-to-refresh, the search filter, the report and prescribe actions on each row and the intents
 * they start, and what the lists do when a reload brings no rows or the network is off.
 */
package com.elrivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.fragment.CompletedPrescriptionFragment;
import com.elrivia.service.fragment.PendingPrescriptionFragment;
import com.elrivia.service.fragment.PrescriptionFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Methods;
import com.elrivia.service.utils.SecurityUtils;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The prescription tabs of the drawer, the pending and completed lists, and PrescriptionFragment. */
public class PrescriptionListsTest extends StandInTest {

    /**
     * Created again before each test. The helpers below all read the fragment it hosts.
     */
    private MainActivity main;

    /** The patient IDs of the rows the list shows. */
    private static List<String> ids(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads every adapter position, not only the rows that are laid out, so the result is the
        // whole filtered list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(text(row(list, i), R.id.tvID));
        return out;
    }

    @Before
    public void openMain() throws Exception {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home list view existing shows that MainActivity's first fragment is in place.
        waitFor(() -> main.findViewById(R.id.fragment_player_list_rvList) != null);
    }

    /** Opens the drawer's Prescription item; the Pending tab's list comes from the stand-in. */
    private RecyclerView openPrescriptionTabs() throws InterruptedException {
        main.findViewById(R.id.img_menu).performClick();
        ListView menu = main.findViewById(R.id.navigation_drawer);
        // Drawer position 1 must be Prescription, because the click below is sent by that
        // position.
        assertEquals("Prescription", menu.getItemAtPosition(1));
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        // The tab's rows load asynchronously, so the wait needs both the Pending fragment and a
        // non-empty adapter.
        waitFor(() -> current() instanceof PendingPrescriptionFragment && list().getAdapter().getItemCount() > 0);
        assertEquals("Prescription", ((TextView) main.findViewById(R.id.txt_hometitle)).getText().toString());
        return list();
    }

    private Fragment current() {
        // The fragment in flContainers changes when a tab is switched, so it is looked up again on
        // each call.
        return main.getSupportFragmentManager().findFragmentById(R.id.flContainers);
    }

    private RecyclerView list() {
        // Looked up through the current fragment each time, because each tab's fragment has its
        // own list view.
        return current().getView().findViewById(R.id.fragment_player_list_rvList);
    }

    private void selectTab(int position) {
        ((TabLayout) main.findViewById(R.id.fragment_home_tlHome)).getTabAt(position).select();
    }

    @Test
    public void drawerOpensPendingAndCompletedTabs() throws Exception {
        openPrescriptionTabs();
        TabLayout tabs = main.findViewById(R.id.fragment_home_tlHome);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Pending", tabs.getTabAt(0).getText());
        assertEquals("Completed", tabs.getTabAt(1).getText());
        // The Pending tab lists three appointments in this order.
        assertEquals(List.of("Patient ID : NK1003", "Patient ID : NK1004", "Patient ID : NK1006"), ids(list()));

        selectTab(1);
        waitFor(() -> current() instanceof CompletedPrescriptionFragment && list().getAdapter().getItemCount() > 0);
        assertEquals(List.of("Patient ID : NK1003", "Patient ID : NK1005"), ids(list()));
        selectTab(0);
        // Going back to Pending builds its three rows again.
        waitFor(() -> current() instanceof PendingPrescriptionFragment && list().getAdapter().getItemCount() == 3);
    }

    @Test
    public void pendingListRefreshesFiltersPrescribesAndOpensReports() throws Exception {
        RecyclerView list = openPrescriptionTabs();
        PendingPrescriptionFragment pending = (PendingPrescriptionFragment) current();
        View first = row(list, 0);
        assertEquals("Index Case : Arjun Singh", text(first, R.id.tvName));
        assertEquals("Mobile No : 9833333333", text(first, R.id.tvCountry));
        assertEquals("Pending", text(first, R.id.tvStatus));
        // The report link is not VISIBLE on every row; here the second row's is not.
        assertNotEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tvCancel).getVisibility());

        ((SwipeRefreshLayout) pending.getView().findViewById(R.id.swipe_container)).setRefreshing(true);
        // onRefresh is called directly, as a swipe would call it. The spinner is turned on first,
        // so the end of the reload shows up as the spinner going off.
        pending.onRefresh();
        waitFor(() -> !((SwipeRefreshLayout) pending.getView().findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(3, list.getAdapter().getItemCount());

        EditText search = pending.getView().findViewById(R.id.etSearch);
        // The search matches the name without regard to case ("meena" finds NK1004) and also
        // matches part of a mobile number. Clearing the box brings all three rows back.
        search.setText("meena");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Patient ID : NK1004", text(row(list, 0), R.id.tvID));
        search.setText("9866");
        waitFor(() -> ids(list).equals(List.of("Patient ID : NK1006")));
        search.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // A pending row's report link opens the report URL in an ACTION_VIEW intent for another
        // app.
        row(list, 0).findViewById(R.id.tvCancel).performClick();
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals("https://reports.example/patientreport/NK1003_xray.pdf", report.getDataString());
        // viewReport is called directly with a row for NK1004 whose fields are blank or the text
        // "null". It shows a toast and starts nothing.
        pending.viewReport(new AppointmentModal("NK1004", "Meena Patil", "", "", "5004", "null", "", "3", "Pending"), 1);
        assertEquals("Report not available", toast());

        // Prescribe opens the test form with the appointment's ID, number, time and visit number
        // as extras.
        row(list, 0).findViewById(R.id.tvApprove).performClick();
        ContactTestActivity form = next(main, ContactTestActivity.class);
        assertEquals("NK1003", form.getIntent().getStringExtra("ref_nikshay_id"));
        assertEquals("5003", form.getIntent().getStringExtra("appointment_id"));
        assertEquals("2025-06-09 09:45:00", form.getIntent().getStringExtra("appointment_time"));
        assertEquals("2", form.getIntent().getStringExtra("visit_no"));

        // A reload by broadcast or refress() leaves no progress dialog up; a pull with no network stops.
        reloadThenPullOffline(pending, pending::refress);
        // A pull that brings an empty list takes the old rows off the screen.
        AppSettings.getInstance(main).saveString("user_id", "0");
        pull(pending, true);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void completedListRefreshesFiltersAndOpensReportHistoryAndReport() throws Exception {
        openPrescriptionTabs();
        selectTab(1);
        waitFor(() -> current() instanceof CompletedPrescriptionFragment && list().getAdapter().getItemCount() == 2);
        CompletedPrescriptionFragment completed = (CompletedPrescriptionFragment) current();
        RecyclerView list = list();
        // Rows in the Completed tab show the status Completed.
        assertEquals("Completed", text(row(list, 1), R.id.tvStatus));

        ((SwipeRefreshLayout) completed.getView().findViewById(R.id.swipe_container)).setRefreshing(true);
        completed.onRefresh();
        waitFor(() -> !((SwipeRefreshLayout) completed.getView().findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(2, list.getAdapter().getItemCount());

        EditText search = completed.getView().findViewById(R.id.etSearch);
        search.setText("farhan");
        // Searching "farhan" leaves only NK1005.
        waitFor(() -> ids(list).equals(List.of("Patient ID : NK1005")));
        search.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        row(list, 0).findViewById(R.id.tvCancel).performClick();
        assertEquals("https://api.service.example/patientreport/NK1003_xray.pdf", shadowOf(main).getNextStartedActivity().getDataString());

        // On a completed row, Prescribe opens the report history instead, with the patient passed
        // as both ref_nikshay_id and focus_pid, and with the completed visit's time.
        row(list, 0).findViewById(R.id.tvApprove).performClick();
        ReportHistoryActivity history = next(main, ReportHistoryActivity.class);
        assertEquals("NK1003", history.getIntent().getStringExtra("ref_nikshay_id"));
        assertEquals("NK1003", history.getIntent().getStringExtra("focus_pid"));
        assertEquals("2025-05-12 10:00:00", history.getIntent().getStringExtra("appointment_time"));

        // A refresh that brings no rows (a doctor with none) empties the list.
        SwipeRefreshLayout swipe = completed.getView().findViewById(R.id.swipe_container);
        // No rows are found for user 999, so the refresh must empty the list.
        AppSettings.getInstance(main).saveString("user_id", "999");
        swipe.setRefreshing(true);
        completed.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(0, list.getAdapter().getItemCount());

        // Offline, a broadcast or refress() leaves no dialog up, and a pull ends.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // sendBroadcastSync delivers to the receivers right away on this thread, so the check
        // after it sees any dialog the broadcast opened.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("receiverNotification"));
        completed.refress();
        assertFalse(AppointmentsTest.spinnerUp(main));
        swipe.setRefreshing(true);
        completed.onRefresh();
        // While offline, a pull ends at once without waiting for a load.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void prescriptionFragmentHostedInMainListsPrescribesAndOpensReportInPdfViewer() throws Exception {
        PrescriptionFragment fragment = new PrescriptionFragment();
        // The fragment is placed through MainActivity's own replace method, not through the
        // drawer.
        main.replaceFragmentOfContainer(main.getSupportFragmentManager(), fragment);
        // getView is null until the fragment's view exists, so it is checked before the list is
        // read. The full list has five rows, and NK1003 appears twice.
        waitFor(() -> fragment.getView() != null
                && ((RecyclerView) fragment.getView().findViewById(R.id.fragment_player_list_rvList)).getAdapter().getItemCount() == 5);
        RecyclerView list = fragment.getView().findViewById(R.id.fragment_player_list_rvList);
        assertEquals(List.of("Patient ID : NK1003", "Patient ID : NK1003", "Patient ID : NK1004", "Patient ID : NK1005",
                "Patient ID : NK1006"), ids(list));

        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        fragment.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(5, list.getAdapter().getItemCount());

        // In this fragment the report link opens the in-app PDFViewer with the URL as an extra,
        // and does not send a view intent to another app.
        row(list, 0).findViewById(R.id.tvCancel).performClick();
        PDFViewer viewer = next(main, PDFViewer.class);
        assertEquals("https://api.service.example/patientreport/NK1003_xray.pdf", viewer.getIntent().getStringExtra("url"));
        // The third row, NK1004, has no report, so its link shows a toast.
        row(list, 2).findViewById(R.id.tvCancel).performClick();
        assertEquals("Report not available", toast());

        row(list, 2).findViewById(R.id.tvApprove).performClick();
        ContactTestActivity form = next(main, ContactTestActivity.class);
        assertEquals("NK1004", form.getIntent().getStringExtra("ref_nikshay_id"));
        assertEquals("2025-06-09 12:00:00", form.getIntent().getStringExtra("appointment_time"));

        // A reload by broadcast or refress() leaves no progress dialog up; a pull with no network stops.
        reloadThenPullOffline(fragment, fragment::refress);
        // A pull that brings an empty list takes the old rows off the screen.
        AppSettings.getInstance(main).saveString("user_id", "0");
        pull(fragment, true);
        // Waits on the laid-out children rather than on the adapter count, so the check covers the
        // old rows actually leaving the screen.
        waitFor(() -> list.getChildCount() == 0);
    }
}
