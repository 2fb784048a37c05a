/*
 * Reads each kind of feed item through the content screens against the stub server: web-page
 * articles, joke lists and comic pagers. It covers likes, collects, comments, shares, reports, the
 * picture viewer and failing answers. feed reaches the main feed and keeps the snap_list answer in
 * fed, and openRow then opens one of its rows. Most checks wait on the current screen's views
 * together with the requests the stub server recorded. Small helpers find views on the current
 * screen, count logged actions, pick context-menu entries, and tell whether an item holds a gif or
 * shows its picture.
 */
package cn.ralvolix.kyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cn.ralvolix.kyl.Activity.CommentDZActivity;
import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.Activity.InputCommentActivity;
import cn.ralvolix.kyl.Activity.JBActivity;
import cn.ralvolix.kyl.Activity.LoginActivity;
import cn.ralvolix.kyl.Activity.MainActivity;
import cn.ralvolix.kyl.Activity.ShowWebImageActivity;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.fragment.ImageTextFragment;
import cn.ralvolix.kyl.model.DbGifData;
import cn.ralvolix.kyl.model.DbRedingLogData;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import stubserver.StubServer;
import stubserver.StubState;

public class ReadingTest extends AppTest {

    /**
     * Both fields are set by feed(), which must run before openRow or any read of fed.
     */
    private MainActivity main;
    private JSONArray fed;

    @Test
    public void readsEachKindAndStepsToTheNextItemOfTheFeed() throws Exception {
        // Dates the comics 200 minutes back. The comic screen shows 今天 for them.
        comicsMade(200);
        feed(1);
        openRow(0);
        // Starts at row 0 and moves through the first five items with tool_next, so fed's order
        // must match the order of those steps.
        for (int i = 0; i < 5; i++) {
            final JSONObject item = fed.getJSONObject(i);
            // n is the number of sub-items in the ids list. For example, "5,6,7" gives 3.
            final int id = item.getIntValue("id"), n = item.getString("ids").split(",").length;
            assertEquals(item.getString("categoryName"), text(R.id.content_type));
            // The contentType id selects the screen checked: 1 is a web page, 2 is a joke list,
            // and anything else is the comic pager.
            switch (JSON.parseObject(item.getString("contentType")).getIntValue("id")) {
            case 1:
                final int comments = StubServer.state().commentCount(id);
                // Waits for the page URL, the comment count (hidden when 0), at most 10 comments
                // listed, and a comments request for this id.
                waitFor("page and counts of " + id, () -> ("http://www.funapp.example/content/snap_detail/" + id + "?client=android")
                        .equals(shadowOf((WebView) find(R.id.content_web)).getLastLoadedUrl())
                        && StubServer.requests("info_general").size() > 0 && text(R.id.comment_count).equals("" + comments)
                        && find(R.id.comment_count).isShown() == comments > 0
                        && ((ViewGroup) find(R.id.new_comments_list)).getChildCount() == Math.min(comments, 10)
                        && StubServer.requests("info_comments").stream().anyMatch(r -> r.data.getIntValue("contentId") == id));
                settle(); // the page's comments land before the next item asks for its own
                break;
            case 2:
                final ListView jokes = (ListView) find(R.id.dz_List);
                // The trailing commas keep an id from matching as a prefix: "12," does not start
                // "123,".
                waitFor("jokes of " + id, () -> jokes.getCount() == n && (item.getString("ids") + ",")
                        .startsWith(((DeviceContentDetailResp) jokes.getItemAtPosition(0)).getId() + ","));
                break;
            default:
                waitFor("comics of " + id, () -> text(R.id.cartoon_page).equals("1/" + n));
                ((ViewPager) find(R.id.mViewPager)).setCurrentItem(1);
                assertEquals("2/" + n, text(R.id.cartoon_page));
                assertEquals("今天", text(R.id.cartoon_time));
            }
            // Clears recorded requests, so the next item's waits see only its own requests.
            StubServer.clearRequests();
            tap(R.id.tool_next);
        }
    }

