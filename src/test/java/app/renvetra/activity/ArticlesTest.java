/*
 * Runs the home, news and articles screens end to end. Each test loads JSON into the ApiStandIn
 * server, starts the app through main(), opens a drawer section, waits with idleUntil for Volley
 * answers to reach the screen, and then checks rows, rows stored through the content provider and
 * the intents the screens start. setUp clears static fields that outlive a test, after
 * TestSupport.reset, and tearDown cancels pending requests. Rows are read only after a forced 480
 * by 800 layout, since a RecyclerView has no row views to read until it is measured and laid out.
 */
package app.renvetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.TestSupport;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.helper.PrefManager;
import app.renvetra.network.model.Article;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static app.renvetra.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home with its news header, the news list and detail screen, the articles list and detail
 * screen, run from the launcher against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    /**
     * The signed-in user is 2. Type '1' items are expected in the articles list and type '2' items
     * in news and the header pager. Articles 21 and 22 share the tag export, and news 31 and 32
     * share the tag events; each detail test expects one related row. Tests change the data with
     * replace on a quoted value: "'Fair'" matches only the title, because the content has a
     * lower-case "fair".
     */
    static final String DATA = "{'signed_in': '2', 'programmes': [{'id': '1', 'name': 'P'}], 'companies': [{'id': '1', 'name': 'Acme'}],"
            + "'users': [{'user_id': '1', 'first_name': 'Ann', 'company_id': '1', 'programme_id': '1', 'is_admin': true},"
            + " {'user_id': '2', 'first_name': 'Bob', 'company_id': '1', 'programme_id': '1'}],"
            + "'discussions': [{'id': '11', 'type': '1', 'title': 'Pricing talk', 'subtitle': 'How?', 'user_id': '1', 'participants': ['1', '2'],"
            + "  'created_at': '2016-03-01 10:00:00', 'messages': [{'id': '1', 'user_id': '1', 'message': 'hello', 'created_at': '2016-03-01 10:01:00'}]},"
            + " {'id': '12', 'type': '2', 'title': 'Acme', 'subtitle': '', 'user_id': '1', 'company_id': '1', 'participants': ['1', '2'],"
            + "  'created_at': '2016-02-01 10:00:00', 'messages': [{'id': '2', 'user_id': '1', 'message': 'welcome aboard', 'created_at': '2016-02-01 10:01:00'}]}],"
            + "'articles': [{'id': '21', 'type': '1', 'title': 'Pricing', 'content': '<p>Set <b>prices</b></p>', 'video_path': 'http://127.0.0.1/v.mp4',"
            + "  'discussion_id': '11', 'created_at': '2016-03-01 09:00:00', 'tags': [{'id': '5', 'name': 'export'}]},"
            + " {'id': '22', 'type': '1', 'title': 'Cash', 'content': '<p>Cash flow</p>', 'created_at': '2016-03-02 09:00:00', 'tags': [{'id': '5', 'name': 'export'}]},"
            + " {'id': '31', 'type': '2', 'title': 'Fair', 'content': '<p>A fair: 50% off #1</p>', 'video_path': 'http://127.0.0.1/f.mp4', 'created_at': '2016-03-03 09:00:00',"
            + "  'tags': [{'id': '6', 'name': 'events'}]},"
            + " {'id': '32', 'type': '2', 'title': 'Workshop', 'content': '<p>Paperwork</p>', 'created_at': '2016-03-04 09:00:00', 'tags': [{'id': '6', 'name': 'events'}]}]}";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // lastSelectedPage is static, and the first test sets page 1. It goes back to 0 through
        // reflection so each test's header starts on page 0.
        Field page = NewsEventsHeaderFragment.class.getDeclaredField("lastSelectedPage");
        page.setAccessible(true);
        page.set(null, 0);
        // Static as well; two tests set it to false, so each test starts from true.
        ArticleFullActivity.shouldShowFab = true;
        DiscussionFullActivity.discussionId = null;
    }

    @After
    public void tearDown() {
        TestSupport.cancelRequests();
    }

    @Test
    public void homeShowsBothListsUnderTheNewsHeaderWhichKeepsItsPageOnResume() throws Exception {
        TestSupport.standIn(DATA);
        ActivityController<MainActivity> main = main();
        List<Fragment> lists = main.get().getSupportFragmentManager().findFragmentByTag("fg_home").getChildFragmentManager().getFragments();
        // Waits for two child lists holding 1 and 2 adapter items and for two header pages. rows
        // returns -1 while a fragment has no view yet, so the condition cannot pass early.
        idleUntil(() -> lists.size() == 2 && rows(lists.get(0).getView()) == 1 && rows(lists.get(1).getView()) == 2
                && pageTitles(main.get()).size() == 2, 10000);
        for (Fragment list : lists)
            assertFalse(list.getView().findViewById(R.id.swipe_refresh_layout).isEnabled());
        assertEquals(View.GONE, lists.get(0).getView().findViewById(R.id.fab_new_discussion).getVisibility());
        // Newest first: Workshop (2016-03-04) comes before Fair (2016-03-03).
        assertEquals(Arrays.asList("Workshop", "Fair"), pageTitles(main.get()));

        ViewPager header = main.get().findViewById(R.id.header_pager);
        // pages sorts by left edge, so index 1 is the second page, Fair, whose id is 31.
        pages(header).get(1).performClick();
        assertEquals("31", opened(main.get(), NewsEventFullActivity.class).getStringExtra("articleId"));

        // After page 1 is chosen and the activity is paused and resumed, the pager is expected to
        // be a new view that opens again on page 1.
        header.setCurrentItem(1);
        main.pause().resume();
        ViewPager newHeader = main.get().findViewById(R.id.header_pager);
        idleUntil(() -> newHeader.getAdapter().getCount() == 2, 10000);
        assertNotSame(header, newHeader);
        assertEquals(1, newHeader.getCurrentItem());
    }

    @Test
    public void newsSectionShowsStoredNewsUntilPulledAndOpensAnItemWithItsFullArticle() throws Exception {
        TestSupport.standIn(DATA);
        // The last request is 60 s old and the test expects the stored row, not the server's two
        // items, so at that age the list does not fetch.
        prefs().setNewsLastRequestTime(System.currentTimeMillis() / 1000 - 60);
        // Jackson builds the article from plain JSON. It is stored with '2', the type value of the
        // news items in DATA, so the news list is expected to show it.
        DatabaseHandler.getInstance(MyApplication.getInstance()).insertArticles(Arrays.asList(new ObjectMapper().readValue(
                "{\"id\": \"30\", \"title\": \"Old\", \"content\": \"o\", \"created_at\": \"2016-01-01 09:00:00\", \"discussion\": {\"id\": \"-1\"}, \"tags\": []}", Article.class)), "2");
        // The flag is expected to be cleared once the list has shown the stored rows.
        prefs().setIsNewsChanged(true);

        Fragment news = section(main().get(), R.id.recent_activities, "fg_news");
        idleUntil(() -> titles(list(news)).equals(Arrays.asList("Old")), 10000);
        assertFalse(prefs().isNewsChanged());
        // Taken in whole seconds before the refresh, so the request time saved by the fetch must
        // be at least this value. onRefresh is called on the fragment directly, as a pull gesture
        // would trigger it.
        long before = System.currentTimeMillis() / 1000;
        ((SwipeRefreshLayout.OnRefreshListener) news).onRefresh();
        idleUntil(() -> titles(list(news)).equals(Arrays.asList("Workshop", "Fair")), 10000);
        assertTrue(prefs().getNewsLastRequestTime() >= before);
        // The server now has the new title while the list still shows Fair. The detail screen is
        // expected to show Fair week, yet the stored row stays Fair.
        TestSupport.standIn(DATA.replace("'Fair'", "'Fair week'"));

        tap(list(news), 1);
        Activity detail = Robolectric.buildActivity(NewsEventFullActivity.class, opened(news.getActivity(), NewsEventFullActivity.class)).setup().get();
        idleUntil(() -> text(detail, R.id.title).equals("Fair week") && rows(detail.findViewById(R.id.related_articles_container)) == 1, 10000);
        // created_at 2016-03-03 09:00:00 is expected to show as 03 Mar 2016.
        assertEquals("03 Mar 2016", text(detail, R.id.timestamp));
        // The WebView is read through the shadow's last loadDataWithBaseURL call. The % and # in
        // the content are expected to reach it as plain text.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data.contains("A fair: 50% off #1"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ic_play).getVisibility());
        assertEquals("events", ((TextView) ((ViewGroup) detail.findViewById(R.id.tags_container)).getChildAt(0)).getText());
        assertEquals("Fair", stored("31"));
        // Row 0 of the related list is the other events item, 32.
        tap(detail.findViewById(R.id.recycler_view), 0);
        assertEquals("32", opened(detail, NewsEventFullActivity.class).getStringExtra("articleId"));
    }

    @Test
    public void articlesSectionFetchesTheListAndOpensAnArticleWithItsDiscussionVideoAndTags() throws Exception {
        TestSupport.standIn(DATA);
        Fragment articles = section(main().get(), R.id.articles, "fg_articles");
        idleUntil(() -> titles(list(articles)).equals(Arrays.asList("Cash", "Pricing")), 10000);
        // Unlike the home lists, the section's own list is expected to allow pull-to-refresh.
        assertTrue(articles.getView().findViewById(R.id.swipe_refresh_layout).isEnabled());
        TestSupport.standIn(DATA.replace("'Pricing'", "'Pricing 2'"));
        ArticleFullActivity.shouldShowFab = false; // as an article opened from a thread leaves it

        tap(list(articles), 1);
        Intent intent = opened(articles.getActivity(), ArticleFullActivity.class);
        // The list is expected to pass on article 21's discussion_id.
        assertEquals("11", intent.getStringExtra("discussionId"));
        Activity detail = Robolectric.buildActivity(ArticleFullActivity.class, intent).setup().get();
        TextView count = detail.findViewById(R.id.messageCount);
        // Discussion 11 has one message, hence 1 Comments. Unlike the news detail, this screen is
        // expected to overwrite the stored title with the server's new one.
        idleUntil(() -> count.getText().toString().equals("1 Comments") && "Pricing 2".equals(stored("21"))
                && rows(detail.findViewById(R.id.related_articles_container)) == 1, 10000);
        // Message 1 of discussion 11 has no read_by, and the count is expected in the unread
        // colour.
        assertEquals(detail.getColor(R.color.txt_unread_comment), count.getCurrentTextColor());
        assertEquals("Pricing 2", text(detail, R.id.title));

        detail.findViewById(R.id.fab_discuss).performClick();
        // The thread id travels in DiscussionFullActivity's static field, not in the intent.
        opened(detail, DiscussionFullActivity.class);
        assertEquals("11", DiscussionFullActivity.discussionId);

        detail.findViewById(R.id.ic_play).performClick();
        // Tapping play is expected to swap the backdrop image for the video view.
        assertEquals(View.GONE, detail.findViewById(R.id.backdrop).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.videoView).getVisibility());

        ((ViewGroup) detail.findViewById(R.id.tags_container)).getChildAt(0).performClick();
        // The extra carries the tag's name, not its id.
        assertEquals("export", opened(detail, ArticlesSearchResultsActivity.class).getStringExtra("tags"));
    }

    @Test
    public void articleOpenedFromAThreadClosesFromItsFabAndKeepsItsRelatedArticlesOverRotation() throws Exception {
        TestSupport.standIn(DATA);
        ArticleFullActivity.shouldShowFab = false;
        ActivityController<ArticleFullActivity> detail = Robolectric.buildActivity(ArticleFullActivity.class,
                new Intent(MyApplication.getInstance(), ArticleFullActivity.class).putExtra("articleId", "22")).setup();
        idleUntil(() -> text(detail.get(), R.id.title).equals("Cash") && rows(detail.get().findViewById(R.id.related_articles_container)) == 1, 10000);

        // With the server stopped, the related row that is still there after recreate cannot come
        // from a new fetch, only from state the activity kept over the recreate.
        TestSupport.stopStandIn();
        detail.recreate();
        assertEquals(1, rows(detail.get().findViewById(R.id.related_articles_container)));
        // With shouldShowFab false, the same button is expected to close the screen instead of
        // opening a discussion.
        detail.get().findViewById(R.id.fab_discuss).performClick();
        assertTrue(detail.get().isFinishing());
    }

    @Test
    public void listsFetchNothingBeforeTheirRequestTimeIsOutAndShowTheNoDataViewWhenEmpty() throws Exception {
        TestSupport.standIn(DATA);
        // Both request times are now, so neither section fetches, and with nothing stored each is
        // expected to show no_data and hide its list.
        prefs().setNewsLastRequestTime(System.currentTimeMillis() / 1000);
        prefs().setOfferLastRequestTime(System.currentTimeMillis() / 1000);
        ActivityController<MainActivity> main = main();
        for (int item : new int[]{R.id.articles, R.id.recent_activities}) {
            Fragment list = section(main.get(), item, item == R.id.articles ? "fg_articles" : "fg_news");
            // Opening a section twice goes back to the same tag, so the loop works for both list
            // fragments.
            idleUntil(() -> list.getView().findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 10000);
            assertEquals(View.GONE, list(list).getVisibility());
        }
        // Nothing was fetched, so neither an article nor a news item is in the store.
        assertEquals(Arrays.asList(null, null), Arrays.asList(stored("21"), stored("31")));

        Fragment articles = section(main.get(), R.id.articles, "fg_articles");
        ((SwipeRefreshLayout.OnRefreshListener) articles).onRefresh();
        idleUntil(() -> titles(list(articles)).size() == 2, 10000);
        assertEquals(View.GONE, articles.getView().findViewById(R.id.no_data).getVisibility());
    }

    // ---- helpers ----

    /** Starts the app from its launcher and returns the main screen it opens. */
    static ActivityController<MainActivity> main() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // The splash screen is started from the real launcher intent, so it runs the app's sign-in
        // path against the server data.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // peek leaves the intent in place; the next line takes it with getNextStartedActivity.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    static PrefManager prefs() {
        return MyApplication.getInstance().getPrefManager();
    }

    /** Opens a drawer section as a tap on its item does. */
    static Fragment section(MainActivity main, int item, String tag) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs the fragment transaction the menu action queued; before that, findFragmentByTag
        // finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The screen the activity started last, which must be of that class. */
    static Intent opened(Activity activity, Class<? extends Activity> screen) {
        // getNextStartedActivity takes the intent off the queue, so a second call looks at a later
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    /** The number of rows of the list inside that view, -1 without one. */
    private static int rows(View view) {
        // -1 for "no list yet" keeps it apart from an empty list of 0 items.
        RecyclerView list = view == null ? null : view.findViewById(R.id.recycler_view);
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Counts adapter items but reads row views, so each item must fit in the 800 px layout;
        // findViewByPosition only has rows that were laid out. The two-item lists here fit.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    static View row(RecyclerView list, int position) {
        layout(list);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The stored title of that article, null when it is not stored. */
    private static String stored(String articleId) {
        // articleId is passed as a bound argument; the cursor is closed by try-with-resources.
        try (Cursor c = MyApplication.getInstance().getContentResolver().query(AppContentProvider.URI_ARTICLES, null, "articleId = ?", new String[]{articleId}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("title")) : null;
        }
    }

    private static List<String> pageTitles(Activity main) {
        List<String> titles = new ArrayList<>();
        for (View page : pages(main.findViewById(R.id.header_pager)))
            titles.add(((TextView) page.findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** The pager's pages in their order, laid out side by side. */
    private static List<View> pages(ViewPager pager) {
        layout(pager);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            pages.add(pager.getChildAt(i));
        // A ViewPager's child order is not page order, so left edges decide: at 480 px wide, pages
        // at 0 and 480 sort to 0 and 1.
        pages.sort(Comparator.comparingInt(View::getLeft));
        return pages;
    }

    /** Taps a list row as a finger does: down and up over it, seen by the list's touch listener. */
    static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        // 10 px in from the row's left edge and halfway down it, inside the row so the list's
        // touch listener maps the tap to that position.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void layout(View view) {
        // A fixed 480 by 800 px size, so positions and row counts do not depend on the device
        // qualifiers.
        view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
