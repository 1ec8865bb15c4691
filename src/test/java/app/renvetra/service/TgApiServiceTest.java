package app.renvetra.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import app.renvetra.TestSupport;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.network.model.Article;
import app.renvetra.stub.ApiStandIn;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * TgApiService, started with the intents the app sends, stores what the API stand-in holds,
 * records the request times and subscribes each received discussion's push channel.
 */
@RunWith(RobolectricTestRunner.class)
public class TgApiServiceTest {

    /**
     * Signed-in user 2 and user 3 in company 1, and admin user 1 in company 2.
     */
    private static final String USERS = "'signed_in': '2', 'programmes': [{'id': '1', 'name': 'P'}],"
            + "'companies': [{'id': '1', 'name': 'Acme'}, {'id': '2', 'name': 'Team'}],"
            + "'users': [{'user_id': '1', 'first_name': 'Ann', 'last_name': 'Admin', 'company_id': '2', 'is_admin': true},"
            + " {'user_id': '2', 'first_name': 'Bob', 'last_name': 'Member', 'company_id': '1'},"
            + " {'user_id': '3', 'first_name': 'Cy', 'last_name': 'Other', 'company_id': '1'}],";

    /**
     * One type 1 article, 21, tied to discussion 11 with a tag, and two type 2 news items, 22 and
     * 23.
     */
    private static final String ARTICLES = "'articles': [{'id': '21', 'type': '1', 'title': 'Pricing', 'content': 'c', 'discussion_id': '11',"
            + " 'created_at': '2016-03-01 09:00:00', 'tags': [{'id': '5', 'name': 'export'}]},"
            + " {'id': '22', 'type': '2', 'title': 'Fair', 'content': 'n', 'created_at': '2016-03-02 09:00:00'},"
            + " {'id': '23', 'type': '2', 'title': 'Workshop', 'content': 'n', 'created_at': '2016-03-03 09:00:00'}]";

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        resolver = MyApplication.getInstance().getContentResolver();
    }

    @After
    public void tearDown() {
        TestSupport.cancelRequests();
    }

    @Test
    public void listRequestStoresTheUsersDiscussionsAndArticlesAndSubscribesTheirChannels() throws Exception {
        // Discussions 11 and 12 list user 2 among their participants; 13 has only user 3.
        ApiStandIn standIn = TestSupport.standIn("{" + USERS
                + "'discussions': [{'id': '11', 'type': '1', 'title': 'Markets', 'user_id': '3', 'participants': ['1', '2', '3'],"
                + "   'created_at': '2016-03-01 10:00:00', 'messages': [{'id': '1', 'user_id': '3', 'message': 'hi', 'created_at': '2016-03-01 10:01:00'}]},"
                + " {'id': '12', 'type': '2', 'title': 'Acme', 'user_id': '1', 'company_id': '1', 'participants': ['1', '2'], 'created_at': '2016-02-01 10:00:00'},"
                + " {'id': '13', 'type': '1', 'title': 'Not mine', 'user_id': '3', 'participants': ['3'], 'created_at': '2016-03-01 10:00:00'}],"
                + ARTICLES + "}");
        // Seconds since the epoch, the unit the stored request times are compared in.
        long before = System.currentTimeMillis() / 1000;

        start(new Intent().putExtra("reqType", TgApiService.REQ_TYPE_DISCUSSION_LIST));

        // The test idles until both discussions, the article and both channels are present, for at
        // most 10000 ms.
        TestSupport.idleUntil(() -> count(AppContentProvider.URI_DISCUSSION, null) == 2
                && count(AppContentProvider.URI_ARTICLES, "type = '1'") == 1
                && standIn.channels().size() == 2, 10000);
        // Only 11 and 12 are stored; 12 keeps its company's name, and 11's company_name is empty.
        assertEquals(Arrays.asList("11|Markets|1|0|", "12|Acme|2|1|Acme"),
                rows("SELECT discussionId, title, type, is_read, company_name FROM discussions ORDER BY discussionId"));
        // The list request stores only the type 1 article, linked to discussion 11; the news items
        // are left out.
        assertEquals(Arrays.asList("21|Pricing|11"), rows("SELECT articleId, title, discussionId FROM articles"));
        assertEquals("export", DatabaseHandler.getInstance(MyApplication.getInstance()).getTags("21", DatabaseHandler.TAG_TYPE_ARTICLE).get(0).getName());
        assertTrue(MyApplication.getInstance().getPrefManager().getDiscussionsRequestTime() >= before);
        // Both request times must be at or after the start, so a stale value fails.
        assertTrue(MyApplication.getInstance().getPrefManager().getOfferLastRequestTime() >= before);
        // One channel per stored discussion, named discussion_ plus its id; 13 gets none.
        assertEquals(Arrays.asList("discussion_11", "discussion_12"), new ArrayList<>(standIn.channels()));
    }

    @Test
    public void discussionRequestStoresThatDiscussionAndMovesUpdatedAtOnlyWhenAsked() throws Exception {
        String discussion = "'discussions': [{'id': '11', 'type': '1', 'title': 'Markets', 'user_id': '3', 'participants': ['2', '3'],"
                + " 'created_at': '2016-03-01 10:00:00', 'messages': [";
        // Each %d takes the same number for the id, the text suffix and the minute, so 2 gives id
        // 2, text m2 and minute 02.
        String message = "{'id': '%d', 'user_id': '3', 'message': 'm%d', 'created_at': '2016-03-01 10:0%d:00'}";
        ApiStandIn standIn = TestSupport.standIn("{" + USERS + discussion + String.format(message, 1, 1, 1) + "]}]," + ARTICLES + "}");

        // With shouldUpdate false, the stored updatedAt stays at the discussion's creation time.
        start(discussionIntent(false));
        TestSupport.idleUntil(() -> count(AppContentProvider.URI_DISCUSSION, "messagesCount = 1") == 1
                && count(AppContentProvider.URI_ARTICLES, null) == 1 && standIn.channels().contains("discussion_11"), 10000);
        assertEquals(Arrays.asList("11|Markets|2016-03-01 10:00:00"), rows("SELECT discussionId, title, updatedAt FROM discussions"));
        // This request also stores the article and stamps the offer request time.
        assertTrue(MyApplication.getInstance().getPrefManager().getOfferLastRequestTime() > 0);

        TestSupport.standIn("{" + USERS + discussion + String.format(message, 1, 1, 1) + "," + String.format(message, 2, 2, 2) + "]}]," + ARTICLES + "}");
        start(discussionIntent(false));
        TestSupport.idleUntil(() -> count(AppContentProvider.URI_DISCUSSION, "messagesCount = 2") == 1, 10000);
        // A second message arrives with shouldUpdate false, and updatedAt still does not move.
        assertEquals(Arrays.asList("2016-03-01 10:00:00"), rows("SELECT updatedAt FROM discussions"));

        TestSupport.standIn("{" + USERS + discussion + String.format(message, 1, 1, 1) + "," + String.format(message, 2, 2, 2)
                + "," + String.format(message, 3, 3, 3) + "]}]," + ARTICLES + "}");
        // Only with shouldUpdate true does updatedAt change, and the discussion is updated in
        // place rather than duplicated.
        start(discussionIntent(true));
        TestSupport.idleUntil(() -> count(AppContentProvider.URI_DISCUSSION, "messagesCount = 3") == 1, 10000);
        assertNotEquals("2016-03-01 10:00:00", rows("SELECT updatedAt FROM discussions").get(0));
        assertEquals(1, count(AppContentProvider.URI_DISCUSSION, null));
    }

    @Test
    public void newsRequestReplacesTheStoredNews() throws Exception {
        TestSupport.standIn("{" + USERS + "'discussions': [{'id': '11', 'type': '1', 'title': 'Markets', 'user_id': '3',"
                + " 'created_at': '2016-03-01 10:00:00'}]," + ARTICLES + "}");
        DatabaseHandler db = DatabaseHandler.getInstance(MyApplication.getInstance());
        // Before the request, 99 is stored as news (type 2) and 98 as an article (type 1).
        db.insertArticles(Arrays.asList(article("99", "Old news")), "2");
        db.insertArticles(Arrays.asList(article("98", "An article")));
        assertEquals(Arrays.asList("98|1", "99|2"), rows("SELECT articleId, type FROM articles ORDER BY articleId"));
        long before = System.currentTimeMillis() / 1000;

        start(new Intent().putExtra("reqType", TgApiService.REQ_TYPE_NEWS));

        TestSupport.idleUntil(() -> count(AppContentProvider.URI_ARTICLES, "type = '2'") == 2, 10000);
        assertEquals(Arrays.asList("22|Fair|2", "23|Workshop|2", "98|An article|1"),
                rows("SELECT articleId, title, type FROM articles ORDER BY articleId"));
        assertTrue(MyApplication.getInstance().getPrefManager().getNewsLastRequestTime() >= before);
    }

    private Intent discussionIntent(boolean shouldUpdate) {
        // A single-discussion request for 11; shouldUpdate decides whether updatedAt moves.
        return new Intent().putExtra("reqType", TgApiService.REQ_TYPE_DISCUSSION)
                .putExtra("discussionId", "11").putExtra("shouldUpdate", shouldUpdate);
    }

    /** Starts the service the way startService does: created, then handed the intent. */
    private void start(Intent intent) {
        // The intent carries only extras, so it is pointed at TgApiService before the controller
        // uses it.
        intent.setClass(MyApplication.getInstance(), TgApiService.class);
        // startCommand passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(TgApiService.class, intent).create().startCommand(0, 1);
    }

    private int count(android.net.Uri uri, String selection) {
        // A null selection counts every row for the URI; the cursor is closed even if getCount
        // throws.
        Cursor c = resolver.query(uri, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private List<String> rows(String sql) {
        Cursor c = DatabaseHandler.getInstance(MyApplication.getInstance()).getReadableDatabase().rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // Columns are joined with |, so an empty last column leaves a trailing |, as in
            // 11|Markets|1|0|.
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(i > 0 ? "|" : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    private static Article article(String id, String title) throws IOException {
        // A minimal article tied to discussion -1, with no tags and a fixed creation time.
        return new ObjectMapper().readValue(("{'id': '" + id + "', 'title': '" + title + "', 'created_at': '2016-01-01 09:00:00',"
                + " 'discussion': {'id': '-1'}, 'tags': []}").replace('\'', '"'), Article.class);
    }
}
