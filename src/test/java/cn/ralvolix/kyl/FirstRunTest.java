package cn.ralvolix.kyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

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
        assertEquals(3, ((ListView) main.findViewById(R.id.lv_showtest)).getAdapter().getCount() - 2);
    }
}