    @Test
    public void likeCollectAndCommentOnAnArticleWithTheirRefusals() throws Exception {
        feed(1);
        final int id = fed.getJSONObject(1).getIntValue("id"), likes = StubServer.state().likes(id);
        openRow(1);
        waitFor("counts", () -> text(R.id.zang_count).equals("" + likes));
        // The first tap likes and adds one. The second tap, after coming back, changes nothing,
        // and only one like is logged.
        tap(R.id.zang_click);
        waitFor("the like", () -> find(R.id.zang).isSelected() && text(R.id.zang_count).equals("" + (likes + 1)));
        tap(R.id.zang_click);
        back();
        openRow(1);
        waitFor("the kept like", () -> find(R.id.zang).isSelected() && text(R.id.zang_count).equals("" + (likes + 1)));
        tap(R.id.zang_click);
        step(300);
        assertEquals(1, sent("like"));
        assertEquals(likes + 1, StubServer.state().likes(id));

        // Collecting needs a login, and the first tap opens LoginActivity. The login itself is
        // done from the comment input.
        tap(R.id.fav_click);
        waitForScreen(LoginActivity.class);
        back();
        tap(R.id.comment_input);
        logIn();
        waitForScreen(ContentActivity.class);
        tap(R.id.fav_click);
        // The collect and uncollect are checked against user 10001's collected ids on the server.
        waitFor("the collect", () -> find(R.id.fav_count).isSelected() && StubServer.state().collectedIds(10001).contains(id));
        tap(R.id.fav_click);
        waitFor("the uncollect", () -> !find(R.id.fav_count).isSelected() && !StubServer.state().collectedIds(10001).contains(id));

        tap(R.id.comment_input);
        waitForScreen(InputCommentActivity.class);
        tap(R.id.send);
        // An empty comment is refused with a toast, and the input screen stays.
        assertEquals("评论内容不能为空！", toast());
        assertTrue(current() instanceof InputCommentActivity);
        ((EditText) find(R.id.edittext_commemt)).setText("写得真好");
        // The expected count is taken before sending, as the server's count plus one.
        String count = "" + (StubServer.state().commentCount(id) + 1);
        tap(R.id.send);
        final ViewGroup rows = (ViewGroup) waitForScreen(ContentActivity.class).findViewById(R.id.new_comments_list);
        // The new comment is placed first in the list.
        waitFor("the comment", () -> text(R.id.comment_count).equals(count) && "写得真好".equals(
                ((TextView) rows.getChildAt(0).findViewById(R.id.comment_content)).getText().toString()));
        assertEquals(1, sent("comment"));
        assertEquals(count, "" + StubServer.state().commentCount(id));
    }

