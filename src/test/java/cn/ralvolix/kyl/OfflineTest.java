/*
 * Checks offline reading and the reading log: on wifi the app keeps feed items, their pages and
 * pictures for offline reading. It also checks that a start trims read items and their pages to
 * the newest 36, and that reading-log records are uploaded, dropped once accepted and retried once
 * when rejected. Tests set the device's network through the ConnectivityManager shadow and drive
 * the main screen or the offline service. They then read the app's xUtils database directly to see
 * what was stored. The stub server is stopped, or its answers are changed, between steps to see
 * what the app does from stored data alone.
 */
package cn.ralvolix.kyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.ralvolix.kyl.Activity.CommentDZActivity;
import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.Activity.MainActivity;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.DbRedingLogData;
import cn.ralvolix.kyl.model.DbTWHtmlData;
import cn.ralvolix.kyl.model.DeviceMainContentResp;
import cn.ralvolix.kyl.services.OffineServices;
import stubserver.StubServer;
import stubserver.StubState;

/** Offline reading and the reading log. */
public class OfflineTest extends AppTest {

    /**
     * The same database instance the app writes to, so counts read here show the app's state
     * without any request.
     */
    private final DbUtils db = MyApplication.getDbUtilsInstance();

    /** The device's network: a ConnectivityManager type, or -1 for none. */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. Any other type is reported as connected and
        // available.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private long count(String where, Object value) throws Exception {
        // Counts offline items whose given column equals value. For example, count("isOfffinish",
        // false) counts offline items still being fetched.
        return db.count(DeviceMainContentResp.class, WhereBuilder.b("isOffline", "=", true).and(where, "=", value));
    }

    /** Taps row i (0 to 2) of the main feed or of a joke list. */
    private Activity openRow(ListView lv, int i) throws Exception {
        // The position counts header rows, but getChildAt counts only visible children. With one
        // header and first visible position 0, row 2 is position 3 and child 3.
        int p = i + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getChildAt(p - lv.getFirstVisiblePosition()), p, p);
        // Gives the opened screen time to come up before current() is read.
        step(100);
        return current();
    }

    @Test
    public void onWifiItemsAreKeptOfflineAndReadWithoutTheNetwork() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        enterMainFeed(1);
        // At least six items must be fully stored, with none left half done, before the network
        // goes.
        waitFor("offline items finished", () -> count("isOfffinish", true) >= 6 && count("isOfffinish", false) == 0);

        // With the server stopped and no network, everything shown after the relaunch must come
        // from stored data.
        StubServer.stop();
        network(-1);
        back();
        back();
        open(launcherIntent(), -1);
        MainActivity main = waitForScreen(MainActivity.class);
        ListView lv = (ListView) main.findViewById(R.id.lv_showtest);
        boolean page = false, jokes = false;
        // Goes through groups of three rows until both a web page item and a joke list have been
        // opened. The test fails if that takes more than four groups.
        for (int group = 0; !(page && jokes); group++) {
            assertTrue("each kind in the first groups", group < 4);
            for (int i = 0; i < 3; i++) {
                View row = lv.getChildAt(i + lv.getHeaderViewsCount());
                // Offline rows carry a type label starting with 离线.
                assertTrue(((TextView) row.findViewById(R.id.item_type)).getText().toString().startsWith("离线"));
                BitmapDrawable cover = (BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable();
                // The cover is a decoded bitmap 640 pixels wide, loaded without the server.
                assertEquals(640, cover.getBitmap().getWidth());
                Activity c = openRow(lv, i);
                assertTrue(c instanceof ContentActivity);
                WebView web = (WebView) c.findViewById(R.id.content_web);
                if (web != null) {
                    String url = shadowOf(web).getLastLoadedUrl();
                    assertTrue(url, url.startsWith("file://" + MyConstant.HTML_DIR));
                    String html = new String(Files.readAllBytes(new File(url.substring(7)).toPath()), "UTF-8");
                    // A stored page must not point at the network. Every src in it must name a
                    // file that exists.
                    assertFalse("a page refers to the network", html.contains("=\"http"));
                    Matcher m = Pattern.compile("src=\"([^\"]+)").matcher(html);
                    while (m.find()) {
                        assertTrue(m.group(1), new File(m.group(1)).isFile());
                    }
                    page = true;
                } else if (c.findViewById(R.id.dz_List) != null) {
                    assertTrue(((ListView) c.findViewById(R.id.dz_List)).getAdapter().getCount() > 0);
                    jokes = true;
                } else {
                    // Any other screen is the comic pager, and its counter reads 1/N with N at
                    // least 1.
                    String pages = ((TextView) c.findViewById(R.id.cartoon_page)).getText().toString();
                    assertTrue(pages, pages.matches("1/[1-9]\\d*"));
                }
                back();
            }
            // Moves the feed to the next group of three and lets it settle before its rows are
            // read.
            tap(R.id.iv_nextgroup);
            step(500);
        }
    }

    /** On wifi the service asks for lists while fewer than 36 unread items are kept and a list brings new ones. */
    @Test
    public void onWifiListsAreAskedUntilOneBringsNothingNew() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        app.startService(new Intent(app, OffineServices.class).setAction(OffineServices.WIFI));
        // More than two batches of unread items means at least three lists were taken.
        waitFor("more than the first two lists kept", () -> count("isreading", false) > 2 * StubState.FEED_BATCH);
        // The real-time sleep and the stepped time give any further list request room to arrive.
        // The count taken after the first pause must not grow during the second.
        Thread.sleep(500);
        step(1000);
        int lists = StubServer.requests("snap_list").size();
        Thread.sleep(500);
        step(1000);
        assertEquals("no more lists once one brings nothing new", lists, StubServer.requests("snap_list").size());
    }

    /** Read items beyond the newest 36 go at the next start, with their pages. */
    @Test
    public void onlyTheNewest36ReadItemsAreKept() throws Exception {
        new File(MyConstant.HTML_DIR).mkdirs();
        // Adds 38 items, 9001 to 9038, that are offline, finished and read, each with a page
        // record and an empty page file.
        for (int i = 9001; i <= 9038; i++) {
            DeviceMainContentResp item = new DeviceMainContentResp();
            item.setId(i);
            item.setOffline(true);
            item.setOfffinish(true);
            item.setIsreading(true);
            item.setCreateTime(String.format("2024-01-01 00:%02d:00", i));
            // Content type id 1 is the kind ReadingTest reads through a WebView page, which
            // matches the page record.
            item.setContentType("{\"id\":1}");
            db.saveOrUpdate(item);
            DbTWHtmlData html = new DbTWHtmlData();
            html.setSpid(i);
            html.setPath(MyConstant.HTML_DIR + i + ".html");
            db.saveOrUpdate(html);
            new File(html.getPath()).createNewFile();
        }
        MyApplication.setKey("isfirst", "true");
        open(launcherIntent(), -1);
        waitForScreen(MainActivity.class);
        // After the start, 36 of the 38 read items remain.
        waitFor("the oldest two gone", () -> count("isreading", true) == 36);
        for (int i = 9001; i <= 9038; i++) {
            // The two lowest ids, 9001 and 9002, are removed along with their page files, and
            // every other item and page stays.
            assertEquals(i > 9002, db.findById(DeviceMainContentResp.class, i) != null);
            assertEquals(i > 9002, new File(MyConstant.HTML_DIR + i + ".html").exists());
        }
    }

    /** Leaves the app and starts it again; the start creates AServices anew, which uploads the log. */
    private void restart(int round) throws Exception {
        back();
        back();
        open(launcherIntent(), -1);
        // Round 1 waits until no record with error 0 is left, and round 2 until none with error 1
        // is left. Each round expects exactly one upload request.
        waitFor("upload " + round + " taken in", () -> StubServer.requests("reading_log").size() == 1
                && db.count(DbRedingLogData.class, WhereBuilder.b("error", "=", round - 1)) == 0);
    }

    @Test
    public void theReadingLogIsUploadedAndARejectedRecordIsRetriedOnce() throws Exception {
        MainActivity main = enterMainFeed(3);
        ListView lv = (ListView) main.findViewById(R.id.lv_showtest);
        ListView dz = null;
        // Opens feed rows in turn until one shows a joke list, and steps back from the others.
        for (int i = 0; dz == null; i++) {
            dz = (ListView) openRow(lv, i).findViewById(R.id.dz_List);
            if (dz == null) {
                back();
            }
        }
        // Opening the comments of three jokes creates three reading-log records.
        for (int i = 0; i < 3; i++) {
            tap(dz.getChildAt(i).findViewById(R.id.comment_click));
            CommentDZActivity read = waitForScreen(CommentDZActivity.class);
            waitFor("the joke", () -> ((TextView) read.findViewById(R.id.dz_content)).length() > 0);
            back();
        }
        List<DbRedingLogData> logs = db.findAll(DbRedingLogData.class);
        assertEquals(3, logs.size());
        long a = logs.get(0).getLogId(), b = logs.get(1).getLogId(), c = logs.get(2).getLogId();
        // The server rejects records a and c and accepts b.
        StubServer.state().rejectLog(a);
        StubServer.state().rejectLog(c);
        back();
        restart(1);
        // Only b is taken in. It is deleted locally, while a and c stay with error 1.
        assertEquals(b, StubServer.state().readingLogs().get(0).getLongValue("logId"));
        assertEquals(1, db.findById(DbRedingLogData.class, a).getError());
        assertEquals(1, db.findById(DbRedingLogData.class, c).getError());
        assertEquals(null, db.findById(DbRedingLogData.class, b));

        // c is accepted on its retry, a is rejected a second time: both go
        StubServer.reset();
        StubServer.state().rejectLog(a);
        open(launcherIntent(), -1);
        waitForScreen(MainActivity.class);
        restart(2);
        assertEquals(c, StubServer.state().readingLogs().get(0).getLongValue("logId"));
        // A record rejected a second time is dropped too, so the table ends empty.
        assertTrue(db.findAll(DbRedingLogData.class).isEmpty());
    }
}
