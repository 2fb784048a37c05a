/*
 * Drives the account screens the way a user would: from the launcher through the guide and main
 * feed to the profile. The tests then check what shows on screen, the latest toast, stored
 * preferences, local database rows and the requests the stub server recorded. The helpers build on
 * one another: profile leads to loginScreen, which leads to registerScreen. loggedIn also waits
 * until the local database holds the seeded user's collections and some comments. Swipe-delete and
 * paging go through the XListView helpers shared with AppTest.
 */
package cn.ralvolix.kyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.tencent.android.tpush.XGPushManager;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.ralvolix.kyl.Activity.CommentDZActivity;
import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.Activity.GuideActivity;
import cn.ralvolix.kyl.Activity.LoginActivity;
import cn.ralvolix.kyl.Activity.MainActivity;
import cn.ralvolix.kyl.Activity.MycollectActivity;
import cn.ralvolix.kyl.Activity.MycommentActivity;
import cn.ralvolix.kyl.Activity.PersonActivity;
import cn.ralvolix.kyl.Activity.RegisterActivity;
import cn.ralvolix.kyl.Activity.SettingActivity;
import cn.ralvolix.kyl.Activity.WelcomeActivity;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.view.XListView;
import stubserver.StubServer;
import stubserver.StubState;

/** Register, login, profile, my collections and comments, from the main feed's avatar. */
public class AccountTest extends AppTest {

    /**
     * JUnit runs this before the base class's closeApp, so a Weibo account set by one test never
     * reaches the next.
     */
    @After
    public void signOutOfWeibo() {
        MyConstant.mController.setSignedInAccount(SHARE_MEDIA.SINA, null, null);
    }

    private PersonActivity profile() throws Exception {
        // Page 1 picks the first style page of the guide.
        enterMainFeed(1);
        tap(R.id.iv_userimage);
        return waitForScreen(PersonActivity.class);
    }

    private LoginActivity loginScreen() throws Exception {
        profile();
        tap(R.id.login);
        return waitForScreen(LoginActivity.class);
    }

    /**
     * The text is set directly, without keystrokes.
     */
    private void type(int id, String text) {
        ((EditText) current().findViewById(id)).setText(text);
    }

    private void tapAndToast(int id, String toast) throws Exception {
        tap(id);
        // toast() is the latest toast shown, so each tap must produce the expected message itself.
        assertEquals(toast, toast());
    }

    private void registerScreen() throws Exception {
        loginScreen();
        tap(R.id.log_sign);
        waitForScreen(RegisterActivity.class);
    }

    private void register(String email, String name) throws Exception {
        type(R.id.reg_email, email);
        type(R.id.reg_name, name);
        // Both password fields match, so the form passes its local checks and goes on to the
        // server.
        type(R.id.reg_pass, "pw1");
        type(R.id.reg_pass_sure, "pw1");
        tap(R.id.reg_btn);
    }

    /** The seeded user logged in by e-mail, back on the profile with their rows fetched. */
    private PersonActivity loggedIn() throws Exception {
        loginScreen();
        logIn();
        PersonActivity p = waitForScreen(PersonActivity.class);
        // The collection count must equal the stub's count for user 10001 exactly, and at least
        // one comment row must be present.
        waitFor("the user's rows", () -> rows(DbCollectData.class) == StubServer.state().collectsOf(10001).size()
                && rows(CommentData.class) > 0);
        return p;
    }

    private long rows(Class<?> table) throws Exception {
        // This counts every row of the table in the app's database, whoever owns it.
        return MyApplication.getDbUtilsInstance().count(com.lidroid.xutils.db.sqlite.Selector.from(table));
    }

    private XListView list(int id) {
        return (XListView) current().findViewById(id);
    }

    private void tapRow(XListView lv, int position) throws Exception {
        step(10);
        // performItemClick takes a list position, so headers are added. It returns true only if a
        // click listener handled the tap.
        assertTrue(lv.performItemClick(row(lv, position), position + lv.getHeaderViewsCount(), 0));
        step(10);
    }

    private Object item(XListView lv, int position) {
        return lv.getItemAtPosition(position + lv.getHeaderViewsCount());
    }