    @Test
    public void shareAndReportAComic() throws Exception {
        // Dates the comics three days and 200 minutes back, which the screen shows as 3天前.
        comicsMade(3 * 24 * 60 + 200);
        feed(1);
        // The group's second comic loses its images on the server, for the check at the end of the
        // test.
        int bare = Integer.parseInt(fed.getJSONObject(0).getString("ids").split(",")[1]);
        StubServer.state().content(bare).images.clear();
        openRow(0);
        waitFor("a comic with comments", () -> find(R.id.jb) != null && ((ViewGroup) find(R.id.new_comments_list)).getChildCount() > 0);
        assertEquals("3天前", text(R.id.cartoon_time));
        // The comic on screen is the one held in the report button's tag.
        int id = ((DeviceContentDetailResp) find(R.id.jb).getTag()).getId(), shares = StubServer.state().content(id).shares;
        tap(R.id.share);
        PopupWindow share = shadowOf(app).getLatestPopupWindow();
        tap(share.getContentView().findViewById(R.id.share_wb));
        waitFor("the share", () -> sent("share") == 1 && !share.isShowing());
        assertEquals(shares + 1, StubServer.state().content(id).shares);
        List<SocializeEntity> posted = UMSocialService.getSharedEntities();
        // The shared content ends with the comic's public detail link.
        assertTrue(posted.get(posted.size() - 1).getShareContent().endsWith("/content/info_detail/" + id + "?share=android"));

        tap(R.id.jb);
        // Menu entry 0 opens the report screen. Sending the report returns to the comic with a
        // toast.
        menu(0);
        waitForScreen(JBActivity.class);
        tap(R.id.btn_jb);
        waitForScreen(ContentActivity.class);
        assertEquals("举报成功！", toast());
        JSONObject report = StubServer.state().reports().get(0);
        assertEquals("inform", report.getString("action"));
        assertEquals(id, report.getIntValue("targetId"));

        // the next comic of the group has no pictures: it is shared without one
        ViewPager pager = (ViewPager) find(R.id.mViewPager);
        pager.setCurrentItem(1);
        step(100);
        View bareShare = null;
        // The pager's children need not be in item order, so the share button is found by the
        // comic id in its tag.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(R.id.share);
            bareShare = ((DeviceContentDetailResp) v.getTag()).getId() == bare ? v : bareShare;
        }
        tap(bareShare);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        // a year old comic is counted in months
        back();
        back();
        // Comics 400 days old are shown in months, as 13月前.
        comicsMade(400 * 24 * 60);
        openRow(0);
        waitFor("the comic's age", () -> "13月前".equals(text(R.id.cartoon_time)));
    }

    @Test
    public void jokeDetailCopiesPagesLikesOnceAndLogsTheReading() throws Exception {
        feed(1);
        openRow(2);
        final ListView jokes = (ListView) find(R.id.dz_List);
        waitFor("jokes", () -> jokes.getCount() == 3);
        int at = 0;
        // Picks the joke with the most comments, and the earliest one on a tie.
        for (int i = 0; i < 3; i++) {
            at = ((DeviceContentDetailResp) jokes.getItemAtPosition(i)).getComments() > ((DeviceContentDetailResp) jokes.getItemAtPosition(at)).getComments() ? i : at;
        }
        final DeviceContentDetailResp joke = (DeviceContentDetailResp) jokes.getItemAtPosition(at);
        // Scrolls the joke into view, because getChildAt reaches only visible rows.
        jokes.setSelection(at);
        step(10);
        final View row = jokes.getChildAt(at - jokes.getFirstVisiblePosition());
        tap(row.findViewById(R.id.dz_content));
        waitForScreen(CommentDZActivity.class);
        final ViewGroup rows = (ViewGroup) find(R.id.new_comments_list);
        // Detail shows 10 new comments, some hot comments, and the joke's comment count.
        waitFor("the joke", () -> rows.getChildCount() == 10 && ((ViewGroup) find(R.id.hot_comments_list)).getChildCount() > 0
                && text(R.id.comment_count).equals("" + joke.getComments()));
        // The detail shows the joke's text with its <p> tags stripped.
        assertEquals(joke.getContent().replaceAll("</?p>", ""), text(R.id.dz_content));
        tap(R.id.jb);
        menu(0);
        // Menu entry 0 copies the joke text to the clipboard.
        assertEquals(text(R.id.dz_content), ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        ViewGroup scroll = (ViewGroup) find(R.id.comment_scr);
        // Scrolling to the bottom loads the next page until all of the joke's comments are listed.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight());
        waitFor("the next page", () -> rows.getChildCount() == joke.getComments());

        final TextView zang = (TextView) rows.getChildAt(0).findViewById(R.id.comment_zang);
        final String likes = "" + (Integer.parseInt(zang.getText().toString()) + 1);
        tap(zang);
        waitFor("the comment's like", () -> zang.isSelected() && zang.getText().toString().equals(likes));
        // A liked comment turns red and its count goes up by one.
        assertEquals(app.getResources().getColor(R.color.red), zang.getCurrentTextColor());

        // The joke's like is kept after leaving, and a second tap after reopening logs no further
        // like.
        tap(R.id.zang_click);
        waitFor("the joke's like", () -> find(R.id.zang).isSelected());
        back();
        tap(row.findViewById(R.id.comment_click));
        waitForScreen(CommentDZActivity.class);
        waitFor("the kept like", () -> find(R.id.zang).isSelected());
        tap(R.id.zang_click);
        step(300);
        assertEquals(1, sent("like"));
        back();
        List<DbRedingLogData> logs = MyApplication.getDbUtilsInstance().findAll(DbRedingLogData.class);
        // The two detail visits give two log records. The first names this joke and has a duration
        // above 0.
        assertEquals(2, logs.size());
        assertEquals(joke.getId(), logs.get(0).getInfoId());
        assertTrue(logs.get(0).getDuration() > 0);
    }

    @Test
    public void pictureViewerSavesAndAGifIsDownloadedOnceThenShownFromTheCache() throws Exception {
        feed(3);
        int at = 0;
        // Finds the first fed item with a gif among its sub-items. Rows come in groups of three,
        // so for at = 7 the feed moves two groups on and opens row 1.
        while (!gif(fed.getJSONObject(at).getString("ids"))) {
            at++;
        }
        for (int i = 0; i < at / 3; i++) {
            tap(R.id.iv_nextgroup);
            step(500);
        }
        openRow(at % 3);
        final ListView jokes = (ListView) find(R.id.dz_List);
        waitFor("pictures", () -> jokes.getChildCount() > 1 && shows(jokes.getChildAt(0))
                && shows(jokes.getChildAt(1)));
        // The gif may be in either of the first two rows. The other row is a still picture.
        int g = gif(jokes.getItemAtPosition(0)) ? 0 : 1;
        View gifRow = jokes.getChildAt(g), still = jokes.getChildAt(1 - g);
        String name = ((DeviceContentDetailResp) jokes.getItemAtPosition(g)).getCoverImage().replaceAll(".*/|\".*", "");
        // The gif is cached under its path in GIF_DIR and fetched exactly once.
        waitFor("the cached gif", () -> MyApplication.getDbUtilsInstance().findById(DbGifData.class, MyConstant.GIF_DIR + name) != null);
        assertEquals(1, StubServer.requests(name).size());

        tap(picture(still));
        waitFor("the picture", () -> current() instanceof ShowWebImageActivity && shows(find(android.R.id.content)));
        tap(R.id.save);
        // A still picture is saved under IMAGE_DIR, and a gif is saved from its cached path. The
        // gallery records both in order.
        assertEquals("已保存至手机相册>kylimg", toast());
        tap(picture(gifRow));
        waitFor("the gif", () -> current() instanceof ShowWebImageActivity && shows(find(android.R.id.content)));
        tap(R.id.save);
        assertEquals("已保存至手机相册>gif", toast());
        assertEquals(2, gallery.saved.size());
        assertTrue(gallery.saved.get(0).startsWith(MyConstant.IMAGE_DIR) && new File(gallery.saved.get(0)).length() > 0);
        assertEquals(MyConstant.GIF_DIR + name, gallery.saved.get(1));

        tap(picture(still));
        waitForScreen(ShowWebImageActivity.class);
        ImageView photo = picture(find(android.R.id.content));
        long t = SystemClock.uptimeMillis();
        for (int a = 0; a < 2; a++) {
            // Action 0 and then action 1 make a down and an up, one tap on the photo's centre. The
            // tap closes the viewer.
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + a, a, photo.getWidth() / 2, photo.getHeight() / 2, 0));
        }
        step(500);
        assertTrue(current() instanceof ContentActivity);
        tap(gifRow.findViewById(R.id.dz_content));
        waitFor("the gif joke", () -> current() instanceof CommentDZActivity && shows(find(android.R.id.content)));
        // The gif shows in the joke detail from the cache, with no second request.
        assertEquals(1, StubServer.requests(name).size());

        // a gif whose download has not come (the server is gone) is not saved
        StubServer.stop();
        // With the server gone, a gif that was never downloaded cannot be saved. The gallery stays
        // at two and the viewer stays open.
        open(new Intent(app, ShowWebImageActivity.class).putExtra("image", StubState.IMG_HOST + "/img/0.gif"), -1);
        tap(R.id.save);
        assertEquals(2, gallery.saved.size());
        assertTrue(current() instanceof ShowWebImageActivity);
    }

    @Test
    public void anArticleReportsFromItsPageScriptAndLoadsEachCommentPageOnce() throws Exception {
        feed(1);
        final int id = fed.getJSONObject(1).getIntValue("id");
        for (int i = 0; i < 25; i++) {
            // With 25 more comments the count is past 20, so a second page is full and a third
            // page exists.
            StubServer.state().addComment(10002, id, "第" + i + "条");
        }
        final String comments = "" + StubServer.state().commentCount(id);
        openRow(1);
        final ViewGroup rows = (ViewGroup) find(R.id.new_comments_list);
        waitFor("the first comments", () -> rows.getChildCount() == 10 && text(R.id.comment_count).equals(comments));
        ScrollView scroll = (ScrollView) find(R.id.text_comment_content);
        int bottom = scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight();
        // Reaching the bottom three times in a row loads only one more page: 20 rows and 2
        // requests, even after a further wait.
        scroll.scrollTo(0, bottom);
        scroll.scrollTo(0, bottom - 1);
        scroll.scrollTo(0, bottom);
        waitFor("the second page", () -> rows.getChildCount() == 20);
        step(300);
        assertEquals(20, rows.getChildCount());
        assertEquals(2, StubServer.requests("info_comments").size());

        final Throwable[] thrown = new Throwable[1];
        final ImageTextFragment.JavascriptInterface page = (ImageTextFragment.JavascriptInterface)
                shadowOf((WebView) find(R.id.content_web)).getJavascriptInterface("imagelistner");
        // The page's script calls jb() off the main thread, as a WebView bridge does. Any
        // exception is carried back to this thread.
        Thread script = new Thread(() -> {
            try {
                page.jb();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        script.start();
        script.join();
        step(10);
        assertEquals(null, thrown[0]);
        // The script's call opens the same report menu as the button, and the report names this
        // article.
        menu(0);
        waitForScreen(JBActivity.class);
        tap(R.id.btn_jb);
        waitFor("the report", () -> StubServer.state().reports().size() == 1);
        assertEquals(id, StubServer.state().reports().get(0).getIntValue("targetId"));
    }

    @Test
    public void aJokeCommentThatCannotBePostedIsTold() throws Exception {
        feed(1);
        openRow(2);
        final ListView jokes = (ListView) find(R.id.dz_List);
        waitFor("jokes", () -> jokes.getCount() == 3);
        tap(jokes.getChildAt(0).findViewById(R.id.dz_content));
        waitForScreen(CommentDZActivity.class);
        tap(R.id.comment_input);
        logIn();
        waitForScreen(CommentDZActivity.class);
        tap(R.id.comment_input);
        waitForScreen(InputCommentActivity.class);
        ((EditText) find(R.id.edittext_commemt)).setText("说点什么");
        // The server is stopped after login, so sending the comment fails. The app returns to the
        // detail screen with a toast.
        StubServer.stop();
        tap(R.id.send);
        waitForScreen(CommentDZActivity.class);
        waitFor("the failure told", () -> "网络不给力，请稍后再试".equals(toast()));
    }

    @Test
    public void jokesAndComicsAnsweredWithoutTheirListShowNone() throws Exception {
        feed(1);
        StubServer.stop();
        // another server where the app's hosts lead (a network's sign-in page, say), then one that gives no data
        for (String body : new String[] {"<html>请先登录网络</html>", "{\"result\":true,\"message\":\"\"}"}) {
            AtomicInteger answered = new AtomicInteger();
            HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            other.createContext("/", ex -> {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
                answered.incrementAndGet();
            });
            other.start();
            try {
                for (int row : new int[] {2, 0}) {
                    // The answer count is taken before opening, so the wait is for this row's own
                    // answer.
                    int before = answered.get();
                    openRow(row);
                    waitFor("the answer", () -> answered.get() > before);
                    settle();
                    // Row 2 is the joke list and row 0 the comic pager. Neither may list anything.
                    assertEquals(0, row == 2 ? ((ListView) find(R.id.dz_List)).getCount()
                            : ((ViewPager) find(R.id.mViewPager)).getAdapter().getCount());
                    back();
                }
            } finally {
                // Stopping the server frees the port for the next body's server.
                other.stop(0);
            }
        }
    }

    /** Dates every comic page on the server this many minutes back. */
    private void comicsMade(long minutes) {
        for (StubState.Content c : StubServer.state().itemsOf(StubServer.state().category("漫画"))) {
            // minutes is a long, so 400 days (576000 minutes, 34,560,000,000 ms) does not
            // overflow.
            c.createTime = System.currentTimeMillis() - minutes * 60000L;
        }
    }

    private void feed(int page) throws Exception {
        main = enterMainFeed(page);
        // More than four entries means the list's rows have come in. fed is then the data array of
        // the last snap_list answer, in row order.
        waitFor("the feed", () -> ((ListView) main.findViewById(R.id.lv_showtest)).getCount() > 4);
        fed = JSON.parseArray(JSON.parseObject(StubServer.last("snap_list").answer).getString("data"));
    }

    private void openRow(int p) throws Exception {
        ListView lv = (ListView) main.findViewById(R.id.lv_showtest);
        // Child 0 is not a feed row, so row p is child and position p + 1.
        lv.performItemClick(lv.getChildAt(p + 1), p + 1, 0);
        waitForScreen(ContentActivity.class);
    }

    private View find(int id) {
        return current().findViewById(id);
    }

    private int sent(String action) {
        int n = 0;
        // Counts the log_action requests whose action field equals action.
        for (StubServer.Request r : StubServer.requests("log_action")) {
            n += action.equals(r.data.getString("action")) ? 1 : 0;
        }
        return n;
    }

    /** Picks an entry of the context menu now shown. */
    private void menu(int item) throws Exception {
        // Clicks an entry in the list of the latest dialog, then lets the result run.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        step(10);
    }

    private boolean gif(Object o) {
        // Takes either an ids list or a joke, and is true when any sub-item's first image on the
        // server is a gif.
        for (String m : (o instanceof String ? (String) o : ((DeviceContentDetailResp) o).getId() + "").split(",")) {
            List<StubState.Image> l = StubServer.state().content(Integer.parseInt(m)).images;
            if (!l.isEmpty() && l.get(0).format.equals("gif")) {
                return true;
            }
        }
        return false;
    }

    private boolean shows(View root) {
        ViewGroup c = (ViewGroup) root.findViewById(R.id.c_image);
        // True once the c_image container holds a child whose drawable has been set.
        return c != null && c.getChildCount() > 0 && picture(root).getDrawable() != null;
    }

    private ImageView picture(View row) {
        // The first child of the c_image container is the picture itself.
        return (ImageView) ((ViewGroup) row.findViewById(R.id.c_image)).getChildAt(0);
    }
}
