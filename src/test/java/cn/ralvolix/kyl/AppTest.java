/*
 * Runs the whole app inside Robolectric as one simulated process. A stack of activity controllers
 * stands in for the task. After each step, follow() turns the activity starts, service starts and
 * stops, and finishes that Robolectric recorded into built screens, running services and delivered
 * results. Before each test the stub server is started and reset and a gallery provider is
 * registered. After it, activities exit, services are destroyed and process-wide statics are
 * cleared. tap, drag, back and waitFor all advance the main looper and then follow, so tests read
 * as a sequence of user actions.
 */
package cn.ralvolix.kyl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.ralvolix.kyl.Activity.GuideActivity;
import cn.ralvolix.kyl.Activity.LoginActivity;
import cn.ralvolix.kyl.Activity.MainActivity;
import cn.ralvolix.kyl.download.DownloadService;
import cn.ralvolix.kyl.utils.ManageActivity;
import cn.ralvolix.kyl.view.ScorePopupWindow;
import cn.ralvolix.kyl.view.SharePopupWindow;
import cn.ralvolix.kyl.view.SwipeMenuLayout;
import cn.ralvolix.kyl.view.XListView;
import stubhost.Gallery;
import stubserver.StubServer;

/**
 * Runs the app as a user does, against the stub server: activities the app starts are built and
 * become the current screen, finished ones go and the one below gets its result, started services
 * run. Tests and the start runner (LaunchApp) share it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    /**
     * One entry on the stack. The request code is -1 when no result is expected, and it decides
     * whether a finished screen's result goes to the screen below.
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * The top of the deque is the current screen.
     */
    private final Deque<Screen> stack = new ArrayDeque<Screen>();
    /**
     * Keyed by class name, so repeated starts reach one service instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * The start id counter, shared by all services and increased on every start.
     */
    private int serviceStarts;
    protected Application app;
    /** The device's gallery, which pictures are saved to. */
    protected Gallery gallery = new Gallery();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Registered under the media authority, so the app's media inserts land in the gallery.
        ShadowContentResolver.registerProviderInternal("media", gallery);
    }

    /**
     * The rating and share popups, the database, the download queue and the image loader live once per
     * process: after a test they go, so that the next test's Application starts as a new process.
     */
    protected void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {ScorePopupWindow.class, SharePopupWindow.class}) {
            // Each popup keeps its instance in a static field named m followed by its simple class
            // name.
            Field f = c.getDeclaredField("m" + c.getSimpleName());
            f.setAccessible(true);
            f.set(null, null);
        }
        for (Field f : new Field[] {MyApplication.class.getDeclaredField("dbUtils"),
                DownloadService.class.getDeclaredField("downloadManager")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        ImageLoader.getInstance().destroy();
    }

    @After
    public void closeApp() throws Exception {
        // Activities exit first; the services are destroyed after them.
        ManageActivity.getInstance().exit();
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        newProcess();
    }

    /** The app's LAUNCHER activity, as the launcher starts it. */
    protected Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first launcher activity of the package is taken; get(0) throws if there is none.
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // The package is cleared and the class set explicitly so that open can load it by name;
        // NEW_TASK matches a start from outside any activity.
        return new Intent(main).setPackage(null).setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** A new user's way in: the launcher, the guide, a tap on a style page (tag 1 to 3), the main feed once filled. */
    protected MainActivity enterMainFeed(int page) throws Exception {
        open(launcherIntent(), -1);
        GuideActivity guide = waitForScreen(GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpaper);
        // Pager items count from 0 while the page tags count from 1.
        pager.setCurrentItem(page - 1);
        step(10);
        tap(pager.findViewWithTag(page));
        MainActivity main = waitForScreen(MainActivity.class);
        waitFor("the feed", () -> ((ListView) main.findViewById(R.id.lv_showtest)).getAdapter().getCount() > 2);
        return main;
    }

    /** Builds and shows an activity of the app; the one below is paused and stopped. */
    @SuppressWarnings("unchecked")
    protected Activity open(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Screen below = stack.peek();
        // The screen below is paused before the new one is built, and stopped once the new one is
        // set up.
        if (below != null) {
            below.controller.pause();
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent).setup(), intent, requestCode);
        if (below != null) {
            // A screen that finished itself while starting the new one is popped and destroyed
            // instead of kept.
            if (below.controller.get().isFinishing()) {
                stack.pop();
                below.controller.stop().destroy();
            } else {
                below.controller.stop();
            }
        }
        stack.push(screen);
        return screen.controller.get();
    }

    protected Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Lets the app run for ms of looper time (at least one idle), following what it starts. */
    protected void step(long ms) throws Exception {
        // At least 1 ms of looper time passes, so step(0) still runs pending tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, ms)));
        follow();
    }

    /** Runs the app until the condition holds (network answers come from the server's threads). */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // This is a 15 s wall-clock deadline. Each round sleeps 20 ms of real time for the server
        // threads, then runs 100 ms of looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            step(100);
        }
    }

    /** Lets the answers already under way reach the app (a page's answer ends a pull-down refresh). */
    protected void settle() throws Exception {
        Thread.sleep(300);
        step(100);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T waitForScreen(Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return (T) current();
    }

    /** Taps a view of the current screen (or a view given) and lets the app react. */
    protected void tap(int id) throws Exception {
        View v = current().findViewById(id);
        assertTrue("no view " + id + " on " + current(), v != null);
        tap(v);
    }

    protected void tap(View v) throws Exception {
        // performClick returns false when the view has no click listener, so tapping an inert view
        // fails the test.
        assertTrue("tap failed on " + v, v.performClick());
        step(10);
    }

    /** A finger drag from (x0, y0) to (x1, y1) over a view, in a few moves; then the app reacts. */
    protected void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
        touch(v, x0, y0, x1, y1);
        step(10);
    }

    private static void touch(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Sends six events 20 ms apart: a down at the start, moves at quarter steps reaching the
        // end point at i = 4, and an up there. From x 300 to -60 the moves fall at 210, 120, 30
        // and -60.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 4) / 4f;
            // Coordinates are relative to v, and the events are not recycled.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
        }
    }

    /** The row of a swipe-menu list that shows this adapter position. */
    protected SwipeMenuLayout row(XListView lv, int position) {
        // The child index is the position plus the header count minus the first visible position;
        // it only works for rows on screen.
        return (SwipeMenuLayout) lv.getChildAt(position + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
    }

    /** A leftward swipe over a row uncovers its menu; gives the menu's first button. */
    protected View swipeOpen(XListView lv, int position) throws Exception {
        SwipeMenuLayout row = row(lv, position);
        // The drag starts 20 px inside the list's right edge at the row's vertical middle and
        // moves 360 px left.
        float y = row.getTop() + row.getHeight() / 2f, x = lv.getWidth() - 20;
        touch(lv, x, y, x - 360, y);
        assertTrue(row.isOpen());
        return row.getMenuView().getChildAt(0);
    }

    /** Logs the seeded user demo@app.example in on the login screen the app opens. */
    protected void logIn() throws Exception {
        waitForScreen(LoginActivity.class);
        ((TextView) current().findViewById(R.id.log_email)).setText("demo@app.example");
        ((TextView) current().findViewById(R.id.log_pass)).setText("123456");
        tap(R.id.log_btn);
    }

    protected String text(int id) {
        return ((TextView) current().findViewById(id)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void back() throws Exception {
        current().onBackPressed();
        step(10);
    }

    /** Follows what the app started or finished since the last look. */
    protected void follow() throws Exception {
        ShadowActivity.IntentForResult next;
        // The loop runs until the queue is empty, because opening one screen may start another.
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            ComponentName target = next.intent.getComponent();
            if (target == null) {
                // An implicit intent is resolved through the package manager, and one that
                // resolves to nothing goes to outside.
                ResolveInfo ri = app.getPackageManager().resolveActivity(next.intent, 0);
                target = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            if (target != null && target.getPackageName().equals(app.getPackageName())) {
                open(new Intent(next.intent).setComponent(target), next.requestCode);
            } else {
                outside(next.intent);
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            // Stopped services are destroyed and removed; a stop for an unknown service is
            // ignored.
            ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        boolean uncovered = false;
        // Several screens may finish at once, so every finishing screen on top is popped.
        while (!stack.isEmpty() && stack.peek().controller.get().isFinishing()) {
            Screen done = stack.pop();
            ShadowActivity shadow = shadowOf(done.controller.get());
            done.controller.pause().stop().destroy();
            // A result goes down only when the finished screen was opened for one, that is with
            // requestCode >= 0.
            if (!stack.isEmpty() && done.requestCode >= 0) {
                shadowOf(stack.peek().controller.get()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            uncovered = true;
        }
        if (uncovered && !stack.isEmpty()) {
            // The uncovered screen is restarted and resumed once, however many screens above it
            // finished.
            stack.peek().controller.restart().resume();
        }
    }

    /** An intent for another app (browser, installer): kept by tests that look for it. */
    protected Intent outsideIntent;

    protected void outside(Intent intent) {
        outsideIntent = intent;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        ComponentName target = intent.getComponent();
        // Intents without a component or aimed at another package are not run.
        if (target == null || !target.getPackageName().equals(app.getPackageName())) {
            return;
        }
        ServiceController<? extends Service> c = services.get(target.getClassName());
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(target.getClassName()), intent).create();
            services.put(target.getClassName(), c);
        }
        // Every start passes flags 0 and a new start id, so a test's services see ids 1, 2, 3 and
        // so on in order.
        c.withIntent(intent).startCommand(0, ++serviceStarts);
    }
}
