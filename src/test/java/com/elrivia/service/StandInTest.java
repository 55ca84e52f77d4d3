package com.elrivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ApiStandIn;

/** Runs the app's own classes under Robolectric against the API stand-in, reached through the hosts file. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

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

    /** Lets the main looper and the app's background threads run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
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
}
