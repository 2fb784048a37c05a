/*
 * Checks the notification list, the settings screen and the rating popup by driving the app under
 * Robolectric against a stub server. Each test first reaches the main feed and then moves between
 * screens with taps and back presses. It checks the views the app shows and also what the stub
 * server recorded or holds. Helpers open the notification list or the settings screen and read
 * single rows or icons. answerFeedback stands in for the feedback web page: it posts the form to
 * the page's server itself and hands the reply to the app's JavaScript interface, so the app's
 * feedback path runs without a real page.
 */
package cn.ralvolix.kyl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import cn.ralvolix.kyl.Activity.FeedbackActivity;
import cn.ralvolix.kyl.Activity.InfoActivity;
import cn.ralvolix.kyl.Activity.MainActivity;
import cn.ralvolix.kyl.Activity.SettingActivity;
import cn.ralvolix.kyl.Activity.WebActivity;
import cn.ralvolix.kyl.Activity.WelcomeActivity;
import cn.ralvolix.kyl.constant.MyConstant;
import stubserver.StubServer;
import stubserver.StubState.Notice;

/** Notifications, settings (cache, push, version, feedback, website), rating. */
public class NotificationsSettingsTest extends AppTest {

    // ---------------------------------------------------------------- notifications

    private ListView openNotifications(int rows) throws Exception {
        // Notifications are reached from the main screen through tv_selectsetting, and the list
        // belongs to InfoActivity.
        tap(R.id.tv_selectsetting);
        ListView list = (ListView) waitForScreen(InfoActivity.class).findViewById(R.id.comment_List);
        // The adapter holds two entries that are not notifications, so 3 notices give an adapter
        // count of 5. Waiting on the count also waits for the list to load.
        waitFor(rows + " notifications", () -> list.getAdapter().getCount() - 2 == rows);
        return list;
    }

    /**
     * Child 0 of the list is not a notification, so notification i is child i + 1. getChildAt sees
     * only rows on screen, so row i must be visible.
     */
    private View row(ListView list, int i, int id) {
        return list.getChildAt(i + 1).findViewById(id);
    }

    @Test
    public void notificationsAreListedNewestFirstOpenedAndMarkedRead() throws Exception {
        // For each notice the test reopens the list, opens row i, comes back and checks the marks.
        // new_not on the main screen starts GONE. With 3 notices it is VISIBLE after the first and
        // second are read, and GONE after the third.
        MainActivity main = enterMainFeed(3);
        String dsn = MyApplication.getSharedPreferences("kylDsn");
        assertEquals(View.GONE, main.findViewById(R.id.new_not).getVisibility());
        // The stub's notices for this device, in the order the rows are expected to appear.
        List<Notice> sent = StubServer.state().noticesFor(dsn, 0);
        for (int i = 0; i < sent.size(); i++) {
            ListView list = openNotifications(sent.size());
            assertEquals(sent.get(i).title, ((TextView) row(list, i, R.id.not_title)).getText());
            // The position passed is i + 1 so that it matches the child offset used by row().
            list.performItemClick(list.getChildAt(i + 1), i + 1, i + 1);
            WebView web = (WebView) waitForScreen(WebActivity.class).findViewById(R.id.content_web);
            // The detail page URL carries the notice's newsSn and the device's dsn.
            assertEquals("http://www.app.example/news/detail?newsSn=" + sent.get(i).newsSn + "&kylDsn=" + dsn
                    + "&client=android", shadowOf(web).getLastLoadedUrl());
            back();
            // Lets the returned list catch up, so the unread mark of row i has turned INVISIBLE
            // before it is read.
            step(10);
            assertEquals(View.INVISIBLE, row(list, i, R.id.not_new).getVisibility());
            back();
            assertTrue(current() == main);
            assertEquals(i + 1 < sent.size() ? View.VISIBLE : View.GONE, main.findViewById(R.id.new_not).getVisibility());
        }
    }

    @Test
    public void notificationsAreStoredOnceAndPagedByTwenty() throws Exception {
        // The notices are timed 30 to 52 minutes back, so none is newer than the ones already
        // held. With the stub's own notices the list totals 26: the first page shows 20 and a
        // fling loads the last 6.
        for (int i = 0; i < 23; i++) {
            StubServer.state().addNotice("通知" + i, "", "all", 0, System.currentTimeMillis() - 60000 * (30 + i));
        }
        enterMainFeed(1);
        // A second visit must give the same 20 and 26. Notices already stored are not added again
        // when fetched anew.
        for (int visit = 0; visit < 2; visit++) {
            ListView list = openNotifications(20);
            // The added notices are older, so the newest row is still the stub's own.
            assertEquals("欢迎使用", ((TextView) row(list, 0, R.id.not_title)).getText());
            list.fling(20000);
            waitFor("the next page", () -> list.getAdapter().getCount() - 2 == 26);
            back();
        }
    }

