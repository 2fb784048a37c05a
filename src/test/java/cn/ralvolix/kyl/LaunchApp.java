package cn.ralvolix.kyl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The start runner: brings the app up in Robolectric the way a launcher does, against the stub
 * server, and shows where it got to. Run as
 * {@code mvn -q test -Dtest=LaunchApp -Dapp.seconds=N}. It starts the stub server, finds the
 * LAUNCHER activity of the manifest, builds it, then for N seconds idles the main looper (moving
 * the looper clock on with real time) and follows what the app starts: each newly started activity
 * of the app is built and becomes the current screen, a finished one is destroyed and the one
 * below it comes back (with its result), and started services are created and given their
 * command. At the end it prints the current activity's view tree (class, id name, text), the
 * latest toast and an open dialog or popup, and saves a picture of the screen to
 * target/app-screen.png (the tree also to target/app-screen.txt).
 * (Its name keeps surefire's default patterns from running it with the tests.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /** A screen on the runner's back stack, with the request code it was started for (-1 none). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<Screen>();
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    private int serviceStarts;
    private int toasts;

    @Test
    public void launch() throws Exception {
        long seconds = Long.getLong("app.seconds", 5L);
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();

        Intent launcher = launcherIntent(app);
        System.out.println("[launch] " + launcher.getComponent().getClassName());
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.currentTimeMillis();
        try {
            open(launcher, -1);
            while (true) {
                long now = System.currentTimeMillis();
                // the looper clock follows real time, so delayed messages and animations come due
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
                last = now;
                follow(app);
                reportToasts();
                if (now >= end) {
                    break;
                }
                Thread.sleep(50);
            }
        } catch (Throwable t) {
            System.out.println("[launch] the app stopped with:");
            t.printStackTrace(System.out);
        }

        Activity current = stack.isEmpty() ? null : stack.peek().activity();
        StringBuilder tree = new StringBuilder();
        if (current == null) {
            tree.append("no activity is open\n");
        } else {
            tree.append("current activity: ").append(current.getClass().getName()).append('\n');
            describe(current.getWindow().getDecorView(), 0, tree);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                tree.append("open dialog:\n");
                describe(dialog.getWindow().getDecorView(), 1, tree);
            }
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            if (popup != null && popup.isShowing() && popup.getContentView() != null) {
                tree.append("open popup:\n");
                describe(popup.getContentView(), 1, tree);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            tree.append("latest toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(tree);
        File dir = new File(System.getProperty("app.screen.dir", "target"));
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(dir, "app-screen.txt")), StandardCharsets.UTF_8))) {
            out.print(tree);
        }
        if (current != null) {
            File png = new File(dir, "app-screen.png");
            screenshot(current, png);
            System.out.println("[launch] screen saved to " + png.getPath());
        }
    }

    /** The manifest's ACTION_MAIN / CATEGORY_LAUNCHER activity of this package. */
    private static Intent launcherIntent(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no LAUNCHER activity in the manifest of " + app.getPackageName());
        }
        ResolveInfo ri = found.get(0);
        return new Intent(main).setPackage(null).setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Builds and shows an activity of the app; the previous one is paused and stopped. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Screen below = stack.peek();
        if (below != null) {
            below.controller.pause();
        }
        System.out.println("[launch] start " + type.getName());
        // if the new screen fails to come up, the one below stays the screen shown
        Screen screen = new Screen(Robolectric.buildActivity(type, intent).setup(), intent, requestCode);
        if (below != null) {
            if (below.activity().isFinishing()) {
                stack.pop();
                below.controller.stop().destroy();
            } else {
                below.controller.stop();
            }
        }
        stack.push(screen);
    }

    /** Follows what the app started or finished since the last look. */
    private void follow(Application app) throws ClassNotFoundException {
        PackageManager pm = app.getPackageManager();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            ComponentName target = intent.getComponent();
            if (target == null) {
                ResolveInfo ri = pm.resolveActivity(intent, 0);
                target = ri == null || ri.activityInfo == null ? null
                        : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            if (target == null || !target.getPackageName().equals(app.getPackageName())) {
                System.out.println("[launch] not followed (outside the app): " + intent);
                continue;
            }
            open(new Intent(intent).setComponent(target), next.requestCode);
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(app, service);
        }
        // a finished screen goes; the one below comes back and gets its result
        boolean uncovered = false;
        while (!stack.isEmpty() && stack.peek().activity().isFinishing()) {
            Screen done = stack.pop();
            ShadowActivity shadow = shadowOf(done.activity());
            done.controller.pause().stop().destroy();
            System.out.println("[launch] finished " + done.activity().getClass().getName());
            if (!stack.isEmpty() && done.requestCode >= 0) {
                shadowOf(stack.peek().activity()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            uncovered = true;
        }
        if (uncovered && !stack.isEmpty()) {
            System.out.println("[launch] back to " + stack.peek().activity().getClass().getName());
            stack.peek().controller.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Application app, Intent intent) {
        try {
            ComponentName target = intent.getComponent();
            if (target == null || !target.getPackageName().equals(app.getPackageName())) {
                System.out.println("[launch] service not followed (outside the app): " + intent);
                return;
            }
            ServiceController<? extends Service> c = services.get(target.getClassName());
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(target.getClassName()), intent).create();
                services.put(target.getClassName(), c);
                System.out.println("[launch] service " + target.getClassName());
            }
            c.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (Exception e) {
            System.out.println("[launch] service " + intent + " failed: " + e);
        }
    }

    private void reportToasts() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[launch] toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** One line per view: class, id name, text; children indented. */
    private static void describe(View v, int depth, StringBuilder out) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(v.getClass().getName().startsWith("android.") ? v.getClass().getSimpleName() : v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                out.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            CharSequence hint = ((TextView) v).getHint();
            if (hint != null && hint.length() > 0) {
                out.append(" hint=\"").append(hint).append('"');
            }
        }
        if (v.getVisibility() != View.VISIBLE) {
            out.append(v.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        }
        out.append('\n');
        if (v instanceof ViewGroup && v.getVisibility() != View.GONE) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Draws the activity's decor view (laid out to the screen size if it is not yet) into a PNG. */
    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
