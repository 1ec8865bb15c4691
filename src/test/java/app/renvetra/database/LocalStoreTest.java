package app.renvetra.database;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import app.renvetra.activity.SplashActivity;
import app.renvetra.app.MyApplication;
import app.renvetra.database.model.ArticleRow;
import app.renvetra.database.model.CourseworkRow;
import app.renvetra.database.model.DiscussionRow;
import app.renvetra.database.model.MessageRow;
import app.renvetra.database.model.ProfileRow;
import app.renvetra.helper.Utils;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Company;
import app.renvetra.network.model.Coursework;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Profile;
import app.renvetra.network.model.Programme;
import app.renvetra.network.model.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: the rules DatabaseHandler's comments state, run through DatabaseHandler and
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
        Changes changes = watch(AppContentProvider.URI_ARTICLES);
        db.insertArticles(Arrays.asList(article("1", "First", tag("10", "a"), tag("11", "b"))));
        db.insertArticles(Arrays.asList(article("1", "Changed", tag("12", "c"))));
        db.insertArticles(Arrays.asList(article("2", "News")), "2");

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
        assertEquals(4, changes.count);
    }

    @Test
    public void articleRowIsUpdatedThroughItsContentUri() {
        db.insertArticles(Arrays.asList(article("1", "Old")));
        Cursor c = query(AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, null);
        c.moveToFirst();
        long dbId = new ArticleRow(c).getId();
        Changes changes = watch(AppContentProvider.URI_ARTICLES);

        ArticleRow row = new ArticleRow();
        row.setArticleId("1");
        row.setTitle("New");
        row.setType("1");
        row.setDiscussionId("9");
        row.setCreatedAt("2020-01-01 10:00:00");
        int updated = resolver.update(Uri.parse("content://renvetra.app.provider/article/" + dbId), row.getContent(false), null, null);

        assertEquals(1, updated);
        c = query(AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, null);
        c.moveToFirst();
        assertEquals("New", new ArticleRow(c).getTitle());
        assertEquals(1, changes.count);
    }

    @Test
    public void secondInsertUpdatesDiscussionAndMovesUpdatedAtOnlyWhenAsked() {
        Changes changes = watch(AppContentProvider.URI_DISCUSSION);
        Discussion d = discussion("7", false, "2020-01-01 10:00:00");
        db.insertDiscussions(Arrays.asList(d));
        d.setTitle("Renamed");
        db.insertDiscussions(Arrays.asList(d));

        Cursor c = query(AppContentProvider.URI_DISCUSSION, DiscussionRow.FIELDS, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        DiscussionRow row = new DiscussionRow(c);
        assertEquals("Renamed", row.getTitle());
        assertEquals("Ann", row.getFirst_name());
        assertFalse(row.isRead());
        assertEquals("2020-01-01 10:00:00", updatedAt("7"));

        db.insertDiscussions(Arrays.asList(d), true);
        assertTrue(updatedAt("7").startsWith(Utils.getDateTime().substring(0, 10)));
        assertEquals(3, changes.count);
    }

    @Test
    public void sortByReadStatusMovesOnlyUnreadDiscussionsToNow() {
        db.insertDiscussions(Arrays.asList(discussion("1", true, "2020-01-02 10:00:00"),
                discussion("2", false, "2020-01-01 10:00:00")));
        Changes changes = watch(AppContentProvider.URI_DISCUSSION);
        db.sortDiscussionsByReadStatus(Arrays.asList(discussion("1", true, "2020-01-02 10:00:00"),
                discussion("2", false, "2020-01-01 10:00:00")));

        assertEquals("2020-01-02 10:00:00", updatedAt("1"));
        Cursor c = resolver.query(AppContentProvider.URI_DISCUSSION, DiscussionRow.FIELDS, null, null, "updatedAt desc");
        watched.add(c);
        c.moveToFirst();
        assertEquals("2", new DiscussionRow(c).getDiscussionId());
        assertEquals(1, changes.count);
    }

    @Test
    public void clearTmpMessagesDropsOnlyTemporaryOnes() {
        Changes changes = watch(AppContentProvider.URI_MESSAGES);
        db.insertMessages("5", Arrays.asList(message("100", "kept")));
        db.insertMessages("5", Arrays.asList(message(null, "pending")), true);
        assertEquals(2, query(AppContentProvider.URI_MESSAGES, MessageRow.FIELDS, "discussionId = ?", "5").getCount());

        db.clearTmpMessages();
        Cursor c = query(AppContentProvider.URI_MESSAGES, MessageRow.FIELDS, "discussionId = ?", "5");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        MessageRow row = new MessageRow(c);
        assertEquals("kept", row.getMessage());
        assertEquals("42", row.getUser_id());
        assertEquals("3", row.getCompanyId());
        assertEquals(3, changes.count);
    }

    @Test
    public void courseworkWithSameIdIsOverwritten() {
        Changes changes = watch(AppContentProvider.URI_COURSEWORK);
        db.insertCourseworks(Arrays.asList(coursework("1", "Old")));
        db.insertCourseworks(Arrays.asList(coursework("1", "New")));

        Cursor c = query(AppContentProvider.URI_COURSEWORK, CourseworkRow.FIELDS, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("New", new CourseworkRow(c).getTitle());
        assertEquals(2, changes.count);
    }

    @Test
    public void profileTableKeepsOneRowThatGetProfileReads() {
        assertNull(app.getProfile());
        Changes changes = watch(AppContentProvider.URI_PROFILE);
        db.insertProfile(profile("42", "Ann", false), discussion("8", true, "2020-01-01 10:00:00"));
        db.insertProfile(profile("43", "Bob", true), discussion("9", true, "2020-01-01 10:00:00"));

        assertEquals(1, query(AppContentProvider.URI_PROFILE, null, null).getCount());
        ProfileRow row = app.getProfile();
        assertEquals("43", row.getUserId());
        assertEquals("Bob", row.getFirstName());
        assertEquals("Acme", row.getCompanyName());
        assertEquals("9", row.getDiscussionId());
        assertEquals("key-43", row.getApiKey());
        assertTrue(row.isAdmin());
        assertEquals(2, changes.count);
    }

    @Test
    public void logoutDropsStoreAndPreferencesAndRestartsAtSplash() {
        db.insertProfile(profile("42", "Ann", false), discussion("8", true, "2020-01-01 10:00:00"));
        db.insertDiscussions(Arrays.asList(discussion("7", false, "2020-01-01 10:00:00")));
        app.getPrefManager().setIsDissChanged(true);

        app.logout();

        assertNull(app.getProfile());
        assertEquals(0, query(AppContentProvider.URI_DISCUSSION, DiscussionRow.FIELDS, null).getCount());
        assertFalse(app.getPrefManager().isDissChanged());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    /** Counts the changes a list's cursor on that URI is told of. */
    private static class Changes extends ContentObserver {
        int count;

        Changes() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            count++;
        }
    }

    private Changes watch(Uri uri) {
        Changes changes = new Changes();
        query(uri, null, null).registerContentObserver(changes);
        return changes;
    }

    private Cursor query(Uri uri, String[] projection, String selection, String... args) {
        Cursor c = resolver.query(uri, projection, selection, selection == null ? null : args, null);
        watched.add(c);
        return c;
    }

    private String updatedAt(String discussionId) {
        Cursor c = query(AppContentProvider.URI_DISCUSSION, new String[]{"updatedAt"}, "discussionId = ?", discussionId);
        c.moveToFirst();
        return c.getString(0);
    }

    private static Tag tag(String id, String name) {
        Tag tag = new Tag();
        tag.setId(id);
        tag.setName(name);
        return tag;
    }

    private static Article article(String id, String title, Tag... tags) {
        Article article = new Article();
        article.setId(id);
        article.setTitle(title);
        article.setDiscussion(discussion("9", true, "2020-01-01 10:00:00"));
        article.setCreatedAt("2020-01-01 10:00:00");
        article.setTags(Arrays.asList(tags));
        return article;
    }

    private static Profile profile(String userId, String firstName, boolean admin) {
        Profile profile = new Profile();
        profile.setUserId(userId);
        profile.setFirstName(firstName);
        profile.setLastName("Lee");
        profile.setApiKey("key-" + userId);
        profile.setAdmin(admin);
        Company company = new Company();
        company.setId("3");
        company.setName("Acme");
        profile.setCompany(company);
        Programme programme = new Programme();
        programme.setId("1");
        programme.setName("Programme");
        profile.setProgramme(programme);
        return profile;
    }

    private static Discussion discussion(String id, boolean read, String createdAt) {
        Discussion d = new Discussion();
        d.setId(id);
        d.setTitle("Title " + id);
        d.setType("1");
        d.setRead(read);
        d.setCreatedAt(createdAt);
        d.setProfile(profile("42", "Ann", false));
        return d;
    }

    private static Message message(String id, String text) {
        Message m = new Message();
        m.setId(id);
        m.setMessage(text);
        m.setProfile(profile("42", "Ann", false));
        m.setCreatedAt("2020-01-01 10:00:00");
        return m;
    }

    private static Coursework coursework(String id, String title) {
        Coursework c = new Coursework();
        c.setId(id);
        c.setTitle(title);
        c.setFilePath("files/" + id + ".pdf");
        c.setCreatedAt("2020-01-01 10:00:00");
        return c;
    }
}
