package com.elrivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Methods;
import com.elrivia.service.utils.SecurityUtils;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ApiStandIn;

/** Runs the app's own classes under Robolectric against the API stand-in, reached through the hosts file. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected static final String EMAIL = "doctor@clinic.example";
    protected static final String API = "https://api.service.example/api/doctorapi.php";

    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeClass
    public static void startStandIn() throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                synchronized (console) {
                    console.write(b, off, len);
                }
            }
        });
        ApiStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        ApiStandIn.stop();
    }

    /** Each test starts as a new process would, with no local broadcast receivers left by the screens of earlier tests. */
    @Before
    public void noReceiversOfEarlierTests() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Pulls the fragment's list down as a finger would, online or with no network, and waits until its spinner stops. */
    protected static void pull(Fragment f, boolean online) throws InterruptedException {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = f.requireView().findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
        try {
            waitFor(() -> !swipe.isRefreshing());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
    }

    /**
     * Reloads the list by the notification broadcast, then by the fragment's own refresh, each left to
     * end with no progress dialog up, then pulls it with no network.
     */
    protected static void reloadThenPullOffline(Fragment f, Runnable refresh) throws InterruptedException {
        LocalBroadcastManager.getInstance(f.requireContext()).sendBroadcastSync(new Intent("receiverNotification"));
        AppointmentsTest.settle();
        refresh.run();
        AppointmentsTest.settle();
        pull(f, false);
    }

    /** The row at the position, laid out (scrolled to) as on a screen. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The activity that `from` started, checked to be of the type, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    protected static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    /** Waits for a toast other than the one shown before. */
    protected static String newToast(String before) throws InterruptedException {
        waitFor(() -> toast() != null && !toast().equals(before));
        return toast();
    }

    /** The last OTP that the stand-in printed for the email (its stand-in for the SMS) since the last one read. */
    protected static String printedOtp(String email) throws InterruptedException {
        Pattern p = Pattern.compile("OTP for " + Pattern.quote(email) + ": (\\d{6})");
        String[] otp = new String[1];
        waitFor(() -> {
            synchronized (console) {
                Matcher m = p.matcher(console.toString());
                while (m.find()) otp[0] = m.group(1);
                if (otp[0] != null) console.reset();
            }
            return otp[0] != null;
        });
        assertNotNull(otp[0]);
        return otp[0];
    }

    /** Waits until the stand-in (or the app) has printed the text since the last OTP read. */
    protected static void waitForPrinted(String text) throws InterruptedException {
        waitFor(() -> {
            synchronized (console) {
                return console.toString().contains(text);
            }
        });
    }

    /** The reply body (byte for byte, as ISO-8859-1) of a GET, or of a POST of the JSON text; null unless 200. */
    protected static String call(String url, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode() != 200 ? null : new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        } finally {
            c.disconnect();
        }
    }

    /** Signs in through the stand-in's own login and OTP calls, as PasswordActivity and OtpActivity do, and keeps what they keep. */
    protected static void signIn() throws Exception {
        String nonce = String.valueOf(System.nanoTime());
        JSONObject login = new JSONObject(call(API, new JSONObject().put("action", "login").put("loginid", EMAIL)
                .put("Login_password", SecurityUtils.sha256WithNonce("Doctor@123", nonce)).put("nonce", nonce).toString()));
        JSONObject verified = new JSONObject(call(API, new JSONObject().put("action", "verify_otp")
                .put("temp_loginid", login.getString("temp_loginid")).put("opid", login.getString("opid"))
                .put("otp", printedOtp(EMAIL)).toString()));
        Context app = RuntimeEnvironment.getApplication();
        Methods.saveAppToken(app, verified.getString("app_token"));
        AppSettings settings = AppSettings.getInstance(app);
        settings.saveString("CONDOCTOC_LOGIN_STATE", "yes");
        settings.saveString("user_id", verified.getString("user_id"));
        settings.saveString("user_name", verified.getString("user_name"));
        settings.saveString("accept_reject", "accept");
    }
}
