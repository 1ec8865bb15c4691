/*
 * Checks DatabaseHandler's insert, sort and clear rules by calling the handler directly and
 * reading results back through the content resolver with the row classes. Before the calls whose
 * notifications it counts, each test opens a cursor on the table's URI and registers a Changes
 * observer on it. The final count then shows how often those calls told a watching list to reload.
 * setUp clears the handler's static singleton by reflection so getInstance builds it again, and
 * every cursor opened through query or watch stays in watched until tearDown closes it.
 */
package app.renvetra.database;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import app.renvetra.app.MyApplication;
import app.renvetra.database.model.ArticleRow;
import app.renvetra.database.model.CourseworkRow;
import app.renvetra.database.model.DiscussionRow;
import app.renvetra.database.model.MessageRow;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Coursework;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Tag;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules of DatabaseHandler, run through DatabaseHandler and
 * AppContentProvider the way the app uses them, with lists watching their cursors.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private MyApplication app;
    private DatabaseHandler db;
    private ContentResolver resolver;
    private final List<Cursor> watched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Without this the static field could still hold a handler from an earlier test; once it
        // is null, the getInstance call below creates one for this test's application.
        Field singleton = DatabaseHandler.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        app = MyApplication.getInstance();
        db = DatabaseHandler.getInstance(app);
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        for (Cursor c : watched) c.close();
    }

    @Test
    public void articleRowIsKeptTagsReplacedAndNewsClearedApart() {
        // Registered before the first insert, so all three inserts and the clear are counted.
        Changes changes = watch(AppContentProvider.URI_ARTICLES);
        db.insertArticles(Arrays.asList(article("1", "First", tag("10", "a"), tag("11", "b"))));
        // The same id again, with a new title and a single tag: the stored title must stay as
        // first inserted, while the tag set is replaced rather than merged.
        db.insertArticles(Arrays.asList(article("1", "Changed", tag("12", "c"))));
        // The extra argument stores this article with type 2, the type clearNewsEvents removes;
        // the two calls without it store type 1.
        db.insertArticles(Arrays.asList(article("2", "News")), "2");

        // Article 1 is found once among type 1 rows, and its title is still the first one.
        Cursor c = query(AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, "type= ?", "1");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("First", new ArticleRow(c).getTitle());
        List<Tag> tags = db.getTags("1", DatabaseHandler.TAG_TYPE_ARTICLE);
        assertEquals(1, tags.size());
        assertEquals("c", tags.get(0).getName());

        db.clearNewsEvents();
        assertEquals(0, query(AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, "type= ?", "2").getCount());
        assertEquals(1, query(AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, "type= ?", "1").getCount());
        // One notification per insertArticles call (three) plus one for clearNewsEvents.
        assertEquals(4, changes.count);

        // A row built without a creation time takes the column's default.
        ArticleRow built = new ArticleRow();
        built.setTitle("Built");
        // insertOrThrow throws if the row is refused, so the test passes only if the table takes
        // values from getContent(false) with no creation time set.
        db.getWritableDatabase().insertOrThrow(ArticleRow.TABLE_NAME, null, built.getContent(false));
    }

    @Test
    public void sortByReadStatusMovesOnlyUnreadDiscussionsToNow() {
        db.insertDiscussions(Arrays.asList(discussion("1", true, "2020-01-02 10:00:00"),
                discussion("2", false, "2020-01-01 10:00:00")));
        // Watching starts after the insert, so only notifications from the sort are counted.
        Changes changes = watch(AppContentProvider.URI_DISCUSSION);
        // The same two discussions: 1 is read and created later, 2 is unread and created earlier.
        db.sortDiscussionsByReadStatus(Arrays.asList(discussion("1", true, "2020-01-02 10:00:00"),
                discussion("2", false, "2020-01-01 10:00:00")));

        assertEquals("2020-01-02 10:00:00", updatedAt("1"));
        // Queried directly because a sort order is needed; the cursor is still added to watched so
        // tearDown closes it.
        Cursor c = resolver.query(AppContentProvider.URI_DISCUSSION, DiscussionRow.FIELDS, null, null, "updatedAt desc");
        watched.add(c);
        c.moveToFirst();
        // Discussion 2 now comes first by updatedAt even though it was created earlier, so its
        // updatedAt was moved past discussion 1's.
        assertEquals("2", new DiscussionRow(c).getDiscussionId());
        assertEquals(1, changes.count);
    }

    @Test
    public void clearTmpMessagesDropsOnlyTemporaryOnes() {
        Changes changes = watch(AppContentProvider.URI_MESSAGES);
        db.insertMessages("5", Arrays.asList(message("100", "kept")));
        // A null id, stored with the true flag, makes this the temporary message that
        // clearTmpMessages removes.
        db.insertMessages("5", Arrays.asList(message(null, "pending")), true);
        assertEquals(2, query(AppContentProvider.URI_MESSAGES, MessageRow.FIELDS, "discussionId = ?", "5").getCount());

        db.clearTmpMessages();
        Cursor c = query(AppContentProvider.URI_MESSAGES, MessageRow.FIELDS, "discussionId = ?", "5");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        MessageRow row = new MessageRow(c);
        assertEquals("kept", row.getMessage());
        // User and company ids come from the message's profile, ANN: user 42 in company 3.
        assertEquals("42", row.getUser_id());
        assertEquals("3", row.getCompanyId());
        // One notification per insertMessages call and one for clearTmpMessages.
        assertEquals(3, changes.count);
    }

    @Test
    public void courseworkWithSameIdIsOverwritten() {
        Changes changes = watch(AppContentProvider.URI_COURSEWORK);
        db.insertCourseworks(Arrays.asList(coursework("1", "Old")));
        // Unlike articles, a second coursework with the same id replaces the stored row, so its
        // title becomes New.
        db.insertCourseworks(Arrays.asList(coursework("1", "New")));

        Cursor c = query(AppContentProvider.URI_COURSEWORK, CourseworkRow.FIELDS, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("New", new CourseworkRow(c).getTitle());
        assertEquals(2, changes.count);

        CourseworkRow built = new CourseworkRow();
        built.setTitle("Built");
        // As with articles, this passes only if the table accepts a row with no creation time set.
        db.getWritableDatabase().insertOrThrow(CourseworkRow.TABLE_NAME, null, built.getContent(false));
    }

    /** Counts the changes a list's cursor on that URI is told of. */
    private static class Changes extends ContentObserver {
        int count;

        Changes() {
            // With a null handler, ContentObserver calls onChange on the notifying thread instead
            // of posting it, so count is current as soon as the notifying call returns.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            count++;
        }
    }

    private Changes watch(Uri uri) {
        Changes changes = new Changes();
        // The observer sits on a cursor for the whole URI, so it counts what a list's cursor on
        // that URI would be told; query keeps that cursor open in watched.
        query(uri, null, null).registerContentObserver(changes);
        return changes;
    }

    private Cursor query(Uri uri, String[] projection, String selection, String... args) {
        // Arguments are passed only with a selection; with none, the empty varargs array is
        // replaced by null.
        Cursor c = resolver.query(uri, projection, selection, selection == null ? null : args, null);
        watched.add(c);
        return c;
    }

    private String updatedAt(String discussionId) {
        Cursor c = query(AppContentProvider.URI_DISCUSSION, new String[]{"updatedAt"}, "discussionId = ?", discussionId);
        c.moveToFirst();
        return c.getString(0);
    }

    /** A model built from JSON (single quotes for double) as the app's requests build theirs. */
    private static <T> T model(Class<T> type, String json) {
        try {
            // Every single quote becomes a double quote, so fixture text cannot itself contain an
            // apostrophe; a parse failure becomes an AssertionError that fails the test.
            return new ObjectMapper().readValue(json.replace('\'', '"'), type);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Profile shared by the discussion and message fixtures: user 42 in company 3, the ids the
     * message test reads back.
     */
    private static final String ANN = "{'user_id': '42', 'first_name': 'Ann', 'last_name': 'Lee', 'company': {'id': '3', 'name': 'Acme'}}";

    private static String tag(String id, String name) {
        return "{'id': '" + id + "', 'name': '" + name + "'}";
    }

    private static Article article(String id, String title, String... tags) {
        return model(Article.class, "{'id': '" + id + "', 'title': '" + title + "', 'discussion': {'id': '9'},"
                + " 'created_at': '2020-01-01 10:00:00', 'tags': [" + String.join(", ", tags) + "]}");
    }

    private static Discussion discussion(String id, boolean read, String createdAt) {
        return model(Discussion.class, "{'id': '" + id + "', 'title': 'Title " + id + "', 'type': '1', 'is_read': " + read
                + ", 'created_at': '" + createdAt + "', 'profile': " + ANN + "}");
    }

    private static Message message(String id, String text) {
        // A null id is written as bare JSON null, not as the quoted string.
        return model(Message.class, "{'id': " + (id == null ? "null" : "'" + id + "'") + ", 'message': '" + text
                + "', 'profile': " + ANN + ", 'created_at': '2020-01-01 10:00:00'}");
    }

    private static Coursework coursework(String id, String title) {
        // The file path is built from the id, so id 1 gives files/1.pdf.
        return model(Coursework.class, "{'id': '" + id + "', 'title': '" + title + "', 'file_path': 'files/" + id + ".pdf',"
                + " 'created_at': '2020-01-01 10:00:00'}");
    }
}