    @Test
    public void leavingNotificationsReachedWithoutTheAppBringsItUp() throws Exception {
        // InfoActivity is started alone in a new task, as from outside the app. Leaving it must
        // start the app at WelcomeActivity rather than close.
        open(new Intent(app, InfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        back();
        waitForScreen(WelcomeActivity.class);
    }

    // ---------------------------------------------------------------- settings

    private void openSettings() throws Exception {
        // Settings are reached from the main feed through the user image and then the "more"
        // entry.
        tap(R.id.iv_userimage);
        tap(R.id.more);
        waitForScreen(SettingActivity.class);
    }

    /**
     * Leaving settings lands on the screen holding R.id.more. Tapping it creates the settings
     * screen anew, which makes it re-read its state.
     */
    private void reopenSettings() throws Exception {
        back();
        tap(R.id.more);
        waitForScreen(SettingActivity.class);
    }

    @Test
    public void settingsShowTheVersionCheckItSendFeedbackAndOpenTheWebsite() throws Exception {
        enterMainFeed(1);
        openSettings();
        assertEquals("快渔乐 1.0", text(R.id.versionname));
        // The version check must go over HTTPS and name the android client, and with no newer
        // version the app shows a toast.
        tap(R.id.version);
        waitFor("the version answer", () -> "当前已经是最新版本了".equals(toast()));
        assertEquals("android", StubServer.last("version/client").json.getString("client"));
        assertTrue(StubServer.last("version/client").https);

        tap(R.id.usertype1);
        // The website entry leaves the app with a VIEW intent for the site's address.
        assertEquals(Intent.ACTION_VIEW, outsideIntent.getAction());
        assertEquals("http://www.app.example", outsideIntent.getDataString());

        tap(R.id.fk);
        answerFeedback("希望多一些段子");
        assertEquals("反馈成功！", toast());
        waitForScreen(SettingActivity.class);
        // The feedback text reaches the stub's store exactly once.
        assertEquals("[希望多一些段子]", StubServer.state().feedback().toString());
    }

    /**
     * WebView runs no page under Robolectric: the user's submit is posted to the page's server, and the
     * answer reaches the app as the WebView hands it over: the chrome client hears 100%, asks for the
     * body, and the page calls the "handler" interface on the WebView's JavaBridge thread.
     */
    private void answerFeedback(String text) throws Exception {
        WebView web = (WebView) waitForScreen(FeedbackActivity.class).findViewById(R.id.content_web);
        // The page URL names the android client.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://www.app-host.example/feedback?from=android", url);
        // The form is posted to the page's server directly, because no script runs the page's own
        // submit.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("content=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
        }
        // The \A delimiter matches only at the start of input, so next() returns the whole reply
        // as one token.
        String html = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Reporting 100% makes the app load a javascript: URL that asks the page for its body.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals("javascript:window.handler.show(document.body.innerHTML);", shadowOf(web).getLastLoadedUrl());
        Object handler = shadowOf(web).getJavascriptInterface("handler");
        Method show = handler.getClass().getMethod("show", String.class);
        // getMethod finds only public methods, but the handler's class may not be reachable from
        // this package. setAccessible lets invoke go through.
        show.setAccessible(true);
        // A one-slot array lets the lambda hand a failure back to this thread.
        Throwable[] failed = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                show.invoke(handler, html);
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "JavaBridge");
        bridge.start();
        // join waits for the handler to finish, so a failure is rethrown here before the test goes
        // on.
        bridge.join();
        if (failed[0] != null) {
            throw new AssertionError("the page handler failed", failed[0]);
        }
        // Lets work the handler posted to the main thread run, such as the toast and closing the
        // feedback screen.
        step(10);
    }

