/*
 * Exercises the dashboard's pending, approved and completed appointment lists under Robolectric:
 * searching, approving, cancelling, completing, calling, answering permission dialogs, reloading
 * on broadcasts and going back. Each test starts with dashboard, which writes the saved state of a
 * signed-in doctor and opens MainActivity; settle then waits until no progress dialog remains. tab
 * and shown find the list fragment nested inside the home fragment, and names, row and expectRows
 * read what that list currently shows. The static helpers are also used by other test classes,
 * answerPermissions among them.
 */
package com.elrivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.adapter.AppointmentAdapter;
import com.elrivia.service.fragment.ApprovedAppointmentFragment;
import com.elrivia.service.fragment.AudioConsultationFragment;
import com.elrivia.service.fragment.AvailabilityFragment;
import com.elrivia.service.fragment.PendingAppointmentFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.ui.home.CallPageActivity1;
import com.elrivia.service.utils.AppSettings;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import standin.host.AppShell;

/** The dashboard's appointment jobs, signed in as the stand-in's doctor 101, against the stand-in. */
public class AppointmentsTest extends StandInTest {

    /** The saved state that a sign-in leaves (OtpActivity, PasswordActivity), then the dashboard. */
    static MainActivity dashboard(boolean showApproved) throws InterruptedException {
        // These keys are written as a sign-in leaves them; user_id selects whose appointments the
        // server returns, and OP_MOBILE is the caller number used for click-to-call.
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        settings.saveString("CONDOCTOC_LOGIN_STATE", "yes");
        settings.saveString("accept_reject", "accept");
        settings.saveString("user_id", "101");
        settings.saveString("user_name", "Dr. Asha Mehta");
        settings.saveString("OP_MOBILE", "9800000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // With this extra the dashboard opens on the Approved tab, position 1.
        if (showApproved) intent.putExtra("showApproved", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits for the first list load to finish.
        settle();
        return main;
    }

    /** True while one of the app's progress dialogs (Utils.callTransparentDialog) is up. */
    static boolean spinnerUp() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The app's progress dialog is a plain Dialog, so the exact-class test leaves out
            // AlertDialog and other subclasses; isShowing matters because the shown list can hold
            // dialogs already dismissed.
            if (d.isShowing() && d.getClass() == Dialog.class) return true;
        }
        return false;
    }

