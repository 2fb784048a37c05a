/*
 * Covers the two outcomes of first-run registration. Entering the feed through style page 3 must
 * store a device number and the chosen label locally and on the server, send device_sign over
 * https, and fill the feed with three rows. When phone state cannot be read, the guide shows a
 * failure toast and keeps paging by itself, and no device_sign request is ever sent.
 */
package cn.ralvolix.kyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;

import cn.ralvolix.kyl.Activity.GuideActivity;
import cn.ralvolix.kyl.Activity.MainActivity;
import stubserver.StubServer;

public class FirstRunTest extends AppTest {

    @Test
    public void tappingAStylePageRegistersTheDeviceAndFillsTheFeed() throws Exception {
        MainActivity main = enterMainFeed(3);
        String dsn = MyApplication.getSharedPreferences("kylDsn");
        assertTrue(dsn.length() > 0);
        assertEquals("内涵", MyApplication.getSharedPreferences("people"));
        assertEquals("内涵", StubServer.state().device(dsn).label);
        assertTrue(StubServer.last("device_sign").https);
        // The count minus 2 leaves out the list's header and footer.
        assertEquals(3, ((ListView) main.findViewById(R.id.lv_showtest)).getAdapter().getCount() - 2);
    }

    @Test
    public void aRegistrationThatCannotBeMadeIsToldAndTheGuideTurnsOn() throws Exception {
        // Denying the phone-state read before launch means the registration cannot be made.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        open(launcherIntent(), -1);
        ViewPager pager = (ViewPager) waitForScreen(GuideActivity.class).findViewById(R.id.viewpaper);
        tap(pager.findViewWithTag(1));
        assertEquals("操作失败", toast());
        // After 3.1 s the guide has turned to page 1 by itself, and the app is still on the guide.
        step(3100);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(current() instanceof GuideActivity && StubServer.requests("device_sign").isEmpty());
    }
}
