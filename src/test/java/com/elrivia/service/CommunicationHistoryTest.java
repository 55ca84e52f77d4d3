/*
 * Exercises the MainActivity screens for medical history, communication resources and the
 * dashboard WebView, plus three fragments placed straight into the container, against the local
 * server that ApiStandIn starts. Each test signs in with signedIn() and reaches its fragment
 * either by drawer(), which slides the drawer open and clicks a row, or by host(). Both return
 * only once the fragment is resumed, so its view can be used at once. List content is compared
 * through rows(), which binds every adapter position into a fresh holder and joins its visible
 * texts. Helpers such as waitFor, call, pull, toast and reloadThenPullOffline are inherited from
 * StandInTest.
 */
package com.elrivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.fragment.BestPracticeFragment;
import com.elrivia.service.fragment.CommunicationFragment;
import com.elrivia.service.fragment.CommunicationFragment1;
import com.elrivia.service.fragment.MedicalHistoryFragment;
import com.elrivia.service.fragment.Payment2Fragment;
import com.elrivia.service.fragment.WebViewFragment;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Methods;
import com.elrivia.service.utils.SecurityUtils;
import com.elrivia.service.utils.URL_Class;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.ApiStandIn;

/** Medical History, Communication and View Dashboard from the drawer, and the fragments nothing hosts, in MainActivity. */
public class CommunicationHistoryTest extends StandInTest {

