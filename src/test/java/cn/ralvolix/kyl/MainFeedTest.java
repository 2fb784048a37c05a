/*
 * Checks the main feed list, which shows the server's items in groups of three. feed sets the list
 * field that the helpers read. fed rebuilds, from the recorded snap_list answers, everything the
 * server has given. shows(fed, from) compares the visible rows with that sequence from an index,
 * which lets tests drop local entries to mirror rows removed on screen.
 */
package cn.ralvolix.kyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.model.DeviceMainContentResp;
import cn.ralvolix.kyl.view.XListView;
import stubserver.StubServer;

public class MainFeedTest extends AppTest {

    private XListView list;

    @Test
    public void feedShowsGroupsOfThreeAndPagesThroughThem() throws Exception {
        feed(1);
        JSONArray fed = fed();
        shows(fed, 0);
        for (int i = 0; i < 3; i++) {
            final View row = row(i);
            final JSONObject item = fed.getJSONObject(i);
            final int color = Color.parseColor(item.getString("categoryColor"));
            assertEquals(item.getString("categoryName"), text(row, R.id.item_type));
            assertEquals("@" + item.getString("source"), text(row, R.id.item_contype));
            assertEquals("热度  " + item.getIntValue("hotValue") + "℃", text(row, R.id.tv_temp));
            // The category badge's background colour and the cover image's centre pixel both match
            // the item's category colour.
            assertEquals(color, ((GradientDrawable) row.findViewById(R.id.type).getBackground()).getColor().getDefaultColor());
            waitFor("cover " + i, () -> centre((ImageView) row.findViewById(R.id.image)) == color);
        }
        // The next-group button shows items 3 to 5, and a footer click shows 6 to 8. Each
        // pull-down goes back one group.
        tap(R.id.iv_nextgroup);
        shows(fed, 3);
        list.mFooterView.performClick();
        step(10);
        shows(fed, 6);
        pullDown();
        shows(fed, 3);
        pullDown();
        shows(fed, 0);
        // Reaching group 0 shows no toast. Only a pull-down while already on the first group shows
        // one.
        assertFalse("已经是第一组了！".equals(toast()));
        pullDown();
        shows(fed, 0);
        assertEquals("已经是第一组了！", toast());
    }

    @Test
    public void rowsHelpMeChooseAndNotInterestedActOnTheShownGroup() throws Exception {
        feed(2);
        tap(R.id.iv_nextgroup);
        JSONArray fed = fed();
        // The header count is added to the position, so row 1 of the second group opens item 4.
        list.performItemClick(row(list, 1), 1 + list.getHeaderViewsCount(), 0);
        step(10);
        assertEquals(fed.getJSONObject(4).getIntValue("id"), opened());
        back();
        tap(R.id.tv_bawoxuan);
        // Help-me-choose must open one of the shown group's items, 3 to 5.
        int chosen = opened(), at = 3;
        while (at < 6 && fed.getJSONObject(at).getIntValue("id") != chosen) {
            at++;
        }
        assertTrue(chosen + " is in the group", at < 6);
        back();
        shows(fed, 3);

        View button = swipeOpen(list, 1);
        assertEquals("不感兴趣", ((TextView) ((ViewGroup) button).getChildAt(1)).getText().toString());
        button.performClick();
        step(10);
        final int dropped = fed.getJSONObject(4).getIntValue("id");
        // Removing item 4 from the local copy means the group should now show items 3, 5 and 6.
        fed.remove(4);
        shows(fed, 3);
        waitFor("snap_dislike", () -> StubServer.last("snap_dislike") != null);
        assertEquals(dropped, StubServer.last("snap_dislike").data.getIntValue("snapId"));
        String dsn = MyApplication.getSharedPreferences("kylDsn");
        assertTrue(StubServer.state().device(dsn).disliked.contains(dropped));
    }

    @Test
    public void withNoMoreItemsTheLastGroupShrinksAsRowsAreDropped() throws Exception {
        feed(1);
        JSONArray fed = fed();
        // With the server stopped, no more pages come. Three next-group taps reach the group that
        // starts at index 6.
        StubServer.stop();
        for (int i = 0; i < 3; i++) {
            tap(R.id.iv_nextgroup);
        }
        shows(fed, 6);
        // Each pass drops the first row of the last group until one row is left. With 9 items fed,
        // the rows go 6, 7, 8, then 7, 8, then 8.
        while (fed.size() > 7) {
            tap(swipeOpen(list, 0));
            fed.remove(6);
            shows(fed, 6);
        }
    }

    /** The main feed of a new user once its first group shows (the list's header and footer count too). */
    private void feed(int page) throws Exception {
        list = (XListView) enterMainFeed(page).findViewById(R.id.lv_showtest);
    }

    /** Every item snap_list gave, in order. */
    private JSONArray fed() {
        JSONArray all = new JSONArray();
        for (StubServer.Request r : StubServer.requests("snap_list")) {
            all.addAll(JSON.parseArray(JSON.parseObject(r.answer).getString("data")));
        }
        return all;
    }

    /** The rows (three, or what is left) show the items from this index of everything fed. */
    private void shows(JSONArray fed, int from) throws Exception {
        step(10);
        // A full group shows three rows, and the last one shows what is left, counted without
        // header and footer.
        int n = Math.min(3, fed.size() - from);
        assertEquals(n, list.getAdapter().getCount() - 2);
        for (int i = 0; i < n; i++) {
            assertEquals("row " + i, fed.getJSONObject(from + i).getString("title"), text(row(i), R.id.tv_content));
        }
    }

    private View row(int i) {
        return row(list, i).getContentView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int centre(ImageView v) {
        // Each side is at least 1 pixel, so a view that is not laid out still gives a valid
        // bitmap.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private int opened() throws Exception {
        ContentActivity c = waitForScreen(ContentActivity.class);
        // The id of the item the detail screen received in its intent bundle.
        return ((DeviceMainContentResp) c.getIntent().getBundleExtra("Bundle").getSerializable("Content")).getId();
    }

    /** A finger pulls the list down from near its top, further than the header's 1.8 × 60dp. */
    private void pullDown() throws Exception {
        drag(list, 100, 150, 100, 550);
    }
}
