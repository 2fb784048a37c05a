/*
 * Drives the category screen, reached from the main feed, against the stub server. openCategories
 * opens the list screen and waits until there is one tab per server category. It also sets the
 * list and tabs fields that every helper reads, so each test calls it first. The tests then press
 * tabs, drag the pager, load and refresh row lists and act on single rows. Each result is checked
 * against the stub server's state and the requests it recorded, read through StubServer.last and
 * StubServer.requests, which is how paging and detail fetches are verified.
 */
package cn.ralvolix.kyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.ralvolix.kyl.Activity.CommentDZActivity;
import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.Activity.ListActivity;
import cn.ralvolix.kyl.Activity.ShowWebImageActivity;
import cn.ralvolix.kyl.adapter.CategroyContentAdapter;
import cn.ralvolix.kyl.fragment.CategoryDZFragment;
import cn.ralvolix.kyl.fragment.CategoryFragment;
import cn.ralvolix.kyl.view.MoreListView;
import stubserver.StubServer;
import stubserver.StubState;

public class CategoriesTest extends AppTest {

    /**
     * Set by openCategories and null before it runs.
     */
    private ListActivity list;
    private RadioGroup tabs;

    @Test
    public void tabsFollowTheServerAndARowOpensItsItemWithNextSteppingOn() throws Exception {
        openCategories();
        // The category list is asked for with an empty JSON object as its body.
        assertEquals("{}", StubServer.last("category_list").body);
        List<StubState.Category> cats = StubServer.state().categories();
        for (int i = 0; i < cats.size(); i++) {
            assertEquals(cats.get(i).name, ((TextView) tabs.getChildAt(i)).getText().toString());
            // Adapter index equals tab index. A category whose contentType is 2 gets a
            // CategoryDZFragment page, and every other value gets a CategoryFragment.
            assertEquals(cats.get(i).contentType == 2 ? CategoryDZFragment.class : CategoryFragment.class,
                    list.mAdapter.getItem(i).getClass());
        }
        assertTab(0, true);
        assertTab(1, false);

        // A leftward drag from x 600 to x 100 at a fixed height, which must move the pager exactly
        // one page forward.
        drag(list.mViewPager, 600, 300, 100, 300);
        assertEquals(1, list.mViewPager.getCurrentItem());
        assertTab(1, true);
        assertTab(0, false);
        // On page 1 the right arrow shows and the left one is gone. After tab 5 is pressed the two
        // are reversed.
        assertEquals(View.VISIBLE, list.findViewById(R.id.iv_nav_right).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.iv_nav_left).getVisibility());
        pressTab(5);
        assertEquals(5, list.mViewPager.getCurrentItem());
        assertTab(5, true);
        assertTab(1, false);
        assertEquals(View.VISIBLE, list.findViewById(R.id.iv_nav_left).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.iv_nav_right).getVisibility());
        Transformation t = new Transformation();
        // Sampling the indicator's animation at Long.MAX_VALUE gives its end state. Its x
        // translation must match tab 5's left edge to within half a pixel.
        list.findViewById(R.id.iv_nav_indicator).getAnimation().getTransformation(Long.MAX_VALUE, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        assertEquals(tabs.getChildAt(5).getLeft(), m[Matrix.MTRANS_X], 0.5);

        pressTab(0);
        final List<StubState.Content> items = StubServer.state().itemsOf(cats.get(0));
        ListView rows = rowsOf(0, items.size());
        // Positions count the list header, so position items.size() - 1 opens item items.size() -
        // 2, the last but one. The first tool_next then reaches the last item, and a second one
        // only shows the end-of-list toast.
        rows.performItemClick(null, items.size() - 1, 0);
        ContentActivity content = waitForScreen(ContentActivity.class);
        assertEquals(cats.get(0).name, text(R.id.content_type));
        assertEquals(Color.parseColor(cats.get(0).color), ((TextView) content.findViewById(R.id.content_type)).getCurrentTextColor());
        waitFor("the chosen item", shown(items.get(items.size() - 2).id));
        tap(R.id.tool_next);
        waitFor("the last item", shown(items.get(items.size() - 1).id));
        tap(R.id.tool_next);
        assertEquals("已经是最后一条了！", toast());
    }

    @Test
    public void loadMoreRevealsFiveAtATimeAsksPagesAheadAndRefreshRestarts() throws Exception {
        // With 23 items, each footer click shows five more rows until the 23rd.
        StubServer.state().fillCategory("科技", 23);
        openCategories();
        pressTab(1);
        MoreListView rows = rowsOf(1, 10);
        // The expected page requests for 科技 accumulate in order over the whole test. Fifteen rows
        // already need pages 1 and 2, and each later click asks for one more page.
        String[] pages = {"1,2", "1,2,3", "1,2,3,4"};
        int[] shown = {15, 20, 23};
        for (int i = 0; i < pages.length; i++) {
            rows.mFooterView.performClick();
            shows(rows, shown[i], pages[i]);
        }
        settle();
        // A pull-down from y 100 to y 500 refreshes the list. Page 1 is asked for again, the list
        // drops back to 10 rows, and the next footer click asks for page 2 again.
        drag(rows, 100, 100, 100, 500);
        shows(rows, 10, "1,2,3,4,1");
        rows.mFooterView.performClick();
        shows(rows, 15, "1,2,3,4,1,2");

        // a refresh that the server answers with an empty page ends all the same, in both kinds of list
        refreshEmptied(rows, "科技", "新闻");
        // The header and footer are excluded from the count. The 15 rows from before stay after a
        // refresh that returns nothing.
        assertEquals(15, rows.getCount() - 2);
        pressTab(2);
        // The same empty-refresh check runs in the jokes tab, whose page is the other fragment
        // kind.
        refreshEmptied(rowsOf(2, 10), "段子", "趣图");
    }

    @Test
    public void withTwoCategoriesTheSecondTabOpens() throws Exception {
        // Reflection reaches StubState's private categories map. retainAll on its key set removes
        // every other entry from the map itself, which leaves exactly two tabs.
        Field f = StubState.class.getDeclaredField("categories");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(StubServer.state())).keySet().retainAll(Arrays.asList("新闻", "科技"));
        openCategories();
        pressTab(1);
        assertEquals(1, list.mViewPager.getCurrentItem());
        assertTab(1, true);
        assertTab(0, false);
    }

    @Test
    public void jokesActInlineAndCollectingAsksAGuestToLogIn() throws Exception {
        openCategories();
        pressTab(2);
        List<StubState.Content> jokes = StubServer.state().itemsOf(StubServer.state().category("段子"));
        MoreListView rows = rowsOf(2, 10);
        View row = rows.getChildAt(1);
        // The count is read before the tap, so likes + 1 is expected both on screen and on the
        // server.
        final int id = jokes.get(0).id, likes = StubServer.state().likes(id);
        tap(row.findViewById(R.id.zang_click));
        TextView count = (TextView) row.findViewById(R.id.zang_count);
        waitFor("the like", () -> count.getText().toString().equals(String.valueOf(likes + 1)));
        assertEquals(likes + 1, StubServer.state().likes(id));
        tap(row.findViewById(R.id.share));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        // As a guest, tapping collect leads to the login. After logIn the list screen returns, and
        // a second tap collects the joke, so the ids collectedIds(10001) returns must include it.
        tap(row.findViewById(R.id.fav_click));
        logIn();
        waitForScreen(ListActivity.class);
        tap(row.findViewById(R.id.fav_click));
        waitFor("the collect", () -> row.findViewById(R.id.fav_count).isSelected());
        assertTrue(StubServer.state().collectedIds(10001).contains(id));

        tap(row.findViewById(R.id.dz_content));
        assertEquals(id, waitForScreen(CommentDZActivity.class).getIntent().getBundleExtra("Bundle").getInt("contentid"));
        back();
        // Moving the selection down lays out rows further down the list. The first joke with a
        // picture is found by its index. Its child view is at index + 1, for the header, minus the
        // first visible position.
        rows.setSelection(8);
        step(100);
        int withPicture = 0;
        while (jokes.get(withPicture).images.isEmpty()) {
            withPicture++;
        }
        View picture = ((ViewGroup) rows.getChildAt(withPicture + 1 - rows.getFirstVisiblePosition())
                .findViewById(R.id.c_image)).getChildAt(0);
        tap(picture);
        assertEquals(jokes.get(withPicture).images.get(0).url(),
                waitForScreen(ShowWebImageActivity.class).getIntent().getStringExtra("image"));
    }

    /** Moves a category's items to another on the server, then pulls its list down. */
    private void refreshEmptied(MoreListView rows, String category, String other) throws Exception {
        settle();
        // Moving every item to the other category makes the next info_list request for this
        // category return an empty page.
        for (StubState.Content c : StubServer.state().itemsOf(StubServer.state().category(category))) {
            c.cat = StubServer.state().category(other);
        }
        drag(rows, 100, 100, 100, 500);
        TextView hint = (TextView) rows.findViewById(R.id.xlistview_header_hint_textview);
        // The refresh has ended once the latest info_list request names this category and the
        // header hint no longer reads as refreshing.
        waitFor("the refresh's end", () -> StubServer.last("info_list").data.getString("categoryName").equals(category)
                && !"正在刷新...".equals(hint.getText().toString()));
    }

    private void openCategories() throws Exception {
        enterMainFeed(1);
        tap(R.id.tv_category);
        list = waitForScreen(ListActivity.class);
        tabs = (RadioGroup) list.findViewById(R.id.rg_nav_content);
        // Waits until every server category has a tab, then advances the clock 100 ms so the
        // layout can catch up.
        waitFor("the tabs", () -> tabs.getChildCount() == StubServer.state().categories().size());
        step(100);
    }

    /** Taps a tab (a radio button: performClick reports no click listener) and lets the strip scroll. */
    private void pressTab(int i) throws Exception {
        tabs.getChildAt(i).performClick();
        // Thirty 16 ms steps, about 480 ms in all. Each one calls computeScroll on the horizontal
        // strip so that its smooth scroll keeps advancing.
        for (int f = 0; f < 30; f++) {
            step(16);
            list.findViewById(R.id.mHsv).computeScroll();
        }
    }

    private void assertTab(int i, boolean selected) {
        TextView tab = (TextView) tabs.getChildAt(i);
        // A selected tab takes its category's colour and text size 40. An unselected one is grey
        // at size 30.
        String color = selected ? StubServer.state().categories().get(i).color : "#999999";
        assertEquals(Color.parseColor(color), tab.getCurrentTextColor());
        assertEquals(selected ? 40 : 30, tab.getTextSize(), 0.1);
    }

    private MoreListView rowsOf(int page, int count) throws Exception {
        // The row list inside the fragment of the given pager page. The count minus 2 leaves out
        // the header and footer.
        MoreListView rows = (MoreListView) list.mAdapter.getItem(page).getView().findViewById(R.id.cartgroy_List);
        waitFor("the rows", () -> rows.getCount() - 2 == count);
        step(100);
        return rows;
    }

    /** Waits until 科技's pages were asked in this order, the last one has arrived, and n rows show. */
    private void shows(ListView rows, int n, String pages) throws Exception {
        HeaderViewListAdapter a = (HeaderViewListAdapter) rows.getAdapter();
        // The adapter should hold LIST_PAGE rows for each page up to the last page named, capped
        // at the 23 items. For example, "1,2,3" expects min(23, 3 × LIST_PAGE). Only the last
        // character is read.
        int fetched = Math.min(23, StubState.LIST_PAGE * (pages.charAt(pages.length() - 1) - '0'));
        waitFor(n + " rows after pages " + pages, () -> {
            StringBuilder asked = new StringBuilder();
            // Joins, in request order, the page number of every info_list request for 科技, then
            // compares the result with the expected string.
            for (StubServer.Request r : StubServer.requests("info_list")) {
                if (r.data.getString("categoryName").equals("科技")) {
                    asked.append(asked.length() > 0 ? "," : "").append(r.data.getIntValue("pageNumber"));
                }
            }
            return asked.toString().equals(pages) && ((CategroyContentAdapter) a.getWrappedAdapter()).list.size() == fetched
                    && a.getCount() - 2 == n;
        });
    }

    private Callable<Boolean> shown(int id) {
        return () -> {
            // Null before any detail request. True once the latest detail fetch is for this id.
            StubServer.Request r = StubServer.last("info_general");
            return r != null && r.data.getIntValue("contentId") == id;
        };
    }
}
