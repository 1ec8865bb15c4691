/*
 * Sends push payloads to the app's receiver and checks what each one leads to: the message rows
 * stored, the single notification posted and the intent it opens, the changed flags in
 * PrefManager, and the TgApiService sync started. Payloads are JSON with a numeric type, an
 * is_background flag, a title and a data object. The tests use type 1 and 2 message pushes, type 5
 * TG messages, type 3 additions to a discussion and type 4 news. A push sent before signIn stores
 * a profile has no effect. DiscussionFullActivity's static fields stand for the thread last
 * opened, so setUp resets them along with TestSupport's shared state.
 */
package app.renvetra.receiver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.TestSupport;
import app.renvetra.activity.DiscussionFullActivity;
import app.renvetra.activity.MainActivity;
import app.renvetra.activity.NewsEventFullActivity;
import app.renvetra.app.MyApplication;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.helper.PrefManager;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Profile;
import app.renvetra.service.TgApiService;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes delivered as Parse's push service does (a com.parse.push.intent.RECEIVE broadcast
 * with the JSON in com.parse.Data) to the manifest's CustomPushReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String USERS = "'signed_in': '2', 'programmes': [{'id': '1', 'name': 'P'}], 'companies': [{'id': '1', 'name': 'Acme'}],"
            + "'users': [{'user_id': '2', 'first_name': 'Bob', 'last_name': 'Member', 'company_id': '1'},"
            + " {'user_id': '3', 'first_name': 'Cy', 'last_name': 'Other', 'company_id': '1'}],";

    private Application app;
    private PrefManager prefs;

    @Before
    public void setUp() throws Exception {
        // Clears state a previous test may have left, so no thread counts as open and MainActivity
        // starts at section 0.
        TestSupport.reset();
        DiscussionFullActivity.discussionId = null;
        DiscussionFullActivity.isRunning = false;
        MainActivity.navItemIndex = 0;
        app = MyApplication.getInstance();
        prefs = MyApplication.getInstance().getPrefManager();
    }

    @After
    public void tearDown() {
        TestSupport.cancelRequests();
    }

    @Test
    public void messagePushStoresItNotifiesSenderAndTextSetsTheDotAndSyncsTheDiscussion() throws Exception {
        // The profile must be stored before the push, or the receiver ignores it.
        signIn();
        DiscussionFullActivity.discussionId = "10"; // the thread last opened
        // A foreground type 1 push in discussion 11 from user 3, not from the signed-in user 2.
        push(message(1, false, "3"));

        // The row takes discussion 11, message 7, the text, and the sender's id and first name
        // from the push's profile.
        assertEquals(Arrays.asList("11|7|hi|3|Cy"), rows("SELECT discussionId, messageId, message, user_id, first_name FROM messages"));
        Notification n = notification();
        assertEquals("Markets", n.extras.getString(Notification.EXTRA_TITLE));
        // The title is the push's title; the text is the sender's first and last name, a colon,
        // then the message.
        assertEquals("Cy Other: hi", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DiscussionFullActivity.class.getName(), open.getComponent().getClassName());
        // refresh is true here, where 11 is not the open thread; the open-thread test below shows
        // the false case.
        assertTrue(open.getBooleanExtra("refresh", false));
        // The open thread keeps its discussion; the notification names its own.
        assertEquals("10", DiscussionFullActivity.discussionId);
        assertEquals("11", open.getStringExtra("discussionId"));
        // Type 1 sets the discussion dot and leaves the TG dot alone; type 5 does the reverse.
        assertTrue(prefs.isDissChanged());
        assertFalse(prefs.isTgChanged());
        // A discussion sync for 11 that is asked to move updatedAt.
        assertSync(TgApiService.REQ_TYPE_DISCUSSION, "11", true);
        // No thread is open, so nothing is handed to one.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tgPushOpensMainActivityOnTheTgSectionAndSetsTheTgDot() throws Exception {
        TestSupport.standIn(TestSupport.sample());
        signIn();
        // The same payload as the type 1 message but typed 5, so it is handled as a TG message.
        push(message(5, false, "3"));

        assertEquals(Arrays.asList("11|7"), rows("SELECT discussionId, messageId FROM messages"));
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // TG notifications open MainActivity instead of the thread.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(prefs.isTgChanged());
        assertFalse(prefs.isDissChanged());
        assertSync(TgApiService.REQ_TYPE_DISCUSSION, "11", true);

        Robolectric.buildActivity(MainActivity.class, open).setup();
        // Built from the notification's intent, MainActivity selects navigation item 2.
        assertEquals(2, MainActivity.navItemIndex);
    }

    @Test
    public void addedToDiscussionPushOpensTheDiscussionAndSyncsTheList() throws Exception {
        signIn();
        // Type 3 data has a discussion id and a message, but no message id or profile.
        push("{'is_background': false, 'type': 3, 'title': 'Added', 'data': {'discussion_id': '12', 'message': 'Bob added you',"
                + " 'created_at': '2016-03-01 10:00:00'}}");

        Notification n = notification();
        assertEquals("Bob added you", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DiscussionFullActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("refresh", false));
        assertEquals("12", open.getStringExtra("discussionId"));
        // Posting this notification leaves the open-thread field unset.
        assertNull(DiscussionFullActivity.discussionId);
        // A list sync with no discussion id; a missing shouldUpdate extra would also read as false
        // in assertSync.
        assertSync(TgApiService.REQ_TYPE_DISCUSSION_LIST, null, false);
    }

    @Test
    public void newsPushNotifiesWithTheStandInsPictureOrTheTitleSyncsNewsAndSetsTheDot() throws Exception {
        signIn();
        TestSupport.standIn("{" + USERS + "'discussions': [], 'articles': []}");
        // A picture URL under the API base URL, which the second push names as its large image.
        String image = app.getString(R.string.api_base_url) + "files/images/logo.png";
        // The %s slot is where the second push inserts its image member.
        String news = "{'is_background': false, 'type': 4, 'title': 'News', 'data': {'article_id': '22', 'title': 'Fair',"
                + " 'message': 'Come along', 'created_at': '2016-03-01 10:00:00'%s}}";

        push(String.format(news, ""));
        Notification n = notification();
        // Without an image, the text is the data's title rather than its message.
        assertEquals("Fair", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NewsEventFullActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("22", open.getStringExtra("articleId"));
        assertTrue(prefs.isNewsChanged());
        assertSync(TgApiService.REQ_TYPE_NEWS, null, false);

        // Removes the first notification so notification() finds only the one from the next push.
        manager().cancelAll();
        push(String.format(news, ", 'image': {'large': '" + image + "'}"));
        // This notification can appear after push returns, so the test idles until the manager
        // holds one, for up to 10000 ms.
        TestSupport.idleUntil(() -> shadowOf(manager()).size() == 1, 10000);
        n = notification();
        assertEquals("Come along", n.extras.getString(Notification.EXTRA_TEXT));
        // With an image, the text switches to the data's message and the picture is attached as
        // EXTRA_PICTURE.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void backgroundPushOfOnesOwnMessageIsStoredAndSyncedWithoutNotificationOrDot() throws Exception {
        signIn();
        // A background push whose sender is the signed-in user 2.
        push(message(1, true, "2"));

        assertEquals(Arrays.asList("11|7"), rows("SELECT discussionId, messageId FROM messages"));
        assertEquals(0, shadowOf(manager()).size());
        assertFalse(prefs.isDissChanged());
        // Still synced, but without moving updatedAt.
        assertSync(TgApiService.REQ_TYPE_DISCUSSION, "11", false);
    }

    @Test
    public void withoutStoredProfileOrWithMalformedJsonNothingHappens() throws Exception {
        // No profile is stored yet.
        push(message(1, false, "3"));
        signIn();
        // Truncated JSON that cannot be parsed.
        push("{'is_background': false, 'type': 1, 'title': ");

        assertEquals(0, rows("SELECT * FROM messages").size());
        assertEquals(0, shadowOf(manager()).size());
        assertFalse(prefs.isDissChanged());
        assertNull(sync());
    }

    @Test
    public void openThreadInFrontGetsTheMessageAtOnce() throws Exception {
        // Discussion 11 has user 2 as a participant and one message, first, from user 3.
        String data = "{" + USERS + "'discussions': [{'id': '11', 'type': '1', 'title': 'Markets', 'user_id': '3', 'participants': ['2', '3'],"
                + " 'created_at': '2016-03-01 10:00:00', 'messages': [{'id': '1', 'user_id': '3', 'message': 'first', 'created_at': '2016-03-01 10:01:00'}]}],"
                + " 'articles': []}";
        TestSupport.standIn(data);
        signIn();
        DiscussionFullActivity.discussionId = "11";
        ActivityController<DiscussionFullActivity> thread = Robolectric.buildActivity(DiscussionFullActivity.class).setup();
        // Waits until the open thread shows the stored message.
        TestSupport.idleUntil(() -> shows(thread.get().getWindow().getDecorView(), "first") > 0, 10000);
        // Drops the starts caused by building the thread, so the later check sees only what the
        // push starts.
        shadowOf(app).clearNextStartedActivities();

        // The server holds the message before it pushes it.
        TestSupport.standIn(data.replace("10:01:00'}]", "10:01:00'}, {'id': '7', 'user_id': '3', 'message': 'hi', 'created_at': '2016-03-01 10:05:00'}]"));
        // A type 2 message push for discussion 11, the open thread.
        push(message(2, false, "3"));

        // The notification of the open thread carries the message instead of a refresh.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // The default of true makes this fail if the extra is missing: refresh must be present and
        // false.
        assertFalse(open.getBooleanExtra("refresh", true));
        // The pushed message travels as a serialized Message under new_message1.
        assertEquals("hi", ((Message) open.getSerializableExtra("new_message1")).getMessage());
        // The system hands the single-top intent to the open thread.
        Intent toThread = shadowOf(app).getNextStartedActivity();
        assertEquals(DiscussionFullActivity.class.getName(), toThread.getComponent().getClassName());
        assertTrue((toThread.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Hands the intent to the running thread as the system would for a single-top activity;
        // the thread must then show hi.
        thread.newIntent(toThread);
        TestSupport.idleUntil(() -> shows(thread.get().getWindow().getDecorView(), "hi") > 0, 10000);

        // Opened from the notification (another thread opened since), the thread shows its
        // discussion with the message once, also after coming back twice.
        DiscussionFullActivity.discussionId = "10";
        ActivityController<DiscussionFullActivity> tapped = Robolectric.buildActivity(DiscussionFullActivity.class, open).setup();
        TestSupport.idleUntil(() -> shows(tapped.get().getWindow().getDecorView(), "first") > 0, 10000);
        // Pausing and resuming twice must not add the carried message again, so exactly one text
        // view shows hi afterwards.
        tapped.pause().resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shows(tapped.get().getWindow().getDecorView(), "hi"));

        // With the app in the background the thread is left alone.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        push(message(2, false, "3"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Sends the push as Parse's push service does and lets the receiver run. */
    private void push(String json) {
        // setPackage makes the broadcast explicit to the app's own package; quotes are swapped as
        // in the other fixtures.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", json.replace('\'', '"')));
        // The broadcast is queued on the main looper, so idling it runs the receiver before push
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(int type, boolean background, String userId) {
        // Only type, is_background and sender vary; discussion 11, message 7, the text hi, the
        // sender's names and company 1 stay fixed.
        return "{'is_background': " + background + ", 'type': " + type + ", 'title': 'Markets', 'data': {'discussion_id': '11',"
                + " 'message_id': '7', 'message': 'hi', 'created_at': '2016-03-01 10:05:00', 'profile': {'user_id': '" + userId + "',"
                + " 'first_name': 'Cy', 'middle_name': '', 'last_name': 'Other', 'company': {'id': '1', 'name': 'Acme'}}}}";
    }

    /** Stores Bob (user 2) as the signed-in profile, with the TG conversation 11. */
    private static void signIn() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // A profile for user 2 in company 1 with an empty programme, stored together with
        // discussion 11.
        DatabaseHandler.getInstance(MyApplication.getInstance()).insertProfile(mapper.readValue("{\"user_id\": \"2\", \"first_name\": \"Bob\","
                + " \"company\": {\"id\": \"1\", \"name\": \"Acme\"}, \"programme\": {}}", Profile.class), mapper.readValue("{\"id\": \"11\"}", Discussion.class));
    }

    private NotificationManager manager() {
        return app.getSystemService(NotificationManager.class);
    }

    private Notification notification() {
        List<Notification> all = shadowOf(manager()).getAllNotifications();
        // Fails unless exactly one notification is posted.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The next TgApiService start, skipping other services. */
    private Intent sync() {
        Intent intent;
        // Consumes the queue of started services: skipped starts are gone, so a later call sees
        // only newer starts; null means no TgApiService start was queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(TgApiService.class.getName()))
                return intent;
        return null;
    }

    private void assertSync(int reqType, String discussionId, boolean shouldUpdate) {
        // A null intent throws below, which fails the test when no sync was started.
        Intent intent = sync();
        assertEquals(reqType, intent.getIntExtra("reqType", -1));
        assertEquals(discussionId, intent.getStringExtra("discussionId"));
        // The defaults mean a missing reqType fails, while a missing shouldUpdate counts as false.
        assertEquals(shouldUpdate, intent.getBooleanExtra("shouldUpdate", false));
    }

    /** How many text views below view show the text. */
    private static int shows(View view, String text) {
        // Only a view whose whole text equals text counts, so a longer text containing it is not
        // counted; children are added recursively.
        int count = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                count += shows(((ViewGroup) view).getChildAt(i), text);
        return count;
    }

    private static List<String> rows(String sql) {
        Cursor c = DatabaseHandler.getInstance(MyApplication.getInstance()).getReadableDatabase().rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // Columns are joined with |, and a null value appends the word null.
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }
}