    /** The same, for the dialogs on this screen alone: fragments of earlier tests' screens still hear broadcasts. */
    static boolean spinnerUp(Activity on) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Compares the dialog's base context with the activity by identity, so dialogs owned
            // by earlier tests' screens are ignored.
            if (d.isShowing() && d.getClass() == Dialog.class && ((ContextWrapper) d.getContext()).getBaseContext() == on) return true;
        }
        return false;
    }

    /** Waits for the requests in flight to be answered and their progress dialogs to go. */
    static void settle() throws InterruptedException {
        waitFor(() -> !spinnerUp());
    }

    static Fragment tab(MainActivity main, int position) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.fragment_home_tlHome);
        // Taps the tab's own view, as a user would, rather than selecting it in code.
        tabs.getTabAt(position).view.performClick();
        // Waits for the new child fragment to be attached and resumed before waiting for its load.
        waitFor(() -> shown(main) != null && shown(main).isResumed());
        settle();
        return shown(main);
    }

    /** The list that the dashboard's tab shows. */
    static Fragment shown(MainActivity main) {
        // Running pending transactions on both managers makes the latest tab switch visible before
        // the lookups.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.container);
        home.getChildFragmentManager().executePendingTransactions();
        // The home fragment sits in R.id.container and the list sits in its child container
        // flContainers.
        return home.getChildFragmentManager().findFragmentById(R.id.flContainers);
    }

    static void drawer(MainActivity main, int position) {
        // The drawer fragment's root view is the ListView; the item click is sent with no view and
        // with the position as the id.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        list.performItemClick(null, position, position);
        // Runs the transaction that the drawer item committed, so the caller sees the new fragment
        // at once.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** The row at the position as the list lays it out when scrolled there. */
    static View row(Fragment f, int position) {
        return row((RecyclerView) f.getView().findViewById(R.id.fragment_player_list_rvList), position);
    }

    /** The index-case names the list shows. */
    static List<String> names(Fragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.fragment_player_list_rvList);
        List<String> out = new ArrayList<>();
        // Iterates the adapter's count rather than the laid-out children, so rows off screen are
        // read too.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Strips the label prefix, so a row reading "Index Case : A" gives "A".
            out.add(text(row(f, i), R.id.tvName).replace("Index Case : ", ""));
        }
        return out;
    }

    /** Waits until the list shows exactly these names. */
    static void expectRows(Fragment f, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        try {
            // Passes only once the names match in both content and order.
            waitFor(() -> names(f).equals(want));
        } catch (AssertionError e) {
            // On timeout, compares again so the failure shows the expected and actual names.
            assertEquals(want, names(f));
        }
    }

    /**
     * Setting the text fires the list's search as typing would.
     */
    static void search(Fragment f, String query) {
        ((EditText) f.getView().findViewById(R.id.etSearch)).setText(query);
    }

    static void expectToast(String text) throws InterruptedException {
        try {
            waitFor(() -> ShadowToast.showedToast(text));
        } catch (AssertionError e) {
            // On timeout, the failure shows the last toast text instead.
            assertEquals(text, toast());
        }
    }

    /** Answers the system permission dialog that the activity opened, as the user does. */
    static void answerPermissions(Activity activity, boolean grant) throws InterruptedException {
        Intent[] dialog = new Intent[1];
        // Robolectric records a permission request as a started activity with this action; other
        // started intents met while polling are skipped.
        waitFor(() -> (dialog[0] = shadowOf(activity).getNextStartedActivity()) != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog[0].getAction()));
        String[] names = dialog[0].getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A grant is also recorded on the application, so later permission checks agree with the
        // dialog's answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Delivers the answer through the activity's result path with the names and results, as
        // the system dialog would.
        shadowOf(activity).receiveResult(dialog[0], Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void tabsSwitchTheListsAndShowApprovedOpensOnApproved() throws Exception {
        MainActivity main = dashboard(true);
        TabLayout tabs = main.findViewById(R.id.fragment_home_tlHome);
        // The extra opened the dashboard on the second tab.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(shown(main) instanceof ApprovedAppointmentFragment);
        assertEquals("Approved Appointments", ((TextView) main.findViewById(R.id.tvPatient)).getText().toString());
        assertTrue(names(shown(main)).contains("Arjun Singh"));

        // Tab 0 shows the pending list and its heading.
        assertTrue(tab(main, 0) instanceof PendingAppointmentFragment);
        assertEquals("Pending Appointments", ((TextView) main.findViewById(R.id.tvPatient)).getText().toString());

        Fragment completed = tab(main, 2);
        // The completed tab is served by AudioConsultationFragment.
        assertTrue(completed instanceof AudioConsultationFragment);
        assertEquals("Completed Appointments", ((TextView) main.findViewById(R.id.tvPatient)).getText().toString());
        assertTrue(names(completed).containsAll(Arrays.asList("Farhan Shaikh", "Lakshmi Iyer")));
    }

    @Test
    public void pendingSearchApproveCancelAndRefresh() throws Exception {
        MainActivity main = dashboard(false);
        Fragment pending = shown(main);
        // Both pending appointments are listed, in this order.
        expectRows(pending, "Ramesh Kumar", "Sunita Devi");
        View first = row(pending, 0);
        assertEquals("Patient ID : NK1001", text(first, R.id.tvID));
        assertEquals("Mobile No : 9811111111", text(first, R.id.tvCountry));
        assertEquals("Pending", text(first, R.id.tvStatus));

        // A row listener set on the adapter, as a caller would, gets the tapped row's appointment 200 ms later.
        Object[] tapped = new Object[1];
        // The tapped item is stored through a one-element array, which the lambda can write.
        RecyclerView list = pending.getView().findViewById(R.id.fragment_player_list_rvList);
        ((AppointmentAdapter) list.getAdapter()).setOnItemClickListener((v, item) -> tapped[0] = item);
        first.performClick();
        // Moves the looper on by the 200 ms delay so the listener runs.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("NK1001", ((AppointmentModal) tapped[0]).getPatientID());

        // Approve with a search by patient id active: the row goes, and stays gone without the search.
        search(pending, " nk1002 ");
        // Spaces around the query and its lower case still match the patient ID, so the search
        // trims and ignores case.
        expectRows(pending, "Sunita Devi");
        row(pending, 0).findViewById(R.id.tvApprove).performClick();
        expectToast("Appointment approved");
        // After the approval the filtered list is empty, and clearing the search shows the row
        // also left the full list.
        expectRows(pending);
        search(pending, "");
        expectRows(pending, "Ramesh Kumar");

        // Cancel, searching by mobile: an empty reason is refused, a reason cancels.
        search(pending, "98111");
        // A partial mobile number matches too.
        expectRows(pending, "Ramesh Kumar");
        row(pending, 0).findViewById(R.id.tvCancel).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Submitting with an empty reason is refused with a toast and the sheet stays open.
        sheet.findViewById(R.id.tv_submit).performClick();
        expectToast("Write Something");
        ((EditText) sheet.findViewById(R.id.et_reason)).setText("Patient asked to move the visit");
        sheet.findViewById(R.id.tv_submit).performClick();
        expectToast("Appointment cancelled");
        // A reason cancels the appointment and closes the sheet.
        assertFalse(sheet.isShowing());
        expectRows(pending);
        search(pending, "");
        // With both pending rows gone, the list stays empty after the search is cleared.
        expectRows(pending);

        // Pull to refresh asks the stand-in again: nothing is pending now, and the spinner stops.
        ShadowToast.reset();
        SwipeRefreshLayout swipe = pending.getView().findViewById(R.id.swipe_container);
        // Sets the spinner as a pull would, then calls the refresh listener directly.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) pending).onRefresh();
        expectToast("No data found");
        // The empty reply still stops the pull spinner and leaves no progress dialog up.
        assertFalse(swipe.isRefreshing());
        assertFalse(spinnerUp());

        // The approved one is on the Approved tab.
        Fragment approved = tab(main, 1);
        // The search ignores case for names too.
        search(approved, "sunita");
        expectRows(approved, "Sunita Devi");
    }

    @Test
    public void approvedListSearchDoneAndHouseholdContacts() throws Exception {
        MainActivity main = dashboard(true);
        Fragment approved = shown(main);
        // An upper-case query matches the name.
        search(approved, "ARJUN");
        expectRows(approved, "Arjun Singh");
        View arjun = row(approved, 0);
        assertEquals("Appointment Time : 09-06-2025", text(arjun, R.id.tvDate));
        assertEquals("Medicine: Rifampicin 450 mg", text(arjun, R.id.tvMedicine));
        assertEquals("1st Dose: 13-May-2025 08:00 AM", text(arjun, R.id.tvFirstDose));

        arjun.findViewById(R.id.hhContact).performClick();
        // The household-contacts button starts ContactSelectionActivity, carrying the
        // appointment's details as string extras.
        Intent contacts = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactSelectionActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals("NK1003", contacts.getStringExtra("ref_nikshay_id"));
        assertEquals("5003", contacts.getStringExtra("appointment_id"));
        assertEquals("2025-06-09 09:45:00", contacts.getStringExtra("appointment_time"));
        assertEquals("2", contacts.getStringExtra("visit_no"));
        assertEquals("Arjun Singh", contacts.getStringExtra("index_name"));
        // index_info joins the appointment time, the patient age and the gender.
        assertEquals("2025-06-09 09:45:00 Patient Age : 52 Gender : Male", contacts.getStringExtra("index_info"));

        // Done with a search active: the row goes, and stays gone without the search.
        search(approved, "9844444444");
        // Searches by a full mobile number.
        expectRows(approved, "Meena Patil");
        // On an approved row the tvCancel button marks the appointment completed.
        row(approved, 0).findViewById(R.id.tvCancel).performClick();
        expectToast("Appointment marked as completed");
        expectRows(approved);
        search(approved, "");
        // Waits for the full list to return before checking that the completed row is absent.
        waitFor(() -> names(approved).contains("Arjun Singh"));
        assertFalse(names(approved).contains("Meena Patil"));

        Fragment completed = tab(main, 2);
        search(completed, "meena");
        // The completed appointment now shows on the completed tab.
        expectRows(completed, "Meena Patil");
    }

    @Test
    public void clickToCallThroughTheIvrsServiceAndItsRefusal() throws Exception {
        MainActivity main = dashboard(true);
        Fragment approved = shown(main);
        search(approved, "NK1003");
        expectRows(approved, "Arjun Singh");
        // The call button first toasts the patient's mobile, then the service's success.
        row(approved, 0).findViewById(R.id.tvCallUrl).performClick();
        expectToast("Mobile: 9833333333");
        expectToast("Call initiated successfully");

        // Without the doctor's number saved there is no caller: the service refuses with its code.
        new AppSettings(main).saveString("OP_MOBILE", null);
        // With no saved number the request has no caller; the refusal toast carries the status
        // code the service returned.
        row(approved, 0).findViewById(R.id.tvCallUrl).performClick();
        expectToast("Call failed. Code: 400");
    }

    @Test
    public void audioAndVideoCallsFromApproved() throws Exception {
        MainActivity main = dashboard(true);
        Fragment approved = shown(main);
        search(approved, "arjun");
        expectRows(approved, "Arjun Singh");

        // On an approved row tvApprove opens the call sheet with audio and video choices.
        row(approved, 0).findViewById(R.id.tvApprove).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // An audio call toasts the number and opens the dialer with it.
        sheet.findViewById(R.id.tv_audio).performClick();
        expectToast("Connecting your call to 9833333333");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9833333333", dial.getDataString());

        row(approved, 0).findViewById(R.id.tvApprove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_video).performClick();
        // A video call asks for permissions first; granting all of them leads on to the call
        // screen.
        answerPermissions(main, true);
        expectToast("All permissions have been granted.");
        CallPageActivity1 call = next(main, CallPageActivity1.class);
        String userID = call.getIntent().getStringExtra("userID");
        // userID must be six digits with no leading zero, so it lies between 100000 and 999999.
        assertTrue(userID, userID.matches("[1-9][0-9]{5}"));
        assertEquals("user_" + userID, call.getIntent().getStringExtra("userName"));
        // The room is named after the appointment id.
        assertEquals("5003", call.getIntent().getStringExtra("roomID"));
        expectToast("Call made");
        // Ending the call finishes the call screen.
        call.findViewById(R.id.callEndButton).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void videoCallWithPermissionsDenied() throws Exception {
        // The device's permission groups, which PermissionX's settings dialog names.
        AppShell.platformPermissionGroups();
        MainActivity main = dashboard(true);
        Fragment approved = shown(main);
        search(approved, "arjun");
        expectRows(approved, "Arjun Singh");
        row(approved, 0).findViewById(R.id.tvApprove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_video).performClick();
        // Denying every permission brings up PermissionX's dialog offering the settings screen.
        answerPermissions(main, false);
        // Denied for good: PermissionX offers the settings; the user cancels.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(com.permissionx.guolindev.R.id.negativeBtn) != null);
        // The button exists only once the dialog is built, hence the wait before tapping it.
        ShadowDialog.getLatestDialog().findViewById(com.permissionx.guolindev.R.id.negativeBtn).performClick();
        expectToast("Some permissions have not been granted.");
        // Cancelling starts no settings screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Asked again, the system dialog opens again.
        row(approved, 0).findViewById(R.id.tvApprove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_video).performClick();
        // answerPermissions waits for the request again, so a second tap must reopen the system
        // dialog.
        answerPermissions(main, false);
    }

    @Test
    public void completedListSearchAndDone() throws Exception {
        MainActivity main = dashboard(false);
        Fragment completed = tab(main, 2);
        search(completed, "LAKSHMI");
        expectRows(completed, "Lakshmi Iyer");
        View row = row(completed, 0);
        assertEquals("Appointment Time : 03-06-2025", text(row, R.id.tvDate));
        assertEquals("Mobile No : 9866666666", text(row, R.id.tvCountry));
        // Done on an appointment that is already completed: the stand-in says so and the row stays.
        row.findViewById(R.id.tvCancel).performClick();
        expectToast("Appointment is already completed");
        expectRows(completed, "Lakshmi Iyer");
    }

    @Test
    public void broadcastReloadLeavesNoProgressDialogUp() throws Exception {
        MainActivity main = dashboard(true);
        // sendBroadcastSync delivers at once, so the reload's progress dialog is already up on the
        // next line.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("receiverNotification"));
        assertTrue(spinnerUp());
        settle();
        assertFalse(spinnerUp());

        // So does refress() of the pending list, and a pull there with no network stops.
        PendingAppointmentFragment pending = (PendingAppointmentFragment) tab(main, 0);
        // refress shows a progress dialog while its request is in flight.
        pending.refress();
        assertTrue(spinnerUp());
        settle();
        pull(pending, false);

        // Under View Dashboard the home tabs have no view, and a broadcast reloads none of them.
        drawer(main, 5);
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("receiverNotification"));
        // Only this activity's dialogs count, since earlier tests' fragments still receive the
        // broadcast.
        assertFalse(spinnerUp(main));
        // Popping back restores the home tabs, whose reload must also finish.
        main.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> !spinnerUp(main));

        // Offline, refress() sends nothing and leaves no dialog up, on Approved and on Completed.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((ApprovedAppointmentFragment) tab(main, 1)).refress();
        assertFalse(spinnerUp(main));
        ((AudioConsultationFragment) tab(main, 2)).refress();
        assertFalse(spinnerUp(main));
    }

    @Test
    public void backInTheMainShell() throws Exception {
        MainActivity main = dashboard(false);
        // The dashboard starts with one back-stack entry, so back finishes the activity.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // With more entries, back shows the pending appointments, again and again.
        main = dashboard(false);
        // Drawer item 4 puts the availability page in the container.
        drawer(main, 4);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AvailabilityFragment);
        settle();
        for (int i = 0; i < 2; i++) {
            // Each back returns to the pending list without finishing, twice in a row.
            main.onBackPressed();
            main.getSupportFragmentManager().executePendingTransactions();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PendingAppointmentFragment);
            assertFalse(main.isFinishing());
            settle();
        }
        // Drawer item 0 followed by back likewise ends on the pending list.
        drawer(main, 0);
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PendingAppointmentFragment);
        settle();
        // The heading still has text after the round trip.
        assertNotNull(((TextView) main.findViewById(R.id.tvPatient)).getText());
    }
}
