/*
 * Robolectric tests that drive the app's search from MainActivity's search view and check the
 * result screens it leads to. Each route test picks a drawer section, then `search` starts
 * SearchActivity with the query as the search view would, checks that it finishes, and builds
 * whichever result screen it started. `results` then polls until the list holds the expected rows.
 * `setUp` clears the static conversation ids that persist between tests in one JVM. The adapter
 * checks feed models built by `models` from quoted JSON into adapters bound by hand.
 */
package app.renvetra.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.TestSupport;
import app.renvetra.adapter.ArticlesSearchAdapter;
import app.renvetra.adapter.DiscussionsSearchAdapter;
import app.renvetra.adapter.TgCommunicationsSearchAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static app.renvetra.activity.ArticlesTest.opened;
import static app.renvetra.activity.ArticlesTest.row;
import static app.renvetra.activity.ArticlesTest.section;
import static app.renvetra.activity.ArticlesTest.tap;
import static app.renvetra.activity.ArticlesTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The three routes from MainActivity's search view (articles, discussions, TG thread), each
 * started as the search view starts it and handed on by SearchActivity, and the articles of a tag.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.standIn(ArticlesTest.DATA);
        // These static ids outlive a test, so one left by an earlier test would steer the next
        // one's thread or search; the admin test sets one on purpose after this.
        DiscussionFullActivity.discussionId = null;
        TgCommunicationsThreadFragment.discussionId = null;
        TgCommunicationsThreadSearchActivity.discussionId = null;
    }

    @After
    public void tearDown() {
        // Requests still running are cancelled so their answers cannot reach views of a later
        // test.
        TestSupport.cancelRequests();
    }

    @Test
    public void articlesRouteListsTheMatchingArticlesAndOpensOne() throws Exception {
        MainActivity main = ArticlesTest.main().get();
        // The section shown decides which result screen a search opens, so each route test selects
        // its section before searching.
        section(main, R.id.articles, "fg_articles");

        // The query is upper case while the article reads "Set prices", so the match is expected
        // to ignore case.
        RecyclerView list = results(search(main, "PRICES", ArticlesSearchResultsActivity.class), 1);
        assertEquals("Set prices", text(row(list, 0), R.id.content));
        assertEquals("Mar 1, 2016", text(row(list, 0), R.id.timestamp));
        // Clearing the flag first means the next assertion proves that the tap itself set it back
        // to true.
        ArticleFullActivity.shouldShowFab = false; // as an article opened from a thread leaves it
        tap(list, 0);
        assertTrue(ArticleFullActivity.shouldShowFab);
        Intent article = opened((Activity) list.getContext(), ArticleFullActivity.class);
        assertEquals("21", article.getStringExtra("articleId"));
        assertEquals("11", article.getStringExtra("discussionId"));
        // An article opened from search results carries the server's article and discussion ids
        // but no local database id.
        assertFalse(article.hasExtra("articleDbId"));

        Activity none = search(main, "nothing like this", ArticlesSearchResultsActivity.class);
        // idleUntil polls until the condition holds, giving up after 10000 ms.
        TestSupport.idleUntil(() -> none.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 10000);

        // A fast scroll: a recycled row takes neither an article's late image nor a loaded one.
        List<Article> three = Arrays.asList(models(Article[].class, "[{'content': 'a', 'image': {'medium': '%1$s'}}, {'content': 'b'},"
                + " {'content': 'c', 'image': {'medium': '%1$s?c'}}]"));
        // Articles 0 and 2 have image URLs that differ only by "?c", while article 1 has none; the
        // adapter is bound by hand with the empty-result activity as its context.
        ArticlesSearchAdapter a = new ArticlesSearchAdapter(none, three);
        // TestSupport.recycled supplies a holder for this adapter and list, given positions 0 and
        // 1 and the icon view to check.
        ArticlesSearchAdapter.SimpleViewHolder h = TestSupport.recycled(a, list, 0, 1, R.id.icon);
        ImageView icon = h.itemView.findViewById(R.id.icon);
        assertNull(TestSupport.shown(icon));
        // Rebinding straight to position 2 without idling leaves position 0's image request still
        // pending when the holder is reused.
        a.bindViewHolder(h, 0);
        a.bindViewHolder(h, 2);
        assertNull(TestSupport.shown(icon));
    }

    @Test
    public void tagChipResultsListTheArticlesOfThatTag() throws Exception {
        // The tag route skips the search view: the result screen is started directly with a "tags"
        // extra.
        Activity tag = Robolectric.buildActivity(ArticlesSearchResultsActivity.class,
                new Intent(MyApplication.getInstance(), ArticlesSearchResultsActivity.class).putExtra("tags", "export")).setup().get();
        RecyclerView list = results(tag, 2);
        // Both articles tagged "export" are listed, in this order.
        assertEquals(Arrays.asList("Pricing", "Cash"), titles(list));
        // The toolbar shows the tag itself as its title.
        assertEquals("export", ((Toolbar) tag.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void discussionsRouteListsTheMatchingDiscussionsAndOpensOne() throws Exception {
        MainActivity main = ArticlesTest.main().get();
        section(main, R.id.discussions, "fg_discussions");

        // A lower-case query works on this route too.
        RecyclerView list = results(search(main, "pricing", DiscussionsSearchActivity.class), 1);
        assertEquals("Pricing talk", text(row(list, 0), R.id.title));
        // The count is printed with a fixed "Comments" suffix, so one comment reads "1 Comments".
        assertEquals("1 Comments", text(row(list, 0), R.id.messageCount));
        tap(list, 0);
        opened((Activity) list.getContext(), DiscussionFullActivity.class);
        // DiscussionFullActivity reads the chosen conversation from its static field rather than
        // from an intent extra.
        assertEquals("11", DiscussionFullActivity.discussionId);

        // A row recycled for an author without a picture takes neither the previous author's late
        // picture nor a loaded one.
        ArrayList<Discussion> two = new ArrayList<>(Arrays.asList(models(Discussion[].class, "[{'subtitle': '', 'profile': {'first_name': 'Ann', 'image': {'small': '%s'}}},"
                + " {'subtitle': '', 'profile': {'first_name': 'Bob'}}]")));
        // Ann has a small image and Bob has none, so after rebinding from 0 to 1 only the default
        // drawable should show.
        DiscussionsSearchAdapter d = new DiscussionsSearchAdapter(list.getContext(), two);
        DiscussionsSearchAdapter.SimpleViewHolder h = TestSupport.recycled(d, list, 0, 1, R.id.imgProfile);
        assertTrue(TestSupport.shows(h.itemView, R.id.imgProfile, R.drawable.ic_profile_default));
        d.bindViewHolder(h, 0);
        d.bindViewHolder(h, 1);
        assertTrue(TestSupport.shows(h.itemView, R.id.imgProfile, R.drawable.ic_profile_default));
    }

    @Test
    public void tgRouteListsTheThreadsMatchingMessagesOrItsNoDataView() throws Exception {
        MainActivity main = ArticlesTest.main().get();
        section(main, R.id.tg_communication, "fg_tg_communi");

        // As on the articles route, "WELCOME" matches the message "welcome aboard".
        RecyclerView list = results(search(main, "WELCOME", TgCommunicationsThreadSearchActivity.class), 1);
        assertEquals("welcome aboard", text(row(list, 0), R.id.message));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.timestamp).getVisibility());

        // A holder hidden for a run's later row shows the picture and arrow again for a run start
        // without a picture; the 101st message, of another sender, takes the other sender's layout.
        ArrayList<Message> m = new ArrayList<>(Arrays.asList(models(Message[].class,
                "[{'profile': {'user_id': '2', 'image': {'small': ''}}}, {'profile': {'user_id': '2'}}, {'profile': {'user_id': '1'}}]")));
        // 98 copies go in at index 1, giving 101 messages: index 0 opens a run of user "2" that
        // lasts to index 99, and index 100 is from user "1", who is not the current user "2".
        m.addAll(1, Collections.nCopies(98, m.get(1)));
        TgCommunicationsSearchAdapter a = new TgCommunicationsSearchAdapter(list.getContext(), m, "2");
        // The holder is created for a later row of the run and bound to it first, so its picture
        // and arrow are hidden before it is rebound to the run's start at 0.
        TgCommunicationsSearchAdapter.SimpleViewHolder h = a.createViewHolder(list, a.getItemViewType(1));
        a.bindViewHolder(h, 1);
        a.bindViewHolder(h, 0);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.arrow_right).getVisibility());
        // Position 100 belongs to the other sender, whose layout has no arrow_right view at all.
        assertNull(a.createViewHolder(list, a.getItemViewType(100)).itemView.findViewById(R.id.arrow_right));

        // "hello" matches no message in the thread, so the no-data view appears.
        Activity none = search(main, "hello", TgCommunicationsThreadSearchActivity.class);
        TestSupport.idleUntil(() -> none.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void adminSearchFromTheTgListSearchesNoConversationAndShowsNoData() throws Exception {
        // Only the signed-in user changes, to user '1', turning the session into the admin's.
        TestSupport.standIn(ArticlesTest.DATA.replace("'signed_in': '2'", "'signed_in': '1'"));
        TgCommunicationsThreadFragment.discussionId = "12"; // as a conversation opened and left before
        MainActivity main = ArticlesTest.main().get();
        section(main, R.id.tg_communication, "fg_tg_communi");

        // Although a conversation id is left over from before, the admin's search returns nothing.
        Activity none = search(main, "WELCOME", TgCommunicationsThreadSearchActivity.class);
        TestSupport.idleUntil(() -> none.findViewById(R.id.no_data).getVisibility() == View.VISIBLE, 10000);
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /**
     * Submits a query from the main screen's search view: the search intent goes out through
     * MainActivity.startActivity, SearchActivity hands it on; returns the results screen it opens.
     */
    private static Activity search(MainActivity main, String query, Class<? extends Activity> screen) {
        // The toolbar must carry the search action, as on a real screen, before the query is sent.
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search));
        // Built as the search view builds it: ACTION_SEARCH aimed at SearchActivity, with the text
        // under SearchManager.QUERY.
        main.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(main, SearchActivity.class).putExtra(SearchManager.QUERY, query));
        // `opened` returns the intent that MainActivity started, which is then used to build
        // SearchActivity.
        Activity search = Robolectric.buildActivity(SearchActivity.class, opened(main, SearchActivity.class)).setup().get();
        // SearchActivity only forwards the query, so it must be finishing once set up.
        assertTrue(search.isFinishing());
        return Robolectric.buildActivity(screen, opened(search, screen)).setup().get();
    }

    private static RecyclerView results(Activity screen, int count) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Both the row count and the list's visibility are awaited, since either can change after
        // the other.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == count && list.getVisibility() == View.VISIBLE, 10000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Models built from JSON (single quotes for double) where %s stands for an image of the stand-in. */
    private static <T> T models(Class<T> type, String json) throws Exception {
        String logo = MyApplication.getInstance().getString(R.string.api_base_url) + "files/images/logo.png";
        // Formatting runs before single quotes become double quotes, so a literal % in the JSON
        // would have to be written as %%.
        return new ObjectMapper().readValue(String.format(json, logo).replace('\'', '"'), type);
    }
}
