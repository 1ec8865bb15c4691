package app.renvetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.TestSupport;
import app.renvetra.app.MyApplication;
import app.renvetra.stub.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher, the main screen's drawer, header and menu, the company
 * profile and the password form, started as the app starts them, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The same image entry is attached to company 1 and user 2, so both the company logo and the
     * drawer photo have an image to load in place of their placeholders.
     */
    private static final String IMAGE = "'image': {'medium': '{base}files/images/logo.png'}";
    /**
     * signed_in '2' makes user 2 the profile the launcher stores. That user belongs to company 1,
     * whose type '2' discussion 12 becomes the profile's discussion id. Company 1 has users 2 and
     * 3, giving the company screen its two team rows. User 2's password 'old1' is the one the
     * password test treats as correct.
     */
    private static final String DATA = "{'signed_in': '2', 'programmes': [{'id': '1', 'name': 'P'}],"
            + "'companies': [{'id': '1', 'name': 'Northwind Foods', 'city': 'Pune', 'industry': 'Food', 'description': 'Snacks.', " + IMAGE + "},"
            + " {'id': '2', 'name': 'Team'}],"
            + "'users': [{'user_id': '1', 'first_name': 'Ann', 'company_id': '2', 'programme_id': '1', 'is_admin': true, 'api_key': 'k1'},"
            + " {'user_id': '2', 'first_name': 'Bob', 'last_name': 'Lee', 'company_id': '1', 'programme_id': '1', 'password': 'old1', 'api_key': 'k2', " + IMAGE + "},"
            + " {'user_id': '3', 'first_name': 'Cy', 'company_id': '1', 'programme_id': '1', 'api_key': 'k3'}],"
            + "'discussions': [{'id': '11', 'type': '1', 'title': 'Markets', 'participants': ['2'], 'created_at': '2016-03-01 10:00:00'},"
            + " {'id': '12', 'type': '2', 'title': 'Northwind', 'company_id': '1', 'participants': ['2'], 'created_at': '2016-02-01 10:00:00'}],"
            + "'articles': [{'id': '21', 'type': '1', 'title': 'Pricing', 'created_at': '2016-03-01 09:00:00'},"
            + " {'id': '22', 'type': '2', 'title': 'Fair', 'created_at': '2016-03-02 09:00:00'}]}";

    /**
     * Taken after TestSupport.reset so each test uses the instance that reset leaves.
     */
    private MyApplication app;
    private ApiStandIn standIn;
    /**
     * Every controller built by open, in order; tearDown walks this list, and tests that need the
     * main screen's controller take its last entry.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs first so no stored profile carries over; the launcher test depends on its first run
        // finding none.
        TestSupport.reset();
        app = MyApplication.getInstance();
        // The returned handle is kept so the password test can read back what the server stored.
        standIn = TestSupport.standIn(DATA);
        // The field is static and outlives each test; clearing it lets the drawer test prove that
        // opening the TG item set it.
        TgCommunicationsThreadFragment.discussionId = null;
    }

    /** Destroys this test's screens, so their loaders deliver nothing into the next test. */
    @After
    public void tearDown() {
        // Steps the controllers from resumed, as setup leaves them, through pause and stop to
        // destroy, in lifecycle order.
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
        // Drops requests still in flight, so their answers cannot reach the next test.
        TestSupport.cancelRequests();
    }

    @Test
    public void firstRunStoresTheProfileAndMainShowsHome() throws Exception {
        MainActivity main = start();
        // The stored profile is user 2's, the signed-in user of the fixture.
        assertEquals("Bob", app.getProfile().getFirstName());
        assertEquals("12", app.getProfile().getDiscussionId());
        assertEquals(titles(main)[0], main.getSupportActionBar().getTitle());
        // Home plus the five sections walked in the drawer test.
        assertEquals(6, nav(main).getMenu().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.newFeedContainer).getVisibility());
        // Home lists and news header fill from the stand-in (the TG discussion left out).
        Fragment home = fragment(main);
        assertSame(HomeFragment.class, home.getClass());
        // Each list counts 1 and the news header has 1 page; rows returns -1 until a list's view
        // exists, so the poll keeps waiting until then.
        TestSupport.idleUntil(() -> rows(home, DiscussionsFragment.class) == 1 && rows(home, ArticlesFragment.class) == 1
                && ((ViewPager) main.findViewById(R.id.header_pager)).getAdapter().getCount() == 1, 10000);
    }

    @Test
    public void launcherFetchesOnlyWithoutAProfileAndRetriesAfterAFailure() throws Exception {
        // With no server the profile fetch fails, which is what shows the retry button.
        TestSupport.stopStandIn();
        SplashActivity splash = open(SplashActivity.class, launcher()).setup().get();
        TestSupport.idleUntil(() -> splash.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE, 10000);
        assertEquals(splash.getString(R.string.msg_profile_failed), text(splash.findViewById(R.id.message)));
        // A failed fetch must not leave the launcher.
        assertNull(shadowOf(splash).getNextStartedActivity());

        TestSupport.standIn(DATA);
        splash.findViewById(R.id.btn_retry).performClick();
        // peek leaves the intent in place, so the wait does not consume it.
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        assertEquals("Bob", app.getProfile().getFirstName());

        // A later run goes straight on, with no server at all.
        TestSupport.stopStandIn();
        // The profile stored by the retry lets setup start the main screen at once, which is why
        // no wait is needed before asserting.
        SplashActivity later = open(SplashActivity.class, launcher()).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void drawerItemsShowTheirSectionTitleAndSearchAndBackReturnsHome() throws Exception {
        MainActivity main = start();
        String[] titles = titles(main);
        // The order here matches shown and sections, index for index.
        int[] items = {R.id.discussions, R.id.tg_communication, R.id.recent_activities, R.id.articles, R.id.coursework};
        Class<?>[] sections = {DiscussionsFragment.class, TgCommunicationsThreadFragment.class, NewsEventsFragment.class,
                ArticlesFragment.class, CourseworkFragment.class};
        // For the TG item, the expected title keeps the company name's first 11 characters, then
        // an ellipsis and " Conversation".
        String[] shown = {titles[1], "Northwind F... Conversation", titles[3], titles[4], titles[5]};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            assertEquals(shown[i], main.getSupportActionBar().getTitle());
            assertSame(sections[i], fragment(main).getClass());
            assertEquals(View.GONE, main.findViewById(R.id.newFeedContainer).getVisibility());
            // Only discussions (0), TG (1) and articles (3) add a search action.
            assertEquals(i == 0 || i == 1 || i == 3, toolbar(main).getMenu().findItem(R.id.action_search) != null);

            main.onBackPressed();
            idle();
            assertEquals(titles[0], main.getSupportActionBar().getTitle());
            assertSame(HomeFragment.class, fragment(main).getClass());
            assertEquals(View.VISIBLE, main.findViewById(R.id.newFeedContainer).getVisibility());
            // Home's toolbar has no search action, so each pass starts from the same state.
            assertNull(toolbar(main).getMenu().findItem(R.id.action_search));
        }
        // Equals the profile's discussion id from the first-run test.
        assertEquals("12", TgCommunicationsThreadFragment.discussionId);
        // Home, shown again by Back, stays as it is when the screen comes back.
        Fragment home = fragment(main);
        // The last opened controller is the main screen's; pausing and resuming it must not
        // replace the home fragment.
        opened.get(opened.size() - 1).pause().resume();
        idle();
        assertSame(home, fragment(main));
    }

    @Test
    public void drawerDotsFollowTheThreeChangeFlags() throws Exception {
        MainActivity main = start();
        // Flags map to dots in order: discussions to menu item 1, TG to item 2, news to item 3.
        app.getPrefManager().setIsDissChanged(true);
        app.getPrefManager().setIsTGChanged(true);
        // News has not been flagged yet, so the third dot is absent.
        assertDots(main, true, true, false);
        app.getPrefManager().setIsNewsChanged(true);
        app.getPrefManager().setIsTGChanged(false);
        assertDots(main, true, false, true);

        // Opening the discussions clears its flag, and so its dot.
        drawer(main, R.id.discussions);
        // The flag in preferences is cleared, not only the dot.
        assertFalse(app.getPrefManager().isDissChanged());
        assertDots(main, false, false, true);
    }

    @Test
    public void drawerHeaderShowsTheProfileRefreshesWhenTimedOutAndPhotoOpensTheCompany() throws Exception {
        MainActivity main = start();
        View header = nav(main).getHeaderView(0);
        ImageView photo = header.findViewById(R.id.imageProfile);
        assertEquals("Bob Lee", text(header.findViewById(R.id.name)));
        // The header photo is user 2's, which carries the fixture's image.
        imageShown(photo, R.drawable.ic_profile_default);

        // The stored profile's api key is sent: the answer is Bob's, not the data's signed-in Ann's.
        TestSupport.standIn(DATA.replace("'Bob'", "'Rob'").replace("'signed_in': '2'", "'signed_in': '1'"));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The profile was fetched moments ago, so opening the drawer sends no request; settle
        // allows time for a stray answer to show up.
        settle();
        assertEquals("Bob Lee", text(header.findViewById(R.id.name)));

        drawer.closeDrawer(GravityCompat.START, false);
        // A zero request time makes the stored profile look timed out, so the next opening fetches
        // it again.
        app.getPrefManager().setProfileRequestTime(0);
        drawer.openDrawer(GravityCompat.START, false);
        TestSupport.idleUntil(() -> text(header.findViewById(R.id.name)).equals("Rob Lee"), 10000);
        assertEquals("Rob", app.getProfile().getFirstName());

        photo.performClick();
        Intent company = shadowOf(main).getNextStartedActivity();
        assertEquals(CompanyProfileActivity.class.getName(), company.getComponent().getClassName());
        // The photo passes the profile's company id, "1", to the company screen.
        assertEquals("1", company.getStringExtra("companyId"));
    }

    @Test
    public void companyProfileShowsCompanyAndTeamAndLeavesLoadingOnARefusal() throws Exception {
        CompanyProfileActivity screen = company("1");
        // The four fields are joined with "|" so a single comparison checks them all.
        assertEquals("Northwind Foods|Pune|Food|Snacks.", text(screen.findViewById(R.id.name)) + "|" + text(screen.findViewById(R.id.location))
                + "|" + text(screen.findViewById(R.id.industry)) + "|" + text(screen.findViewById(R.id.about)));
        // Two team rows: users 2 and 3 both belong to company 1.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        imageShown(screen.findViewById(R.id.logo), R.drawable.ic_default_offer);

        // An unknown id must still end loading; company waits until the progress bar is gone and
        // the content is visible.
        company("99");
    }

    @Test
    public void changePasswordFromTheMenuChecksTheFormThenUpdatesTheServerOrShowsItsRefusal() throws Exception {
        MainActivity main = start();
        // Articles is opened first so the later Back has a section to return to.
        drawer(main, R.id.articles);
        menu(main, R.id.action_change_password);
        // The form stays when the main screen comes back (e.g. from the privacy policy).
        opened.get(opened.size() - 1).pause().resume();
        idle();
        assertSame(ChangePasswordFragment.class, fragment(main).getClass());
        assertEquals(main.getString(R.string.title_change_password), main.getSupportActionBar().getTitle());
        View form = fragment(main).getView();

        // Per case: the field refused (0 old, 1 new, 2 retyped) and its message; the others show none.
        String[][] cases = {{" ", "a", "a"}, {"old1", "", "a"}, {"old1", "a", ""}, {"old1", "a", "b"}};
        // The first case fails because " " counts as empty; the fourth fails on the retyped field
        // because "a" and "b" differ.
        int[] refused = {0, 1, 2, 2};
        // errors is indexed by case, layouts by field.
        int[] errors = {R.string.error_old_password, R.string.error_new_password, R.string.error_new_retype_password,
                R.string.error_new_retype_match};
        int[] layouts = {R.id.input_layout_password, R.id.input_layout_new_password, R.id.input_layout_new_retype_password};
        for (int i = 0; i < cases.length; i++) {
            submit(form, cases[i]);
            for (int f = 0; f < 3; f++) {
                CharSequence error = ((TextInputLayout) form.findViewById(layouts[f])).getError();
                assertEquals(f == refused[i] ? main.getString(errors[i]) : null, error == null ? null : error.toString());
            }
        }
        // After the wait no toast is shown: none of the refused forms reached the server.
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        submit(form, "old2", "x", "x");
        TestSupport.idleUntil(() -> "The old password is not correct".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("old1", standIn.password("2"));

        // Back, before the server answers, returns to the section the form was opened from; the
        // answer is still shown.
        submit(form, "old1", "n3w", "n3w");
        main.onBackPressed();
        TestSupport.idleUntil(() -> main.getString(R.string.msg_password_updated).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("n3w", standIn.password("2"));
        // A successful update clears all three fields.
        assertEquals("", text(form.findViewById(R.id.input_old_password)) + text(form.findViewById(R.id.input_new_password))
                + text(form.findViewById(R.id.input_new_retype__password)));
        assertSame(ArticlesFragment.class, fragment(main).getClass());
        // titles[4] belongs to articles, which is drawer item index 3.
        assertEquals(titles(main)[4], main.getSupportActionBar().getTitle());
    }

    @Test
    public void privacyPolicyOpensFromTheMenu() throws Exception {
        MainActivity main = start();
        menu(main, R.id.action_privacy);
        // Builds the activity the menu started, from that intent.
        PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(policy.getString(R.string.title_privacy_policy), policy.getSupportActionBar().getTitle());
        assertEquals(policy.getString(R.string.privacy_policy_text), text(policy.findViewById(R.id.policy_text)));
    }

    @Test
    public void logoutFromTheMenuForgetsTheProfileAndReturnsToTheLauncher() throws Exception {
        MainActivity main = start();
        menu(main, R.id.action_logout);
        assertNull(app.getProfile());
        // The launcher is started through the application, so the intent is read from the
        // application's shadow, not the main screen's.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app from the manifest's launcher intent and opens the main screen it starts. */
    private MainActivity start() throws Exception {
        SplashActivity splash = open(SplashActivity.class, launcher()).setup().get();
        // Peeks first so the next line can consume the same intent.
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, next).setup().get();
        // Runs work the main screen posted during setup.
        idle();
        return main;
    }

    private Intent launcher() {
        // Uses the manifest's launcher intent, so the test starts the screen the app would start.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return launcher;
    }

    /**
     * Every controller passes through here, so tearDown can destroy each one.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller;
    }

    private CompanyProfileActivity company(String id) throws Exception {
        CompanyProfileActivity screen = open(CompanyProfileActivity.class,
                new Intent(app, CompanyProfileActivity.class).putExtra("companyId", id)).setup().get();
        // Both conditions mark the end of loading.
        TestSupport.idleUntil(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && screen.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE, 10000);
        return screen;
    }

    /**
     * Expects three values in the order old, new, retyped.
     */
    private static void submit(View form, String... fields) {
        ((EditText) form.findViewById(R.id.input_old_password)).setText(fields[0]);
        ((EditText) form.findViewById(R.id.input_new_password)).setText(fields[1]);
        ((EditText) form.findViewById(R.id.input_new_retype__password)).setText(fields[2]);
        form.findViewById(R.id.btn_update).performClick();
    }

    private static void menu(MainActivity main, int id) {
        // Runs the item as if the user chose it; idle then lets the fragment change it triggers
        // take effect.
        toolbar(main).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void drawer(MainActivity main, int id) {
        // Same as menu, but on the drawer's menu.
        nav(main).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * dots[i] describes menu item i + 1; item 0, home, never has a dot.
     */
    private static void assertDots(MainActivity main, boolean... dots) {
        idle();
        for (int i = 0; i < dots.length; i++) {
            // A dot is the item's action view; null means the item shows none.
            ImageView dot = (ImageView) nav(main).getMenu().getItem(i + 1).getActionView();
            assertEquals("dot " + (i + 1), dots[i], dot != null);
            if (dot == null)
                continue;
            // The dot is drawn in the middle of its own row's height.
            float[] matrix = new float[9];
            dot.getImageMatrix().getValues(matrix);
            View area = (View) dot.getParent(), row = (View) area.getParent();
            // Centre of the drawn image = area top + dot top + the matrix's vertical shift + half
            // the drawable's height. With a row 48 high, area top 0, dot top 12, shift 0 and
            // height 24, that gives 0 + 12 + 0 + 12 = 24, which is 48 / 2; a tolerance of 1 allows
            // rounding.
            assertEquals(row.getHeight() / 2f, area.getTop() + dot.getTop() + matrix[Matrix.MTRANS_Y] + dot.getDrawable().getIntrinsicHeight() / 2f, 1);
        }
    }

    private static int rows(Fragment home, Class<?> list) {
        // Takes the first child of the given class whose view exists.
        for (Fragment f : home.getChildFragmentManager().getFragments())
            if (list.isInstance(f) && f.getView() != null)
                return ((RecyclerView) f.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
        // -1 means no such list has a view yet.
        return -1;
    }

    private static String[] titles(MainActivity main) {
        // Index 0 is home's title; the sections follow in drawer order.
        return main.getResources().getStringArray(R.array.nav_item_activity_titles);
    }

    private static NavigationView nav(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    private static Toolbar toolbar(MainActivity main) {
        return main.findViewById(R.id.toolbar);
    }

    private static Fragment fragment(MainActivity main) {
        // Whatever fragment currently fills the frame container.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Waits for an image from the stand-in in place of the layout's placeholder; the image loader
     * hands its answers on after a delay.
     */
    private static void imageShown(ImageView view, int placeholder) throws InterruptedException {
        TestSupport.idleUntil(() -> {
            // Moves the main looper's clock forward so deliveries delayed by the loader run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drawables loaded from the same resource share one constant state, so a different one
            // means the placeholder was replaced.
            return view.getDrawable().getConstantState() != view.getContext().getDrawable(placeholder).getConstantState();
        }, 10000);
    }

    /** Gives a request that must not have been sent the time to come back. */
    private static void settle() throws InterruptedException {
        // Sleeps in real time, since idling alone does not wait for an answer not yet posted; idle
        // then delivers anything that came back.
        Thread.sleep(300);
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