    private int shown(XListView lv) {
        // The list's adapter counts headers and footers too; subtracting both leaves the data
        // rows.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    @Test
    public void registerChecksEachFieldInTurnAndSendsNothing() throws Exception {
        // Each tap fills in one more field, so the toasts show the order of the checks: e-mail,
        // e-mail format, nickname, password, confirmation, match.
        registerScreen();
        tapAndToast(R.id.reg_btn, "请输入登录邮箱");
        type(R.id.reg_email, "new@app");
        tapAndToast(R.id.reg_btn, "请输入合法的邮箱地址");
        type(R.id.reg_email, "new@app.example");
        tapAndToast(R.id.reg_btn, "请输入您的昵称");
        type(R.id.reg_name, "新人");
        tapAndToast(R.id.reg_btn, "请输入登录密码");
        type(R.id.reg_pass, "pw1");
        tapAndToast(R.id.reg_btn, "请再次输入登录密码");
        type(R.id.reg_pass_sure, "pw2");
        tapAndToast(R.id.reg_btn, "您两次输入的密码不一致，请重新输入登录密码");
        // The pause gives any stray request time to reach the stub before the test asserts that
        // none arrived.
        Thread.sleep(300);
        assertTrue(StubServer.requests("check_unique").isEmpty() && StubServer.requests("user_register").isEmpty());
    }

    @Test
    public void registerChecksTheEmailOverHttpsThenRegistersAndCloses() throws Exception {
        registerScreen();
        register("new@app.example", "新人");
        waitForScreen(LoginActivity.class);
        assertEquals("注册成功！", toast());
        // The stub records whether each request came over HTTPS.
        assertTrue(StubServer.last("check_unique").https);
        StubState.User u = StubServer.state().userByEmail("new@app.example");
        assertEquals("新人", u.nickName);
        assertEquals("pw1", u.password);
    }

    @Test
    public void registerShowsATakenEmailAndTheServersRefusal() throws Exception {
        registerScreen();
        register("demo@app.example", "小鱼二号");
        waitFor("the taken e-mail", () -> "该邮箱已被注册！请重新输入！".equals(toast()));
        assertTrue(StubServer.requests("user_register").isEmpty());
        // A nickname made of spaces passes the local checks but is refused by the server, so the
        // screen stays and nothing is stored.
        register("other@app.example", "  ");
        waitFor("the refusal", () -> "昵称不能为空".equals(toast()));
        assertTrue(current() instanceof RegisterActivity);
        assertEquals(null, StubServer.state().userByEmail("other@app.example"));
    }

    @Test
    public void loginChecksEmailAndPasswordFirst() throws Exception {
        loginScreen();
        tapAndToast(R.id.log_btn, "请输入登录邮箱");
        type(R.id.log_email, "demo");
        tapAndToast(R.id.log_btn, "请输入合法的邮箱地址");
        type(R.id.log_email, "demo@app.example");
        tapAndToast(R.id.log_btn, "请输入登录密码");
        Thread.sleep(300);
        assertTrue(StubServer.requests("user_login").isEmpty());
    }

    @Test
    public void loginKeepsTheUserTagsPushAndFetchesTheirRows() throws Exception {
        // The label is set on the server before login so that the login answer carries it.
        StubServer.state().user(10001).label = "极客";
        PersonActivity p = loggedIn();
        assertEquals(10001, MyApplication.getSharedPreferenceslong("kylUid"));
        assertEquals("true", MyApplication.getSharedPreferences("islog"));
        assertEquals("极客", MyApplication.getSharedPreferences("people"));
        assertTrue(XGPushManager.getTags().contains("极客"));
        // Collections are fetched for the uid just stored.
        assertEquals(10001, StubServer.last("personal/collects").data.getLongValue("kylUid"));
        assertTrue(StubServer.last("user_login").https);
        assertEquals("小鱼", text(R.id.username));
        assertEquals("极客青年", text(R.id.usertype));
        assertEquals(View.GONE, p.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void loginShowsTheServersMessageForAWrongPassword() throws Exception {
        loginScreen();
        type(R.id.log_email, "demo@app.example");
        // This is a wrong password for the seeded account; logIn uses 123456.
        type(R.id.log_pass, "654321");
        tap(R.id.log_btn);
        waitFor("the refusal", () -> "密码错误".equals(toast()));
        assertTrue(current() instanceof LoginActivity);
        assertFalse(MyApplication.getSharedPreferences("islog").equals("true"));
    }

    @Test
    public void weiboLoginWithoutAnAccountFails() throws Exception {
        // No Weibo account is signed in, since the @After clears it, so authorisation fails before
        // any login request.
        loginScreen();
        tap(R.id.log_web);
        waitFor("the refusal", () -> "授权失败".equals(toast()));
        assertTrue(StubServer.requests("user_login").isEmpty());
    }

    @Test
    public void weiboLoginPostsTheProfile() throws Exception {
        // The profile goes in with a string uid, and the test expects it back as the number
        // 7700123 under weiboInfo.openid.
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("uid", "7700123");
        p.put("screen_name", "微博小鱼");
        p.put("profile_image_url", "http://img1.fishapp.example/avatar/7.png");
        p.put("location", "杭州");
        p.put("description", "爱看段子");
        p.put("verified", false);
        p.put("gender", 1);
        p.put("favourites_count", 5);
        p.put("friends_count", 10);
        p.put("followers_count", 20);
        MyConstant.mController.setSignedInAccount(SHARE_MEDIA.SINA, "7700123", p);
        loginScreen();
        tap(R.id.log_web);
        waitForScreen(PersonActivity.class);
        assertEquals("weibo", StubServer.last("user_login").data.getString("loginMode"));
        assertTrue(StubServer.last("user_login").https);
        assertEquals(7700123, StubServer.last("user_login").data.getJSONObject("weiboInfo").getLongValue("openid"));
        assertEquals("true", MyApplication.getSharedPreferences("islog"));
        assertEquals("微博小鱼", text(R.id.username));
    }

    @Test
    public void profileChangesStyleAndLogsOut() throws Exception {
        loggedIn();
        tap(R.id.change);
        ViewPager pager = (ViewPager) waitForScreen(GuideActivity.class).findViewById(R.id.viewpaper);
        // Index 2 is the third guide page, which carries tag 3; the server then records the label
        // 内涵.
        pager.setCurrentItem(2);
        step(10);
        tap(pager.findViewWithTag(3));
        waitForScreen(PersonActivity.class);
        assertEquals("内涵", StubServer.last("set_label").data.getString("label"));
        assertEquals("内涵", StubServer.state().user(10001).label);
        assertEquals("内涵青年", text(R.id.usertype));
        tap(R.id.logout);
        waitForScreen(WelcomeActivity.class);
        // Logging out empties islog and the uid, and the app then passes through the welcome
        // screen back to the main feed.
        assertEquals("", MyApplication.getSharedPreferences("islog"));
        assertEquals(0, MyApplication.getSharedPreferenceslong("kylUid"));
        waitForScreen(MainActivity.class);
        tap(R.id.iv_userimage);
        waitForScreen(PersonActivity.class);
        assertEquals(View.VISIBLE, current().findViewById(R.id.login).getVisibility());
    }

    @Test
    public void aGuestGetsTheLoginScreenButSettingsOpen() throws Exception {
        PersonActivity p = profile();
        assertEquals(View.GONE, p.findViewById(R.id.userinfo).getVisibility());
        // For a guest, each of these entries opens the login screen, and back returns to the
        // profile.
        for (int id : new int[] { R.id.myfav, R.id.mycomment, R.id.change }) {
            tap(id);
            waitForScreen(LoginActivity.class);
            back();
            waitForScreen(PersonActivity.class);
        }
        tap(R.id.more);
        waitForScreen(SettingActivity.class);
    }

    @Test
    public void myCollectionsAndCommentsOpenAndDeleteRows() throws Exception {
        loggedIn();
        tap(R.id.myfav);
        waitForScreen(MycollectActivity.class);
        XListView lv = list(R.id.collect_List);
        // The seeded user has 3 collections, and the first one shown is content 99.
        assertEquals(3, shown(lv));
        assertEquals(99, ((DbCollectData) item(lv, 0)).getContentId());
        tapRow(lv, 0);
        assertEquals(99, waitForScreen(CommentDZActivity.class).getIntent().getBundleExtra("Bundle").getInt("contentid"));
        back();
        lv = list(R.id.collect_List);
        // Deleting row 0 removes it from the list at once. It leaves the server and the local
        // table soon after, leaving 2 rows.
        tap(swipeOpen(lv, 0));
        assertEquals(2, shown(lv));
        waitFor("the server's removal", () -> !StubServer.state().collectedIds(10001).contains(99));
        assertEquals(2, rows(DbCollectData.class));
        tapRow(lv, 0);
        waitForScreen(ContentActivity.class);
        assertEquals("漫画", text(R.id.content_type));
        // Next steps through the collections in list order, and the last one gives a toast
        // instead.
        tap(R.id.tool_next);
        assertEquals("新闻", text(R.id.content_type));
        tapAndToast(R.id.tool_next, "已经是最后一条了！");
        back();
        back();
        tap(R.id.mycomment);
        waitForScreen(MycommentActivity.class);
        lv = list(R.id.comment_List);
        CommentData newest = (CommentData) item(lv, 0);
        assertEquals(5264, newest.getId());
        // Deleting the newest comment leaves the seeded user 19 on the server.
        tap(swipeOpen(lv, 0));
        waitFor("the server's removal", () -> StubServer.state().commentsOf(10001).size() == 19);
        tapRow(lv, 0);
        assertEquals(4, waitForScreen(ContentActivity.class).getIntent().getBundleExtra("Bundle").getInt("from"));
        assertEquals(View.GONE, current().findViewById(R.id.tool_next).getVisibility());
    }

    @Test
    public void myCollectionsAndCommentsShowTwentyAPageKeepEveryRowAfterADeleteAndFetchMoreWhenFewRemain() throws Exception {
        StubState s = StubServer.state();
        List<Integer> items = new ArrayList<Integer>();
        for (StubState.Category cat : s.categories()) {
            for (StubState.Content c : s.itemsOf(cat)) {
                items.add(c.id);
            }
        }
        // Collects content items in category order until the user has 41, skipping items for which
        // collect returns null. Each later item gets a second-older createTime, so the list order
        // is fixed.
        for (int i = 0; s.collectsOf(10001).size() < 41; i++) {
            StubState.Collect c = s.collect(10001, items.get(i));
            if (c != null) {
                c.createTime -= i * 1000L;
            }
        }
        // Adds 100 comments, with 第0条 the newest; together with the seeded ones the server holds
        // 120.
        for (int i = 0; i < 100; i++) {
            s.addComment(10001, 1, "第" + i + "条").createTime -= i * 1000L;
        }
        loggedIn();
        waitFor("the first page of 100", () -> rows(CommentData.class) == 100);
        tap(R.id.myfav);
        waitForScreen(MycollectActivity.class);
        XListView lv = list(R.id.collect_List);
        // Only 20 rows show even though the database holds more.
        assertEquals(20, shown(lv));
        tap(swipeOpen(lv, 0));
        waitFor("the server's removal", () -> s.collectsOf(10001).size() == 40);
        // After the delete 19 rows show, and two footer taps should bring in every collection the
        // server still holds; the set comparison checks this.
        tap(lv.mFooterView);
        tap(lv.mFooterView);
        Set<Integer> collected = new HashSet<Integer>();
        for (int i = 0; i < shown(lv); i++) {
            collected.add(((DbCollectData) item(lv, i)).getContentId());
        }
        assertEquals(new HashSet<Integer>(s.collectedIds(10001)), collected);
        // Row 38 is second to last, so next leads to the last collection.
        tapRow(lv, 38);
        waitForScreen(ContentActivity.class);
        assertEquals("漫画", text(R.id.content_type));
        tap(R.id.tool_next);
        assertEquals("新闻", text(R.id.content_type));
        back();
        back();

        tap(R.id.mycomment);
        waitForScreen(MycommentActivity.class);
        lv = list(R.id.comment_List);
        assertEquals(20, shown(lv));
        assertEquals("第0条", ((CommentData) item(lv, 0)).getContent());
        tap(swipeOpen(lv, 0));
        waitFor("the server's removal", () -> s.commentsOf(10001).size() == 119);
        // Starting from 19 after the delete, each footer tap adds 20: 39, 59, 79, 99.
        for (int n = 39; n <= 99; n += 20) {
            tap(lv.mFooterView);
            assertEquals(n, shown(lv));
        }
        // As the shown rows near the local ones, the app fetches page 2, and the test expects 118
        // local rows afterwards.
        waitFor("the second page", () -> StubServer.last("personal/comments").data.getIntValue("pageNumber") == 2
                && rows(CommentData.class) == 118);
        step(100);
        tap(lv.mFooterView);
        Set<Integer> commented = new HashSet<Integer>();
        for (int i = 0; i < shown(lv); i++) {
            commented.add(((CommentData) item(lv, i)).getId());
        }
        // Every shown row is expected to be distinct, and id 5055 is expected last.
        assertEquals(118, commented.size());
        assertEquals(5055, ((CommentData) item(lv, 117)).getId());
    }
}
