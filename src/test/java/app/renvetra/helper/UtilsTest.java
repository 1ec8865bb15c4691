package app.renvetra.helper;

import app.renvetra.app.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The timestamp and request time-out rules the lists and threads rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void chatTimestampShowsTimeAloneForTodaysMessages() {
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        String todayAtNine = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + " 09:05:00";

        assertEquals("09:05 AM", Utils.getChatThreadOtherTimestamp(todayAtNine, today));
        assertEquals("12 Mar 2019, 05:40 PM", Utils.getChatThreadOtherTimestamp("2019-03-12 17:40:00", today));
    }

    @Test
    public void requestTimesOutOnceOlderThanTheInterval() {
        PrefManager prefs = MyApplication.getInstance().getPrefManager();
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Utils.isCourseworkRequestTimeout());

        prefs.setNewsLastRequestTime(now);
        assertFalse(Utils.isNewsRequestTimeout());
        prefs.setNewsLastRequestTime(now - Utils.REQUEST_TIMEOUT - 1);
        assertTrue(Utils.isNewsRequestTimeout());

        prefs.setDiscussionsRequestTime(now);
        assertFalse(Utils.isDiscussionsRequestTimeout());
        Utils.makeDiscussionRequestTimepout();
        assertTrue(Utils.isDiscussionsRequestTimeout());
    }
}
