/*
 * Runs the discussion screens against the ApiStandIn server. Each test builds JSON from USERS plus
 * list() or thread() and calls signIn, which signs in through SplashActivity only if no profile
 * exists yet. Screens are built directly with Robolectric, usually after choosing the static
 * DiscussionFullActivity.discussionId, and until idles the main looper until Volley answers show
 * in the rows. rows flattens each row into a string of its visible texts; tap sends a down and up
 * pair so the screens' touch listener reacts. Results are handed between screens with
 * receiveResult, and a started sync is run by building TgApiService with its intent.
 */
package app.renvetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.TestSupport;
import app.renvetra.adapter.DiscussionsAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.model.DiscussionRow;
import app.renvetra.network.model.Profile;
import app.renvetra.service.TgApiService;
import app.renvetra.stub.ApiStandIn;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The discussion screens against the API stand-in, each from the screen's start after signing in through the
 * launcher: the discussions list, a thread (collapsed messages, read mark), commenting, adding
 * participants and starting a new discussion.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscussionsTest {

    /**
     * Five users, all in company 1 and programme 1 except Eve, whose company_id is cut out by
     * replace. The string ends in "]," so the discussions key can follow inside the same object.
     */
    private static final String USERS = "'signed_in': '2', 'programmes': [{'id': '1', 'name': 'P'}], 'companies': [{'id': '1', 'name': 'Acme'}], 'users': ["
            + user(1, "Ann Admin") + user(2, "Bob Member") + user(3, "Cy Other") + user(4, "Dee Berg") + user(5, "Eve Stone").replace("'company_id': '1', ", "") + "],";

    /**
     * Reassigned on each signIn, so the checks read the messages and participants of the data
     * loaded last.
     */
    private ApiStandIn standIn;
    /**
     * Set only when signIn actually runs the splash screen; calls after a profile exists return
     * early and keep it.
     */
    private Intent mainIntent;

    @Before
    public void setUp() throws Exception {
        // The statics reset below are read by the screens on start, so a value left by one test
        // would change the next.
        TestSupport.reset();
        DiscussionFullActivity.discussionId = null;
        DiscussionFullActivity.shouldShowRelatedArticleLabel = true;
        DiscussionsFragment.refreshDiscussionId = null;
    }

    @After
    public void tearDown() {
        TestSupport.cancelRequests();
    }

    @Test
    public void sectionListsDiscussionsMarksUnreadAndOpensThreadOrNew() throws Exception {
        signIn(list(""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        RecyclerView rv = section(main).findViewById(R.id.recycler_view);
        // The data has three discussions, but 13 is of type '2', so two rows are expected.
        until(() -> rows(rv).size() == 2);

        // The test does not fix the order: it finds Markets and expects Hiring at the other index
        // (1 - 0 = 1 or 1 - 1 = 0). Row text is title, subtitle and count, with the timestamp
        // dropped by text().
        int markets = rows(rv).indexOf("Markets s1 1 Comments");
        assertEquals("Hiring s2 1 Comments", rows(rv).get(1 - markets));
        for (int i = 0; i < 2; i++) {
            TextView count = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.messageCount);
            // Markets' message, by Ann, has no read_by and is expected in the unread colour.
            // Hiring's only message is Bob's own and is expected in the plain colour.
            assertEquals(ContextCompat.getColor(main, i == markets ? R.color.txt_unread_comment : R.color.discussion_last_message), count.getCurrentTextColor());
        }
        tap(rv, markets);
        assertEquals("11", DiscussionFullActivity.discussionId);
        assertEquals(DiscussionFullActivity.class.getName(), started(main));
        section(main).findViewById(R.id.fab_new_discussion).performClick();
        assertEquals(NewDiscussionActivity.class.getName(), started(main));

        // A fast scroll: the late picture of the row's previous author stays off it.
        MatrixCursor rows = new MatrixCursor(DiscussionRow.FIELDS);
        // The two rows differ only in the small image URL: row 0 has logo.png under the server's
        // files/ path, row 1 an empty string.
        for (String small : new String[]{main.getString(R.string.api_base_url) + "files/images/logo.png", ""})
            rows.addRow(new Object[]{1, "11", "t", "s", 0, 1, "Ann", "", "", "", "", small, "", "", "2016-03-01 10:00:00"});
        // The holder is bound to row 0 and at once to row 1. recycled returns it only after a
        // second holder bound to row 0 has received the image, so the late download has arrived
        // when the check runs.
        View row = TestSupport.recycled(new DiscussionsAdapter(main, rows), rv, 0, 1, R.id.imgProfile).itemView;
        assertTrue(TestSupport.shows(row, R.id.imgProfile, R.drawable.ic_profile_default));
    }

    @Test
    public void listFetchesOnPullAndChangedDiscussionOnResume() throws Exception {
        signIn(list(""));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        Fragment home = c.get().getSupportFragmentManager().findFragmentById(R.id.frame);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // waits for the home pager's first page.
        until(() -> home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_pager + ":0") != null);
        View homeList = home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_pager + ":0").getView();
        // The discussions list embedded in home is expected to have no new-discussion button and
        // no pull-to-refresh, unlike the section.
        assertEquals(View.GONE, homeList.findViewById(R.id.fab_new_discussion).getVisibility());
        assertFalse(homeList.findViewById(R.id.swipe_refresh_layout).isEnabled());

        View list = section(c.get());
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        until(() -> rows(rv).contains("Markets s1 1 Comments"));
        assertTrue(list.findViewById(R.id.swipe_refresh_layout).isEnabled());
        // The server gets a second message in discussion 11, so a fetch would change the row to 2
        // Comments.
        TestSupport.standIn(list(", {'id': '9', 'user_id': '1', 'message': 'n', 'created_at': '2016-03-01 10:02:00'}"));
        // A plain resume, with no refresh id set, is expected to fetch nothing.
        c.pause().resume();
        // Not timed out: nothing is fetched, so the stored row stays once answers and the loader had their time.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(rows(rv).contains("Markets s1 1 Comments"));
        // With the id set, the next resume is expected to fetch that discussion and clear the
        // static at once, before the answer comes.
        DiscussionsFragment.refreshDiscussionId = "11";
        c.pause().resume();
        assertNull(DiscussionsFragment.refreshDiscussionId);
        until(() -> rows(rv).contains("Markets s1 2 Comments"));

        // Back to one message; the section's onRefresh is expected to fetch and bring the row back
        // to 1 Comments.
        TestSupport.standIn(list(""));
        ((SwipeRefreshLayout.OnRefreshListener) c.get().getSupportFragmentManager().findFragmentById(R.id.frame)).onRefresh();
        until(() -> rows(rv).contains("Markets s1 1 Comments"));
    }

    @Test
    public void threadShowsCollapsedMessagesMarksLastReadAndExpands() throws Exception {
        // Six messages by Cy, with Bob's read mark on message 4.
        signIn(thread(6, 4));
        ActivityController<DiscussionFullActivity> c = openThread(new Intent());
        DiscussionFullActivity a = c.get();
        assertEquals("Markets Which city first?", text(a, R.id.title) + " " + text(a, R.id.subtitle));
        assertTrue(((TextView) a.findViewById(R.id.timestamp)).getText().toString().startsWith("Ann Admin, "));
        // With the mark on 4, the messages between the first and the first unread one (m2 to m4)
        // are expected to fold into one summary row: 3 more comments.
        assertEquals(asList("Cy Other m1", "3 more comments", "Cy Other m5", "Cy Other m6"), rows(thread(a)));
        // Index 5 is message 6. Opening the thread is expected to record Bob's read mark on the
        // last message on the server and to start TgApiService.
        until(() -> standIn.messages("11").get(5).path("read_by").toString().contains("\"2\"")
                && shadowOf(a).peekNextStartedService() != null);
        Intent sync = shadowOf(a).getNextStartedService();
        assertEquals(TgApiService.class.getName() + " 2", sync.getComponent().getClassName() + " " + sync.getIntExtra("reqType", 0));

        // Seven messages with the mark on 5: m2 to m5 are expected to fold, giving 4 more
        // comments.
        TestSupport.standIn(thread(7, 5));
        a.getIntent().putExtra("refresh", true); // as a notification's intent: fetched again on resume
        c.pause().resume();
        until(() -> rows(thread(a)).equals(asList("Cy Other m1", "4 more comments", "Cy Other m6", "Cy Other m7")));
        // Tapping the summary row expands it: 1 + 4 + 2 = 7 rows. After recreate the thread is
        // expected to stay expanded.
        tap(thread(a), 1);
        assertEquals(7, rows(thread(a)).size());
        DiscussionFullActivity rotated = c.recreate().get();
        until(() -> rows(thread(rotated)).size() > 0);
        assertEquals(7, rows(thread(rotated)).size());

        click(rotated, R.id.related_article);
        Intent article = shadowOf(rotated).getNextStartedActivity();
        assertEquals(ArticleFullActivity.class.getName() + " 21", article.getComponent().getClassName() + " " + article.getStringExtra("articleId"));
    }

    @Test
    public void threadLayoutRulesAndClosingCases() throws Exception {
        // Each case is {n, message with the read mark, expected rows}. With all read (3 of 3), one
        // message between the first and last is not folded. With the mark on 1, m2 is already
        // unread, so nothing folds. With 5 of 5, m2 to m4 fold.
        String[][] cases = {{"3", "3", "m1|m2|m3"}, {"4", "1", "m1|m2|m3|m4"}, {"5", "5", "m1|3 more comments|m5"}};
        for (String[] each : cases) {
            signIn(thread(Integer.parseInt(each[0]), Integer.parseInt(each[1])));
            assertEquals(each[2], String.join("|", rows(thread(openThread(new Intent()).get()))).replace("Cy Other ", ""));
        }
        // Unread first, own (read) messages later: nothing is hidden, so no summary row.
        signIn(thread(4, 0).replace("'3', 'message': 'm2'", "'2', 'message': 'm2'").replace("'3', 'message': 'm4'", "'2', 'message': 'm4'"));
        assertEquals("m1|Bob Member m2|m3|Bob Member m4", String.join("|", rows(thread(openThread(new Intent()).get()))).replace("Cy Other ", ""));

        // With the label off, the related-article link is expected to close the thread instead of
        // opening article 21.
        DiscussionFullActivity.shouldShowRelatedArticleLabel = false;
        DiscussionFullActivity a = openThread(new Intent()).get();
        click(a, R.id.related_article);
        assertTrue(a.isFinishing());
        // The avatar opens its author's company; Eve has none, so hers opens nothing.
        signIn(thread(2, 0).replace("'user_id': '3', 'message': 'm2'", "'user_id': '5', 'message': 'm2'"));
        RecyclerView rows = thread(openThread(new Intent()).get());
        // Both avatars are clicked, but only one started activity is expected: Cy's, with company
        // 1.
        for (int i = 0; i < 2; i++)
            rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.img_profile).performClick();
        Intent company = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("1", company.getStringExtra("companyId"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // An empty id is expected to close the screen at once with a toast.
        DiscussionFullActivity.discussionId = "";
        assertTrue(Robolectric.buildActivity(DiscussionFullActivity.class, new Intent()).setup().get().isFinishing());
        assertEquals("Discussion not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentIsPostedShownAfterDelayAndSynced() throws Exception {
        signIn(thread(2, 2));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as on a phone that is tapped
        DiscussionFullActivity a = openThread(new Intent()).get();
        // Send on the box that has never had the focus.
        click(a, R.id.btn_send);
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        // The padded text is expected on the server trimmed to New idea.
        click(type(a, R.id.message, "  New idea "), R.id.btn_send);

        // Also waits for refreshDiscussionId to be set to 11, so the discussions list fetches that
        // thread when it next resumes.
        until(() -> standIn.messages("11").size() == 3 && "11".equals(DiscussionsFragment.refreshDiscussionId));
        assertEquals("New idea", standIn.messages("11").get(2).get("message").asText());
        // The sent message is not in the list yet; it appears only after the delay that idleFor
        // runs on the looper's clock.
        assertEquals(2, rows(thread(a)).size());
        // idleFor moves Robolectric's main-looper clock forward 500 ms instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(asList("Cy Other m1", "Cy Other m2", "Bob Member New idea"), rows(thread(a)));
        until(() -> standIn.messages("11").get(2).path("read_by").toString().contains("\"2\""));

        Intent sync;
        while (!(sync = shadowOf(a).getNextStartedService()).getBooleanExtra("shouldUpdate", false)) ;
        sync(sync);
        // The sync is expected to store discussion 11 with its three messages.
        until(() -> count("discussionId = '11' AND messagesCount = 3") == 1);

        // A message of spaces only is rejected: the toast shows and the server keeps 3 messages.
        // 600 ms is more than the 500 ms delay above, so a delayed post would have shown.
        click(type(a, R.id.message, "   "), R.id.btn_send);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        assertEquals(3, standIn.messages("11").size());
    }

    @Test
    public void participantsListedAndAddedFromSuggestions() throws Exception {
        signIn(thread(1, 0));
        DiscussionFullActivity a = openThread(new Intent()).get();
        // thread() gives discussion 11 three participants: users 1, 2 and 3.
        assertEquals("3 participants", text(a, R.id.lbl_participants));
        click(a, R.id.lbl_participants);
        // forResult takes the intent the thread started for a result, and open builds the edit
        // screen from it.
        EditDiscussionPeopleActivity edit = open(EditDiscussionPeopleActivity.class, forResult(a));
        assertEquals("3 participants", edit.getSupportActionBar().getTitle());
        assertEquals(asList("Ann Admin", "Bob Member", "Cy Other"), rows(edit.findViewById(R.id.recycler_view)));

        click(edit, R.id.fab_add_people);
        Intent pick = forResult(edit);
        DiscussionPeopleActivity people = open(DiscussionPeopleActivity.class, pick);
        RecyclerView rv = suggestions(people, 3);
        // Users already in the discussion are left out, so Dee and Eve remain, under a Select all
        // row: 3 rows. Add stays off until someone is picked.
        assertEquals(asList("Select all [ ]", "Dee Berg [ ]", "Eve Stone [ ]"), rows(rv));
        assertFalse(people.findViewById(R.id.btn_add_people).isEnabled());
        // Tapping row 0 ticks every suggestion.
        tap(rv, 0);
        assertEquals(asList("Select all [x]", "Dee Berg [x]", "Eve Stone [x]"), rows(rv));
        click(people, R.id.btn_add_people);
        // 100 is the result code every picker result in these tests is passed back with.
        assertEquals(100, shadowOf(people).getResultCode());

        // With the server down, the picked people come off the list again.
        TestSupport.stopStandIn();
        // The server is down, so the added people are expected to come off the list again, with
        // the unknown-error toast.
        shadowOf(edit).receiveResult(pick, 100, shadowOf(people).getResultIntent());
        until(() -> rows(edit.findViewById(R.id.recycler_view)).size() == 3);
        assertEquals(edit.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        // Sent again with the server up: the five names are expected at once, and the server ends
        // with participants 1 to 5.
        standIn = TestSupport.standIn(thread(1, 0));
        shadowOf(edit).receiveResult(pick, 100, shadowOf(people).getResultIntent());
        assertEquals(asList("Ann Admin", "Bob Member", "Cy Other", "Dee Berg", "Eve Stone"), rows(edit.findViewById(R.id.recycler_view)));
        until(() -> standIn.participants("11").equals(asList("1", "2", "3", "4", "5")));
    }

    @Test
    public void pickerFiltersByNameAndKeepsSelection() throws Exception {
        signIn(thread(1, 0));
        // Id -1 and an empty participant list: only the signed-in user is left out, so 4 people
        // plus Select all make 5 rows.
        DiscussionPeopleActivity people = open(DiscussionPeopleActivity.class, new Intent()
                .putExtra("discussionId", "-1").putExtra("participantProfiles", new ArrayList<Profile>()));
        RecyclerView rv = suggestions(people, 5);
        View add = people.findViewById(R.id.btn_add_people), clear = people.findViewById(R.id.btn_clear_search);

        // The filter ignores case: STO matches Stone. The Select all row is expected to be gone
        // while filtering.
        type(people, R.id.input_search, "STO");
        assertEquals(asList("Eve Stone [ ]"), rows(rv));
        assertEquals(View.VISIBLE, clear.getVisibility());
        tap(rv, 0);
        assertTrue(add.isEnabled());
        // Each word is expected to match on its own, with the double space ignored: cy finds Cy
        // Other and ber finds Dee Berg.
        type(people, R.id.input_search, "cy  ber");
        assertEquals(asList("Cy Other [ ]", "Dee Berg [ ]"), rows(rv));
        clear.performClick();
        // Clearing the search brings back every row, with Eve still ticked from before.
        assertEquals(asList("Select all [ ]", "Ann Admin [ ]", "Cy Other [ ]", "Dee Berg [ ]", "Eve Stone [x]"), rows(rv));
        assertEquals(View.GONE, clear.getVisibility());
        // Unticking the only picked person turns Add off again.
        tap(rv, 4);
        assertFalse(add.isEnabled());

        // Opened from the form with the server down: typing leaves the empty list empty.
        TestSupport.stopStandIn();
        // With the server down, the picker opened from the form is expected to have no
        // suggestions, and typing leaves it empty.
        NewDiscussionActivity form = open(NewDiscussionActivity.class, new Intent());
        DiscussionPeopleActivity down = open(DiscussionPeopleActivity.class, forResult(click(form, R.id.btn_add_people)));
        type(down, R.id.input_search, "a");
        assertEquals(0, rows(down.findViewById(R.id.recycler_view)).size());
    }

    @Test
    public void newDiscussionIsCreatedWithPickedPeopleAndSynced() throws Exception {
        signIn(thread(1, 0));
        NewDiscussionActivity a = open(NewDiscussionActivity.class, new Intent());
        // Expected counters: Hiring is 6 of 80 characters and Who first? is 10 of 500.
        View start = type(type(a, R.id.input_title, "Hiring"), R.id.input_opinion, "Who first?").findViewById(R.id.btn_start_discussion);
        assertEquals("6/80 10/500", text(a, R.id.counter_title) + " " + text(a, R.id.counter_opinion));
        // Title and opinion alone are not enough; start stays off until people are picked.
        assertFalse(start.isEnabled());

        click(a, R.id.btn_add_people);
        Intent pick = forResult(a);
        DiscussionPeopleActivity people = open(DiscussionPeopleActivity.class, pick);
        RecyclerView rv = suggestions(people, 5);
        // Rows 1 and 3 are Ann and Dee (row 0 is Select all).
        tap(rv, 1);
        tap(rv, 3);
        click(people, R.id.btn_add_people);
        shadowOf(a).receiveResult(pick, 100, shadowOf(people).getResultIntent());
        RecyclerView grid = a.findViewById(R.id.recycler_view_people);
        // Three cells: Ann, Dee and the add cell.
        assertEquals(3, rows(grid).size());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertTrue(start.isEnabled());

        // Cell 2 is the add cell; it is expected to open the picker again with Ann and Dee ticked.
        tap(grid, 2);
        Intent pickAgain = forResult(a);
        DiscussionPeopleActivity again = open(DiscussionPeopleActivity.class, pickAgain);
        assertEquals(asList("Select all [ ]", "Ann Admin [x]", "Cy Other [ ]", "Dee Berg [x]", "Eve Stone [ ]"), rows(suggestions(again, 5)));
        // Cy added: the cell that held the add button shows him, and only the last cell is the button.
        tap(suggestions(again, 5), 2);
        click(again, R.id.btn_add_people);
        shadowOf(a).receiveResult(pickAgain, 100, shadowOf(again).getResultIntent());
        assertEquals(4, rows(grid).size());
        for (int i = 0; i < 4; i++) {
            ImageView cell = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.img_profile);
            // Each expected string is index, has a background, has an image: cells 0 to 2 give "i
            // false true", and cell 3, the button, gives "3 true false".
            assertEquals(i + " " + (i == 3) + " " + (i < 3), i + " " + (cell.getBackground() != null) + " " + (cell.getDrawable() != null));
        }

        // A blank title and then a blank opinion are each rejected with their own toast before any
        // request.
        click(type(a, R.id.input_title, "   "), R.id.btn_start_discussion);
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
        click(type(type(a, R.id.input_title, "Hiring"), R.id.input_opinion, " "), R.id.btn_start_discussion);
        assertEquals("Please enter your opinion", ShadowToast.getTextOfLatestToast());
        click(type(a, R.id.input_opinion, "Who first?"), R.id.btn_start_discussion);
        // The screen closes once the server has created the discussion.
        until(a::isFinishing);
        // Index 1 is the new discussion after 11, so it gets id 12. Participants are expected as
        // Bob, the creator, first, then the picks in the order made: Ann, Dee, Cy.
        assertEquals("Hiring", standIn.discussions().get(1).get("title").asText());
        assertEquals(asList("2", "1", "4", "3"), standIn.participants("12"));

        // reqType 1 is expected for a new discussion, where opening a thread gives 2.
        Intent sync = shadowOf(a).getNextStartedService();
        assertEquals(1, sync.getIntExtra("reqType", 0));
        sync(sync);
        until(() -> count("type != '2' AND title = 'Hiring'") == 1);
    }

    /** Loads the data and, the first time, signs in through the launcher, keeping the intent it opens the main screen with. */
    private void signIn(String json) throws Exception {
        standIn = TestSupport.standIn(json);
        // A stored profile means the sign-in already ran, so later calls only load the new data.
        if (MyApplication.getInstance().getProfile() != null)
            return;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The intent is taken off the queue and kept in the field for the tests that build
        // MainActivity.
        until(() -> (mainIntent = shadowOf(splash).getNextStartedActivity()) != null);
    }

    private static String user(int id, String name) {
        String[] names = name.split(" ");
        // The name must have exactly two words separated by one space, or names[1] throws. A comma
        // comes before every id above 1, so users added in order from 1 join into a valid array.
        return String.format("%s{'user_id': '%d', 'first_name': '%s', 'last_name': '%s', 'company_id': '1', 'programme_id': '1'}", id > 1 ? "," : "", id, names[0], names[1]);
    }

    /** Bob's discussions 11 (unread; more messages of 11 added) and 12 (read), and a TG conversation. */
    private static String list(String more) {
        // more is spliced into discussion 11's messages, so it must start with a comma or be
        // empty. Discussion 13 has type '2' and no messages.
        return "{" + USERS + "'discussions': [{'id': '11', 'type': '1', 'title': 'Markets', 'subtitle': 's1', 'user_id': '1', 'participants': ['1', '2'],"
                + " 'created_at': '2016-03-01 10:00:00', 'messages': [{'id': '1', 'user_id': '1', 'message': 'm', 'created_at': '2016-03-01 10:01:00'}" + more + "]},"
                + "{'id': '12', 'type': '1', 'title': 'Hiring', 'subtitle': 's2', 'user_id': '2', 'participants': ['2'], 'created_at': '2016-03-02 10:00:00',"
                + " 'messages': [{'id': '2', 'user_id': '2', 'message': 'm', 'created_at': '2016-03-02 10:01:00'}]},"
                + "{'id': '13', 'type': '2', 'title': 'Acme', 'user_id': '1', 'company_id': '1', 'participants': ['1', '2'], 'created_at': '2016-02-01 10:00:00'}]}";
    }

    /** Discussion 11 of Ann with n messages of Cy, the first `read` of them read by Bob; article 21 belongs to it. */
    private static String thread(int n, int read) {
        StringBuilder messages = new StringBuilder();
        // Only message number read gets read_by Bob; read 0 marks none. The minute is the index,
        // 10:01, 10:02 and so on, so n up to 59 keeps times valid.
        for (int i = 1; i <= n; i++)
            messages.append(String.format("%s{'id': '%d', 'user_id': '3', 'message': 'm%d', 'created_at': '2016-03-01 10:%02d:00'%s}",
                    i > 1 ? "," : "", i, i, i, i == read ? ", 'read_by': ['2']" : ""));
        return "{" + USERS + "'discussions': [{'id': '11', 'type': '1', 'title': 'Markets', 'subtitle': 'Which city first?', 'user_id': '1',"
                + " 'participants': ['1', '2', '3'], 'created_at': '2016-03-01 10:00:00', 'messages': [" + messages + "]}],"
                + "'articles': [{'id': '21', 'type': '1', 'title': 'Pricing', 'content': 'c', 'discussion_id': '11', 'created_at': '2016-03-01 09:00:00'}]}";
    }

    /** The discussions section, opened from the drawer. */
    private static View section(MainActivity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.discussions, 0);
        // Waits because performIdentifierAction only queues the fragment change on the main
        // looper.
        until(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof DiscussionsFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    private static ActivityController<DiscussionFullActivity> openThread(Intent intent) throws Exception {
        // The thread screen reads this static on start, so it must be set before the build.
        DiscussionFullActivity.discussionId = "11";
        ActivityController<DiscussionFullActivity> c = Robolectric.buildActivity(DiscussionFullActivity.class, intent).setup();
        // Waits for both the messages and the participant count, as tests read both right after.
        until(() -> rows(thread(c.get())).size() > 0 && text(c.get().findViewById(R.id.lbl_participants)).length() > 0);
        return c;
    }

    private static RecyclerView thread(DiscussionFullActivity a) {
        return a.findViewById(R.id.recycler_view);
    }

    private static RecyclerView suggestions(DiscussionPeopleActivity people, int rows) throws Exception {
        RecyclerView rv = people.findViewById(R.id.recycler_view);
        // An exact count, e.g. 3 for Select all plus two people, so a list still loading is not
        // read.
        until(() -> rows(rv).size() == rows);
        return rv;
    }

    private static void until(BooleanSupplier condition) throws Exception {
        TestSupport.idleUntil(condition, 10000);
    }

    private static <T extends Activity> T click(T a, int id) {
        a.findViewById(id).performClick();
        return a;
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static Intent forResult(Activity a) {
        // Takes the next intent started for a result; the same object is later given to
        // receiveResult.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Runs the sync the screen started. */
    private static void sync(Intent intent) {
        // Runs onStartCommand on the test thread with no flags and start id 1, so what the sync
        // writes can be polled right after.
        Robolectric.buildService(TgApiService.class, intent).create().startCommand(0, 1);
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T type(T a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        return a;
    }

    /** Each row's texts (timestamps left out; a check box as [x] or [ ]), laid out at 480 px wide. */
    private static List<String> rows(RecyclerView rv) {
        // AT_MOST 5000 px lets these short lists lay out every row;
        // findViewHolderForAdapterPosition finds only laid-out rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 480, rv.getMeasuredHeight());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            rows.add(text(rv.findViewHolderForAdapterPosition(i).itemView));
        return rows;
    }

    private static String text(View view) {
        // Hidden views and the timestamp give nothing, so rows do not depend on the clock. A
        // hidden layout drops all its children too.
        if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.timestamp)
            return "";
        // Checked before TextView because CheckBox is a TextView; the other order would return the
        // box's label.
        if (view instanceof CheckBox)
            return ((CheckBox) view).isChecked() ? "[x]" : "[ ]";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        // The instanceof is in the loop condition, so a plain View that is not a TextView gives
        // "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = text(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty())
                texts.add(text);
        }
        return String.join(" ", texts);
    }

    /** A finger tap on the row at position, as the screens' RecyclerTouchListener sees it. */
    private static void tap(RecyclerView rv, int position) {
        // Lays out first, so findViewByPosition has the row view.
        rows(rv);
        View row = rv.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down makes a short tap, not a long press.
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int count(String selection) {
        // The selection is raw SQL with no bound arguments; the cursor is closed in the finally
        // block.
        Cursor c = MyApplication.getInstance().getContentResolver().query(AppContentProvider.URI_DISCUSSION, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
