/*
 * Runs the app as a manual session rather than an assertion test. The overridden open and outside
 * log each screen started and each intent the app sends outside itself, and reportToasts prints
 * every new toast during the loop. The loop advances the clock by the real time that has passed.
 * Once the time is up, or the app throws, describe walks the view tree into text and screenshot
 * renders the decor view.
 */
package cn.ralvolix.kyl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start runner, {@code mvn -q test -Dtest=LaunchApp -Dapp.seconds=N}: starts the stub server and the
 * manifest's LAUNCHER activity, runs the app for N seconds of real time, then prints the current screen's
 * view tree, the latest toast and an open dialog or popup, and saves target/app-screen.png.
 * (Its name keeps surefire's default patterns from running it with the tests.)
 */
public class LaunchApp extends AppTest {

    /**
     * The number of toasts already printed. When several toasts come during one step, only the
     * latest is printed.
     */
    private int toasts;

    @Test
    public void launch() throws Exception {
        // Five seconds when the property is not set.
        long seconds = Long.getLong("app.seconds", 5L);
        Intent launcher = launcherIntent();
        System.out.println("[launch] " + launcher.getComponent().getClassName());
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.currentTimeMillis();
        // Any Throwable is caught so that the report and the screenshot still come out after a
        // crash.
        try {
            open(launcher, -1);
            while (true) {
                long now = System.currentTimeMillis();
                // the looper clock follows real time, so delayed messages and animations come due
                step(now - last);
                last = now;
                reportToasts();
                // The check comes after the step and the toast report, so the last interval is
                // still run.
                if (now >= end) {
                    break;
                }
                Thread.sleep(50);
            }
        } catch (Throwable t) {
            System.out.println("[launch] the app stopped with:");
            t.printStackTrace(System.out);
        }

        Activity current = current();
        StringBuilder tree = new StringBuilder();
        if (current == null) {
            tree.append("no activity is open\n");
        } else {
            tree.append("current activity: ").append(current.getClass().getName()).append('\n');
            describe(current.getWindow().getDecorView(), 0, tree);
            // An open dialog or popup is described one level deeper, under its own label.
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
        if (toast() != null) {
            tree.append("latest toast: ").append(toast()).append('\n');
        }
        System.out.print(tree);
        if (current != null) {
            File png = new File("target", "app-screen.png");
            // Creates the target directory if it is missing, so the file can be written.
            png.getParentFile().mkdirs();
            screenshot(current, png);
            System.out.println("[launch] screen saved to " + png.getPath());
        }
    }

    @Override
    protected Activity open(Intent intent, int requestCode) throws Exception {
        System.out.println("[launch] start " + intent.getComponent().getClassName());
        return super.open(intent, requestCode);
    }

    @Override
    protected void outside(Intent intent) {
        System.out.println("[launch] not followed (outside the app): " + intent);
    }

    private void reportToasts() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[launch] toast: " + toast());
        }
    }

    /** One line per view: class, id name, text; children indented. */
    private static void describe(View v, int depth, StringBuilder out) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        // Framework classes show their simple name, and app classes show their full name.
        out.append(v.getClass().getName().startsWith("android.") ? v.getClass().getSimpleName() : v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            // An id with no resource entry makes the lookup throw, so the raw id is shown in hex
            // instead.
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                out.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                // Newlines are escaped so that each view keeps to one line.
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
        // The children of a gone group are skipped. Invisible groups are still walked.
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
        // A decor view that has never been laid out is measured and laid out at the screen size
        // first. Otherwise Bitmap.createBitmap would get a zero size and throw.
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