    private int bin() {
        // Gives the drawable resource the cache icon was created from, so the test can tell the
        // full bin from the empty bin.
        return shadowOf(((ImageView) current().findViewById(R.id.clear_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cacheIsClearedOncePerVisit() throws Exception {
        enterMainFeed(1);
        File cached = new File(MyConstant.CACHE_DIR, "picture");
        // A file placed in the cache directory makes the bin show full.
        assertTrue(cached.createNewFile());
        openSettings();
        assertEquals(R.drawable.trash_icon, bin());
        tap(R.id.clear);
        assertFalse(cached.exists());
        assertEquals(R.drawable.trash_icon_empty, bin());
        assertTrue(cached.createNewFile());
        // A second clear in the same visit does nothing, so the new file stays.
        tap(R.id.clear);
        assertTrue(cached.exists());
        reopenSettings();
        // A fresh visit sees the file again, shows the full bin and lets one clear happen.
        assertEquals(R.drawable.trash_icon, bin());
        tap(R.id.clear);
        assertFalse(cached.exists());
        reopenSettings();
        // With the cache already empty, a fresh visit shows the empty bin.
        assertEquals(R.drawable.trash_icon_empty, bin());
    }

    @Test
    public void pushToggleKeepsItsStateAndRegistersPush() throws Exception {
        enterMainFeed(1);
        openSettings();
        // The first pass turns push on and the second turns it off. Each pass reopens settings and
        // checks that the box shows the state saved by the pass before.
        for (boolean on : new boolean[] {true, false}) {
            CheckBox toggle = (CheckBox) current().findViewById(R.id.tz_Toggle);
            assertEquals(!on, toggle.isChecked());
            toggle.performClick();
            // Clicking the box registers or unregisters push at once, before leaving the screen.
            assertEquals(on, XGPushManager.isRegistered());
            reopenSettings();
        }
        assertFalse(((CheckBox) current().findViewById(R.id.tz_Toggle)).isChecked());
    }

    private AlertDialog dialog(AlertDialog shown) throws Exception {
        // getLatestAlertDialog keeps returning the last dialog shown, so the wait needs one that
        // differs from shown and is on screen. Passing null accepts any showing dialog.
        waitFor("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != shown && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionDeclinedAtLaunchIsDownloadedFromSettingsAndInstalled() throws Exception {
        // The server reports version 1.1, so the app offers an update both at launch and from
        // settings.
        StubServer.state().setVersion("1.1", "修复问题");
        enterMainFeed(1);
        AlertDialog atLaunch = dialog(null);
        // The launch offer is declined. The offer from settings must still come as a new dialog.
        atLaunch.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        openSettings();
        tap(R.id.version);
        AlertDialog update = dialog(atLaunch);
        assertTrue(shadowOf(update).getMessage().toString().contains("发现新版本：1.1"));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second dialog follows the first, and its positive button goes on with the download.
        dialog(update).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // not on wifi: download anyway
        waitFor("the installer", () -> outsideIntent != null);
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        File apk = new File(MyConstant.APKPATH, "kyl.apk");
        // The file saved as kyl.apk must hold exactly the bytes served at upgradeUrl. The
        // installer intent must point to that file with the package archive type.
        byte[] served = new URL(StubServer.state().versionJson().getString("upgradeUrl")).openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, outsideIntent.getAction());
        assertEquals("application/vnd.android.package-archive", outsideIntent.getType());
        assertEquals(apk.getPath(), outsideIntent.getData().getPath());
    }

    // ---------------------------------------------------------------- rating

    /** The rating popup shown a second after the main feed comes up, or null. */
    private PopupWindow scorePopup() throws Exception {
        // Runs 1100 ms of main-thread time, just past the one-second delay, before looking for the
        // popup.
        step(1100);
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    @Test
    public void ratingIsOfferedFromTheTenthOpenAndLowStarsLeadToFeedback() throws Exception {
        enterMainFeed(1);
        // Each pass checks the open before it, so opens 1 to 9 show no popup. The tenth open is
        // launched by the last pass.
        for (int open = 2; open <= 10; open++) {
            assertTrue(scorePopup() == null);
            back();
            back();
            // Two back presses leave the app, and the launcher intent opens it again, which counts
            // as a new open.
            open(launcherIntent(), -1);
            waitForScreen(MainActivity.class);
        }
        PopupWindow popup = scorePopup();
        View v = popup.getContentView();
        // f_btn brings up the star row (second).
        tap(v.findViewById(R.id.f_btn));
        assertEquals(View.VISIBLE, v.findViewById(R.id.second).getVisibility());
        long tapped = System.currentTimeMillis();
        tap(v.findViewById(R.id.s_img3));
        // Choosing a star does not wait: the tap returns within a second.
        assertTrue(System.currentTimeMillis() - tapped < 1000);
        // Stars up to the one chosen are selected: choosing 3 selects 1 and leaves 4 unselected.
        assertTrue(v.findViewById(R.id.s_img1).isSelected() && !v.findViewById(R.id.s_img4).isSelected());
        assertEquals(View.VISIBLE, v.findViewById(R.id.second).getVisibility());
        // After the star row's delay the button reads 反馈, which is the path taken for low stars.
        step(1500);
        assertEquals("反馈", ((Button) v.findViewById(R.id.f_btn)).getText());
        tap(v.findViewById(R.id.f_btn));
        answerFeedback("还可以");
        waitForScreen(MainActivity.class);
        assertFalse(popup.isShowing());
        // Once feedback is sent the popup closes and is not offered again at this open.
        assertTrue(scorePopup() == null);
    }

    @Test
    public void highStarsLeadToShareAndTheRatingIsKept() throws Exception {
        // Nine opens are already counted, so the next launch is the tenth and shows the popup.
        MyApplication.setKey("openapptime", 9);
        enterMainFeed(1);
        View v = scorePopup().getContentView();
        tap(v.findViewById(R.id.f_btn));
        tap(v.findViewById(R.id.s_img4));
        step(1500);
        // A high star turns the button into 分享, and tapping it opens the share popup.
        assertEquals("分享", ((Button) v.findViewById(R.id.f_btn)).getText());
        tap(v.findViewById(R.id.f_btn));
        PopupWindow share = shadowOf(app).getLatestPopupWindow();
        assertTrue(share.isShowing() && share.getContentView().findViewById(R.id.share_wb) != null);
        back();
        back();
        // A new process with a fresh onCreate shows that the choice was stored: the popup comes up
        // at once with 分享.
        newProcess();
        app.onCreate();
        open(launcherIntent(), -1);
        waitForScreen(MainActivity.class);
        v = scorePopup().getContentView();
        assertEquals("分享", ((Button) v.findViewById(R.id.f_btn)).getText());
    }
}
