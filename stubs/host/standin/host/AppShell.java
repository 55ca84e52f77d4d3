// Host for the start command (tools/start.sh): stands in for the Android device. It starts the API stand-in,
// launches the manifest's launcher activity under Robolectric and takes typed commands on standard input, one a
// line: it prints the screen, clicks, types, presses back, lets the background work and the main looper run,
// saves screenshots and starts registered activities. It follows the activities the app starts and finishes, as
// Android's activity stack would; the jobs themselves run in the app's own classes.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import com.elrivia.service.support.SupportActivity;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = AppShell.AffinityShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppShell {

    /** Notes the activity that called finishAffinity, whose task the shell then ends. */
    @Implements(Activity.class)
    public static class AffinityShadow extends ShadowActivity {
        static Activity finished;

        @Implementation
        @Override
        protected void finishAffinity() {
            finished = realActivity;
            super.finishAffinity();
        }
    }

    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The system permission dialog that is open, until allow or deny answers it. */
    private Intent permissionRequest;
    private String lastToast;
    /** The last intent that went outside the app, and the activity that sent it (for pick). */
    private Intent outside;
    private Activity outsideFrom;
    private Bitmap frame;

    public static void main(String[] args) throws Exception {
        ApiStandIn.start();
        int failures = new JUnitCore().run(AppShell.class).getFailureCount();
        ApiStandIn.stop();
        System.exit(failures);
    }

    @Test
    public void run() throws Exception {
        platformPermissionGroups();
        // As on a phone, the public folders (Download) lie under the storage root that the FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        start(launcher(), new ArrayList<>());
        settle(3000);
        System.out.println("Commands: screen | click <id> [row] | tap <text> [#n] | type <id> <text> | pull <id> | back | wait [ms]"
                + " | shot <file.png> | start <activity class> [key=value ...] | fragment <class> | allow | deny"
                + " | pick <file> | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.print("> ");
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (!line.isEmpty()) {
                try {
                    command(line);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
            System.out.print("> ");
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "screen":
                break;
            case "click": {
                View v = find(w[1]);
                if (w.length > 2) clickRow(v, Integer.parseInt(w[2].trim()));
                else v.performClick();
                break;
            }
            case "tap": {
                // For views built in code without an id: "tap TEXT" or "tap TEXT #N" clicks the (N-th) shown view
                // with that text (or, if it has none, that class name), or the row or clickable view holding it.
                String rest = line.substring(4).trim();
                int n = 0;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*?)\\s+#(\\d+)$").matcher(rest);
                if (m.matches()) {
                    rest = m.group(1);
                    n = Integer.parseInt(m.group(2));
                }
                List<View> found = new ArrayList<>();
                byText(root(), rest, found);
                if (found.size() <= n) throw new IllegalArgumentException("no shown view " + n + " with text " + rest);
                tap(found.get(n));
                break;
            }
            case "type": {
                EditText field = (EditText) find(w[1]);
                field.requestFocus();
                field.setText(w.length > 2 ? w[2] : "");
                break;
            }
            case "pull": {
                // A finger pulling the list down: the refresh shows and its listener is told.
                SwipeRefreshLayout swipe = (SwipeRefreshLayout) find(w[1]);
                swipe.setRefreshing(true);
                ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
                break;
            }
            case "back": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                else current().onBackPressed();
                break;
            }
            case "wait":
                break;
            case "allow":
            case "deny":
                answerPermissions(w[0].equals("allow"));
                break;
            case "pick":
                pick(new File(w[1]).getAbsoluteFile());
                break;
            case "fragment": {
                // What a host of the fragment would do: show a new one in the dashboard's container.
                SupportActivity host = (SupportActivity) current();
                host.replaceFragmentOfContainer(host.getSupportFragmentManager(),
                        (Fragment) appClass(w[1]).getDeclaredConstructor().newInstance());
                break;
            }
            case "shot":
                shot(w[1]);
                return;
            case "start": {
                List<String> extras = new ArrayList<>();
                if (w.length > 2) for (String e : w[2].split("\\s+")) extras.add(e);
                start(w[1], extras);
                break;
            }
            default:
                System.out.println("unknown command");
                return;
        }
        settle(w[0].equals("wait") && w.length > 1 ? Long.parseLong(w[1]) : 1500);
        print();
    }

    /**
     * The picked file, as a phone hands it back: a camera app writes it where the app asked (EXTRA_OUTPUT),
     * a picker returns a content URI whose type the app's resolver knows.
     */
    private void pick(File file) throws Exception {
        Uri output = outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(outside.getAction()) && output != null) {
            try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                Files.copy(file.toPath(), out);
            }
        } else {
            data = new Intent().setData(contentUri(file));
        }
        // The result reaches the sender at once with RESULT_OK, with no pause and resume around
        // it, whereas the camera or picker screen on a device would cause both.
        shadowOf(outsideFrom).receiveResult(outside, Activity.RESULT_OK, data);
    }

    /** A copy of the file in the app's cache, served by the app's FileProvider, as a documents provider serves it. */
    private static Uri contentUri(File file) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File copy = new File(app.getCacheDir(), file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return FileProvider.getUriForFile(app, app.getPackageName() + ".provider", copy);
    }

    /** The user's answer in the system permission dialog that the current activity opened last. */
    private void answerPermissions(boolean grant) {
        if (permissionRequest == null) throw new IllegalStateException("no permission request");
        String[] names = permissionRequest.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        // Every permission in the request gets the same answer. The system dialog on a device asks
        // group by group, so one group can be granted and another denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(current()).receiveResult(permissionRequest, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
        permissionRequest = null;
    }

    /** The platform's camera and microphone permission groups, which a device has and permission dialogs name. */
    public static void platformPermissionGroups() {
        for (String group : new String[]{"camera", "microphone"}) {
            PermissionGroupInfo info = new PermissionGroupInfo();
            info.name = "android.permission-group." + group.toUpperCase();
            info.packageName = "android";
            info.labelRes = Resources.getSystem().getIdentifier("permgrouplab_" + group, "string", "android");
            info.icon = Resources.getSystem().getIdentifier("perm_group_" + group, "drawable", "android");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(info);
        }
    }

    private String launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)
                .get(0).activityInfo.name;
    }

    private void start(String className, List<String> extras) throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), appClass(className)));
        for (String e : extras) {
            int eq = e.indexOf('='), json = e.indexOf('{');
            if (e.charAt(eq + 1) == '@' && json > eq) {
                // key=@pkg.Class{json}: a Serializable extra made from JSON (no spaces; \u0020 in strings)
                Class<?> type = Class.forName(e.substring(eq + 2, json));
                intent.putExtra(e.substring(0, eq), (Serializable) new Gson().fromJson(e.substring(json), type));
            } else if (e.charAt(eq + 1) == '@') {
                // key=@FILE: a Uri extra, the file's content URI
                intent.putExtra(e.substring(0, eq), contentUri(new File(e.substring(eq + 2)).getAbsoluteFile()));
            } else {
                intent.putExtra(e.substring(0, eq), e.substring(eq + 1));
            }
        }
        launch(intent);
    }

    /** A class by its full name or by its name in the app's package (fragment.PrescriptionFragment). */
    private static Class<?> appClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return Class.forName(RuntimeEnvironment.getApplication().getPackageName() + "." + name);
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Here FLAG_ACTIVITY_CLEAR_TASK empties the stack on its own; on a device it acts only
        // together with FLAG_ACTIVITY_NEW_TASK.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(c -> c.get().getClass() == type)) {
            // The activities above the one started are closed, and it is started anew.
            ActivityController<? extends Activity> closing = stack.pop().pause().stop();
            // FLAG_ACTIVITY_SINGLE_TOP is not read, so the kept activity is always recreated; a
            // device would instead hand it the intent through onNewIntent.
            while (closing.get().getClass() != type) {
                closing.destroy();
                closing = stack.pop();
            }
            closing.destroy();
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        // Every launch builds a new instance. Manifest launch modes such as singleTop or
        // singleTask, which can reuse an instance on a device, are not read.
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets the app's background threads and the main looper run for about ms, following activity changes. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            follow();
            frame();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.toString().equals(lastToast)) {
            lastToast = toast.toString();
            System.out.println("toast: " + lastToast);
        }
    }

    /** Draws the screen once, as the device draws its frames, so that sliding views (the drawer) move on. */
    private void frame() {
        if (stack.isEmpty()) return;
        // A dialog that shows takes the window focus, as on a device (a drop-down opens only in a focused window).
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().getViewRootImpl() != null
                && !dialog.getWindow().getDecorView().hasWindowFocus()) {
            Shadow.<ShadowViewRootImpl>extract(dialog.getWindow().getDecorView().getViewRootImpl()).callWindowFocusChanged(true);
        }
        View root = current().getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(frame));
    }

    private void follow() throws Exception {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                launch(next);
                return;
            } else if (next != null && PERMISSION_DIALOG.equals(next.getAction())) {
                permissionRequest = next;
                System.out.println("permission dialog: " + String.join(", ", next.getStringArrayExtra(PERMISSION_NAMES))
                        + " (allow | deny)");
            } else if (next != null) {
                // An intent outside the app is only noted, and its sender stays resumed; on a
                // device the other app's screen would pause and stop it.
                System.out.println("intent outside the app: " + next.getAction() + " " + next.getData());
                outside = next;
                outsideFrom = c.get();
            }
        }
        if (stack.isEmpty()) return;
        // finishAffinity ends the activity and every one under it in the task (all have the app's affinity).
        boolean under = false;
        for (ActivityController<? extends Activity> c : stack) {
            under |= c.get() == AffinityShadow.finished;
            if (under) c.get().finish();
        }
        AffinityShadow.finished = null;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c != stack.peek() && c.get().isFinishing()) {
                stack.remove(c);
                c.destroy();
            }
        }
        Activity top = stack.peek().get();
        if (top.isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("the app has closed");
                return;
            }
            Activity below = stack.peek().get();
            Instrumentation.ActivityResult result = new Instrumentation.ActivityResult(
                    shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            // A result is passed down only if the finishing activity set a code or data. On a
            // device, a caller that asked for a result also gets RESULT_CANCELED when none was
            // set.
            if (shadowOf(top).getResultIntent() != null || result.getResultCode() != 0) {
                Intent data = result.getResultData();
                System.out.println("result: " + (result.getResultCode() == Activity.RESULT_OK ? "OK" : result.getResultCode())
                        + (data != null && data.getExtras() != null ? " " + data.getExtras() : ""));
                try {
                    shadowOf(below).receiveResult(top.getIntent(), result.getResultCode(), result.getResultData());
                } catch (RuntimeException notAsked) {
                    // the activity below did not ask for a result
                }
            }
            stack.peek().restart().resume();
        }
    }

    private Activity current() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity");
        return stack.peek().get();
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) return dialog.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    private View find(String idName) {
        View v = find(root(), idName);
        if (v == null) v = find(current().getWindow().getDecorView(), idName);
        if (v == null) throw new IllegalArgumentException("no visible view with id " + idName);
        return v;
    }

    private View find(View v, String idName) {
        if (!v.isShown()) return null;
        if (idName.equals(idName(v))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), idName);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void clickRow(View list, int position) {
        if (list instanceof AutoCompleteTextView) {
            // A row of the suggestion drop-down that is showing.
            ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(list, "mPopup")).getListView();
            View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
            if (row == null) row = rows.getAdapter().getView(position, null, rows);
            rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        } else if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            rv.scrollToPosition(position);
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        } else if (list instanceof AbsSpinner) {
            ((AbsSpinner) list).setSelection(position);
        } else if (list instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) list;
            av.performItemClick(av.getChildAt(position - av.getFirstVisiblePosition()), position,
                    av.getItemIdAtPosition(position));
        } else {
            // A TabLayout and the like keep their items in a single inner strip.
            ViewGroup g = (ViewGroup) list;
            while (g.getChildCount() == 1 && g.getChildAt(0) instanceof ViewGroup) g = (ViewGroup) g.getChildAt(0);
            g.getChildAt(position).performClick();
        }
    }

    private void byText(View v, String text, List<View> found) {
        if (!v.isShown()) return;
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if (t != null && t.length() > 0 ? text.equals(t.toString()) : text.equals(v.getClass().getSimpleName())) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) byText(((ViewGroup) v).getChildAt(i), text, found);
        }
    }

    private void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) c.getParent();
                clickRow(av, av.getPositionForView(c));
                return;
            }
            if (c.isClickable()) {
                c.performClick();
                return;
            }
        }
        v.performClick();
    }

    private static String idName(View v) {
        // Only resource ids (with a package byte) have names; ids made in code have none.
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void print() {
        if (stack.isEmpty()) return;
        Activity a = current();
        System.out.println("activity: " + a.getClass().getName());
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) System.out.println("fragment: " + f.getClass().getName());
            }
        }
        if (a.getTitle() != null) System.out.println("title: " + a.getTitle());
        print(a.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private void print(View v, String indent) {
        if (!v.isShown()) return;
        String id = idName(v);
        String text = null;
        if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) v).getText();
        else if (v instanceof EditText) text = "[" + ((EditText) v).getText() + "]" + (((EditText) v).getHint() != null ? " hint: " + ((EditText) v).getHint() : "");
        else if (v instanceof TextView) text = ((TextView) v).getText().toString();
        boolean list = v instanceof RecyclerView || v instanceof AdapterView;
        boolean shown = id != null || (text != null && !text.trim().isEmpty()) || list || v instanceof android.widget.ImageButton;
        if (shown) {
            System.out.println(indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null ? " \"" + text.replace("\n", " / ") + "\"" : "")
                    + (list ? " (rows)" : ""));
        }
        if (v instanceof AutoCompleteTextView && ((AutoCompleteTextView) v).isPopupShowing()) {
            AutoCompleteTextView field = (AutoCompleteTextView) v;
            for (int i = 0; i < field.getAdapter().getCount(); i++) {
                System.out.println(indent + "  suggestion " + i + ": " + field.getAdapter().getItem(i));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            String inner = shown ? indent + "  " : indent;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), list ? inner + "row " + i + ": " : inner);
            }
        }
    }

    private void shot(String file) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
