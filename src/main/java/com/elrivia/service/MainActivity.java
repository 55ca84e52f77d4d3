/*
 * Runs the main screen after login. A drawer fragment reports item positions to
 * onNavigationDrawerItemSelected, which swaps the content fragment and title text. Logout starts
 * from the drawer's position 6 and goes through a confirmation dialog to logOut. When offline,
 * logOut clears the session at once; otherwise it posts a logout request whose response arrives in
 * result, and both paths can end in localLogout. mProgressDialog is shared between logOut, which
 * opens it, and result, which closes it.
 */
package com.elrivia.service;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.fragment.AvailabilityFragment;
import com.elrivia.service.fragment.CommunicationFragment;
import com.elrivia.service.fragment.HomeFragment;
import com.elrivia.service.fragment.MedicalHistoryFragment;
import com.elrivia.service.fragment.PendingAppointmentFragment;
import com.elrivia.service.fragment.PrescriptionHomeFragment;
import com.elrivia.service.fragment.WebViewFragment;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.navigation.NavigationDrawerFragment;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.ui.login.SplashScreenActivity;
import com.elrivia.service.ui.setting.ContactUsActivity;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.Methods;
import com.elrivia.service.utils.NetworkConnection;
import com.elrivia.service.utils.URL_Class;
import com.elrivia.service.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PermissionActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, API_Result {
    //Hosts the navigation drawer, swaps the content fragments and handles the logout API result

    public FragmentManager mFragmentManager;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    public DrawerLayout mDrawerLayout;
    private ImageView img_menu;
    private TextView txt_hometitle, txt_help;
    /**
     * Set only while a logout request is in flight; it stays null if logout happens offline.
     */
    private Dialog mProgressDialog;
    AppSettings appSettings;
    UserModal userData;
    API_Result api_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appSettings = new AppSettings(this);
        api_result = this;

        img_menu = findViewById(R.id.img_menu);
        txt_hometitle = findViewById(R.id.txt_hometitle);
        txt_help = findViewById(R.id.txt_help);
        mFragmentManager = getSupportFragmentManager();
        // The drawer fragment comes from the inflated layout, so this lookup only works after
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The drawer layout must be found before setUp, which receives it.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer1, mDrawerLayout);

        img_menu.setOnClickListener(v -> mDrawerLayout.openDrawer(Gravity.LEFT));

        txt_help.setOnClickListener(v -> {
            Intent intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        });

        HomeFragment homeFragment = new HomeFragment();


        // Only the launch HomeFragment gets the showApproved argument; a HomeFragment opened later
        // from the drawer is created without arguments.
        if (getIntent().getBooleanExtra("showApproved", false)) {
            Bundle b = new Bundle();
            b.putBoolean("showApproved", true);
            homeFragment.setArguments(b);
        }


        replaceFragmentOfContainer(mFragmentManager, homeFragment);
        txt_hometitle.setText("Dashboard");
        txt_help.setVisibility(View.GONE);
    }

    /**
     * Callback required by an implemented interface; nothing happens here.
     */
    @Override
    public void ClickTabListener() {

    }

    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {

    }

    //   Redirect to different fragments
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Positions 0 to 5 each show a new fragment and title; any other value except 6 falls
        // through with no change.
        if (position == 0) {
            replaceFragmentOfContainer(mFragmentManager, new HomeFragment());
            txt_hometitle.setText("Dashboard");
            txt_help.setVisibility(View.GONE);
        } else if (position == 1) {
            replaceFragmentOfContainer(mFragmentManager, new PrescriptionHomeFragment());
            txt_hometitle.setText("Prescription");
            txt_help.setVisibility(View.GONE);
        } else if (position == 2) {
            replaceFragmentOfContainer(mFragmentManager, new MedicalHistoryFragment());
            txt_hometitle.setText("Medical History");
            txt_help.setVisibility(View.GONE);
        } else if (position == 3) {
            replaceFragmentOfContainer(mFragmentManager, new CommunicationFragment());
            txt_hometitle.setText("Communication");
            txt_help.setVisibility(View.GONE);
        } else if (position == 4) {
            replaceFragmentOfContainer(mFragmentManager, new AvailabilityFragment());
            txt_hometitle.setText("Today's Availability");
            txt_help.setVisibility(View.GONE);
        } else if (position == 5) {
            replaceFragmentOfContainer(mFragmentManager, new WebViewFragment());
            txt_hometitle.setText("View Dashboard");
            txt_help.setVisibility(View.GONE);
        } else if (position == 6) {
            // Nothing is logged out until the user confirms; the title and current fragment stay
            // as they are.
            Utils.showYesNoDialog((dialogInterface, which) -> {
                logOut();
            }, MainActivity.this, getString(R.string.msg_are_you_sure));
            txt_help.setVisibility(View.GONE);
        }
    }

    @Override
    public void result(String[] data, String source) {
        // Dismissing first removes the overlay whatever the outcome, including a null response.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Only a non-null first element for the LOGOUT source signs the user out locally; if the
        // request yields null, the user stays on this screen, still logged in.
        if (data != null && data[0] != null && "LOGOUT".equals(source)) {
            localLogout();
        }
    }

    private void logOut() {

        // Without a connection only the local session is cleared
        if (!NetworkConnection.connectionChecking(this)) {
            localLogout();
            return;
        }

        // Kept in the field so result can dismiss it when the response comes back.
        mProgressDialog = Utils.callTransparentDialog(MainActivity.this);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "logout");
            jsonObject.put("loginid", AppSettings.getInstance(MainActivity.this).getString("user_id"));
            jsonObject.put("app_token", Methods.getAppToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // get_method takes the endpoint wrapped in an array; the base URL and the logout path are
        // joined here.
        String[] url = {URL_Class.mURL + URL_Class.LOGOUT_API};
        // Passing this as the callback and "LOGOUT" as the source routes the reply into result and
        // its source check.
        new API_Get().get_method(url, this, jsonObject.toString(), JSON_Names.KEY_POST_TYPE, true, getBaseContext(), "LOGOUT");

    }

    private void localLogout() {
        // Clearing the stored app token and marking the saved login state as no makes the next
        // launch treat the user as signed out.
        Methods.clearAppToken(this);
        appSettings.saveString("CONDOCTOC_LOGIN_STATE", "no");
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity in the current task, so pressing
        // back on the splash screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the login state as no and restarts at the splash screen like localLogout, but leaves
     * the app token stored.
     */
    private void logOut2() {
        appSettings = new AppSettings(MainActivity.this);
        appSettings.saveString("CONDOCTOC_LOGIN_STATE", "no");
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With exactly one entry left, the activity closes instead of popping it.
        if (mFragmentManager.getBackStackEntryCount() == 1) {
            finish();
        } else {
            // Pop everything above the first entry and show the pending appointments
            String secondEntryName = mFragmentManager.getBackStackEntryAt(1).getName();
            // Popping inclusively by the name at index 1 removes that entry and every entry above
            // it; with four entries, indexes 1 to 3 go and index 0 stays, then pending
            // appointments replace the content.
            mFragmentManager.popBackStack(secondEntryName, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragmentOfContainer(mFragmentManager, new PendingAppointmentFragment());
        }
    }
}