    @Test
    public void medicalHistoryListsTheCompletedAppointmentsAndARefreshBringsNewOnes() throws Exception {
        MainActivity a = signedIn();
        // Drawer row 2 leads to MedicalHistoryFragment.
        MedicalHistoryFragment f = drawer(a, 2, MedicalHistoryFragment.class);
        assertEquals("Medical History", ((TextView) a.findViewById(R.id.txt_hometitle)).getText().toString());
        RecyclerView list = f.requireView().findViewById(R.id.fragment_player_list_rvList);
        // The list fills from an asynchronous load, so the test waits for the adapter to hold rows
        // before reading them.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        List<String> rows = rows(list);
        assertEquals("Patient ID : NK1003 | Index Case : Arjun Singh | Appointment Time : 12-05-2025 10:00 AM"
                + " | Mobile No : 9833333333 | Completed | Call | Done", rows.get(0));
        // Meena Patil has no completed appointment yet, which is what the server call below
        // changes.
        assertFalse(String.join("\n", rows).contains("Meena Patil"));

        // Meena Patil's approved visit is marked done at the server; the user pulls the list down.
        call(API + "?action=appointment_done&appointment_id=5004", null);
        SwipeRefreshLayout swipe = f.requireView().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        f.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // Exactly one more row shows that the refresh replaced the list with the server's current
        // one rather than keeping or duplicating the old rows.
        assertEquals(rows.size() + 1, list.getAdapter().getItemCount());
        assertTrue(String.join("\n", rows(list)).contains("Index Case : Meena Patil"));

        // A reload by broadcast or refress() leaves no progress dialog up; a pull with no network stops.
        reloadThenPullOffline(f, f::refress);
        assertEquals("No internet connection", toast());
        // A pull that brings an empty list takes the old rows off the screen.
        AppSettings.getInstance(a).saveString("user_id", "0");
        pull(f, true);
        // Child count is checked rather than adapter count because the point is that rows already
        // laid out leave the screen.
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void communicationOpensPdfsInTheViewerAndLinksOutsideLogsEachAccessAndQueuesDownloads() throws Exception {
        MainActivity a = signedIn();
        Fragment f = drawer(a, 3, CommunicationFragment.class);
        assertEquals("Communication", ((TextView) a.findViewById(R.id.txt_hometitle)).getText().toString());
        RecyclerView list = f.requireView().findViewById(R.id.fragment_player_list_rvList);
        // The seeded communication list holds three resources: a PDF guide, a video link and a
        // downloadable PDF.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Contact tracing of TB patients: guide for doctors | PDF | Download", rows(list).get(0));
        assertEquals("National TB Elimination Programme | Video", rows(list).get(1));

        row(list, 0).performClick();
        // A PDF row opens inside the app in ReportViewerActivity, with the file's address in the
        // "url" extra.
        ReportViewerActivity viewer = next(a, ReportViewerActivity.class);
        assertEquals("https://clinic.example/crm/pdf/tb_contact_tracing_guide.pdf", viewer.getIntent().getStringExtra("url"));
        // Every way of opening a resource logs the access with its own file number: the viewer
        // here, the outside link and the download below.
        waitForPrinted("Access logged: file 1 by user 101");

        row(list, 1).performClick();
        // A video row is handed to another app as ACTION_VIEW on its link.
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=BqE_VLZcFfc", video.getDataString());
        waitForPrinted("Access logged: file 2 by user 101");

        // The download starts from the row's txt_download view, not from a click on the row
        // itself.
        row(list, 2).findViewById(R.id.txt_download).performClick();
        assertEquals("Starting download...", toast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://clinic.example/crm/pdf/tb_preventive_treatment.pdf", request.getUri().toString());
        assertEquals("TB preventive treatment for household contacts", request.getTitle().toString());
        // The file lands in the public Download folder, named after the resource title plus
        // ".pdf".
        assertTrue(request.getDestination().getPath().endsWith("/Download/TB preventive treatment for household contacts.pdf"));
        waitForPrinted("Access logged: file 3 by user 101");
    }

    @Test
    public void communicationReloadsLeaveNoDialogAndNoSpinnerAndStopWithTheView() throws Exception {
        MainActivity a = signedIn();
        a.mFragmentManager.popBackStackImmediate();
        CommunicationFragment f = drawer(a, 3, CommunicationFragment.class);
        // A pull while a load is out leaves no dialog up.
        f.onRefresh();
        f.onRefresh();
        waitFor(() -> !AppointmentsTest.spinnerUp(a));

        // Under View Dashboard it has no view, and a broadcast does not reload it.
        drawer(a, 5, WebViewFragment.class);
        // sendBroadcastSync delivers "receiverNotification" before returning, so the spinner check
        // right after already sees any reload it caused.
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(new Intent("receiverNotification"));
        assertFalse(AppointmentsTest.spinnerUp(a));
        // Popping brings back the same CommunicationFragment instance, which gets a new view once
        // resumed.
        a.mFragmentManager.popBackStackImmediate();
        waitFor(f::isResumed);

        // Offline, a pull ends.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = f.requireView().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        f.onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void anEmptyResourceListSaysNoResourcesFound() throws Exception {
        // Copies the seed at stubs/seed.json with the communication array emptied into a temp
        // file, which the restarted server reads through the standin.seed property.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        seed.put("communication", new JSONArray());
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        MainActivity a = signedIn();
        Fragment f = drawer(a, 3, CommunicationFragment.class);
        RecyclerView list = f.requireView().findViewById(R.id.fragment_player_list_rvList);
        // The first load comes from the server with its normal seed, so three rows appear.
        waitFor(() -> list.getChildCount() == 3);
        // The server is restarted with the emptied seed only after the rows show, so the refresh
        // alone is what has to clear them.
        ApiStandIn.stop();
        System.setProperty("standin.seed", file.toString());
        try {
            // The server's list is emptied after its rows are shown; a pull takes them off the screen.
            ApiStandIn.start();
            SwipeRefreshLayout swipe = f.requireView().findViewById(R.id.swipe_container);
            swipe.setRefreshing(true);
            ((CommunicationFragment) f).onRefresh();
            assertEquals("No resources found", newToast(null));
            assertEquals(0, list.getAdapter().getItemCount());
            waitFor(() -> list.getChildCount() == 0);
        } finally {
            // The finally block restarts the server on its default seed and deletes the temp file,
            // so later tests see the usual data even if an assertion fails.
            ApiStandIn.stop();
            System.clearProperty("standin.seed");
            Files.delete(file);
            ApiStandIn.start();
        }
    }

    @Test
    public void viewDashboardLoadsTheDashboardPage() throws Exception {
        MainActivity a = signedIn();
        Fragment f = drawer(a, 5, WebViewFragment.class);
        assertEquals("View Dashboard", ((TextView) a.findViewById(R.id.txt_hometitle)).getText().toString());
        // The shadow WebView records the last URL passed to loadUrl without fetching anything, so
        // the test fetches the same address itself below.
        String url = shadowOf((WebView) f.requireView().findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(URL_Class.DASHBOARD_URL, url);
        // The page the WebView fetches at that address.
        assertTrue(call(url, null).contains("<td>Dr. Asha Rao</td>"));
    }

    @Test
    public void communicationFragment1OpensItsThreeVideosAndReloadsItsList() throws Exception {
        MainActivity a = signedIn();
        // CommunicationFragment1 goes straight into the container with host().
        CommunicationFragment1 f = host(a, new CommunicationFragment1());
        int[] ids = {R.id.tv_play1, R.id.tv_play2, R.id.tv_play3};
        String[] videos = {"https://www.youtube.com/embed/sen_wh9x540", "https://www.youtube.com/watch?v=BqE_VLZcFfc",
                "https://www.youtube.com/watch?v=bfGndp165J4"};
        // Each play view starts ACTION_VIEW on its own link, checked in order against videos.
        for (int i = 0; i < ids.length; i++) {
            f.requireView().findViewById(ids[i]).performClick();
            Intent video = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, video.getAction());
            assertEquals(videos[i], video.getDataString());
        }
        // Its list is read on a pull and shows the completed appointments.
        SwipeRefreshLayout swipe = f.requireView().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        f.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // A null toast shows that the pull loaded without raising any message.
        assertNull(toast());
        RecyclerView list = f.requireView().findViewById(R.id.fragment_player_list_rvList);
        assertEquals("Patient ID : NK1003 | Index Case : Arjun Singh | Appointment Time : 12-05-2025 10:00 AM"
                + " | Mobile No : 9833333333 | Completed | Call | Done", rows(list).get(0));

        // Offline, refress() (a broadcast's reload) leaves no dialog up.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        f.refress();
        assertFalse(AppointmentsTest.spinnerUp(a));
    }

    @Test
    public void payment2FragmentShowsThePaymentHistoryRows() throws Exception {
        MainActivity a = signedIn();
        Payment2Fragment f = host(a, new Payment2Fragment());
        TextView heading = f.requireView().findViewById(R.id.tvPatient);
        assertEquals(View.VISIBLE, heading.getVisibility());
        assertEquals("Payment History", heading.getText().toString());
        RecyclerView list = f.requireView().findViewById(R.id.fragment_player_list_rvList);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals("Patient ID : NK1003 | Patient Name : Arjun Singh | Visit Date : 12-05-2025 | Nikshay ID : NK1003"
                + " | Call | Done", rows(list).get(0));

        // A reload by broadcast or refress() leaves no progress dialog up; a pull stops with no network or no reply.
        reloadThenPullOffline(f, f::refress);
        // With the server stopped the pull gets no reply and must still end; the finally restarts
        // it for the rest of the test and later tests.
        ApiStandIn.stop();
        try {
            pull(f, true);
        } finally {
            ApiStandIn.start();
        }
        // A pull that brings an empty list takes the old rows off the screen.
        AppSettings.getInstance(a).saveString("user_id", "0");
        pull(f, true);
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void bestPracticeDialsItsThreeNumbersAndWritesItsEmail() throws Exception {
        MainActivity a = signedIn();
        // CALL_PHONE is granted to the application before the fragment is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        BestPracticeFragment f = host(a, new BestPracticeFragment());
        int[] ids = {R.id.txt_bottom1, R.id.txt_bottom2, R.id.txt_bottom3};
        for (int i = 0; i < ids.length; i++) {
            f.requireView().findViewById(ids[i]).performClick();
            Intent dial = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // The three views dial numbers that differ only in their last digit, 1 to 3, read from
            // the dial URI's scheme-specific part.
            assertEquals("+91 555010000" + (i + 1), dial.getData().getSchemeSpecificPart());
        }
        f.requireView().findViewById(R.id.txt_bottom_mail).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@clinic.example", mail.getDataString());
    }

    /** Signs in through the stand-in's own calls and opens MainActivity. */
    private static MainActivity signedIn() throws Exception {
        // signIn() is inherited from StandInTest.
        signIn();
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before any test uses them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the drawer with the menu button, drawing frames as the display would while it slides, and taps the row. */
    private static <T extends Fragment> T drawer(MainActivity a, int row, Class<T> type) throws InterruptedException {
        a.findViewById(R.id.img_menu).performClick();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        View root = a.getWindow().getDecorView();
        // One bitmap the size of the window is reused, and the whole window is redrawn into it on
        // each poll until isDrawerOpen reports the drawer open.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            root.draw(new Canvas(frame));
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        ListView items = a.findViewById(R.id.navigation_drawer);
        // getChildAt indexes the list's laid-out children, so this matches the position only while
        // the list shows from its first item.
        items.performItemClick(items.getChildAt(row), row, items.getItemIdAtPosition(row));
        // The replace commits asynchronously, so the wait needs both the right type in the
        // container and the resumed state before the fragment is returned.
        waitFor(() -> type.isInstance(a.mFragmentManager.findFragmentById(R.id.container))
                && a.mFragmentManager.findFragmentById(R.id.container).isResumed());
        return type.cast(a.mFragmentManager.findFragmentById(R.id.container));
    }

    /** Shows the fragment in MainActivity's container. */
    private static <T extends Fragment> T host(MainActivity a, T f) throws InterruptedException {
        a.replaceFragmentOfContainer(a.mFragmentManager, f);
        // Returns only after the fragment has resumed, so its view exists.
        waitFor(f::isResumed);
        return f;
    }

    /** What each row shows (its non-empty texts joined by " | "), bound through the list's own adapter. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        // The cast lets createViewHolder and bindViewHolder take the adapter's own holder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every position regardless of what is on
            // screen, so rows beyond the visible area are read too and the RecyclerView's own
            // children are left untouched.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            texts(holder.itemView, texts);
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    private static void texts(View v, List<String> into) {
        // A hidden view and everything under it are skipped, so a row string holds only what the
        // user would see.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so no blank segments appear between separators.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            // Children are visited depth-first in layout order, which fixes the order of fields in
            // each joined row.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        }
    }
}
