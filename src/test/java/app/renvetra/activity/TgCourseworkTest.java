package app.renvetra.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.TestSupport;
import app.renvetra.adapter.TgCommunicationsChatThreadAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.database.model.MessageRow;
import app.renvetra.stub.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The member's TG thread, the admin's TG list and coursework, each opened from the
 * launcher and the drawer against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TgCourseworkTest {

    /**
     * A users fragment spliced into each test's JSON. User 1 is the admin in company 3; Bob (2) is
     * in Acme, the only company with an image; Cy (3) has no company; Tom (4) is in Harbor.
     */
    private static final String USERS = "'programmes': [{'id': '1', 'name': 'P'}],"
            + "'companies': [{'id': '1', 'name': 'Acme', 'image': {'medium': '{base}files/images/logo.png'}}, {'id': '2', 'name': 'Harbor'}, {'id': '3', 'name': 'Team'}],"
            + "'users': [{'user_id': '1', 'first_name': 'Ann', 'last_name': 'Admin', 'company_id': '3', 'programme_id': '1', 'is_admin': true},"
            + " {'user_id': '2', 'first_name': 'Bob', 'last_name': 'Member', 'company_id': '1', 'programme_id': '1'},"
            + " {'user_id': '3', 'first_name': 'Cy', 'last_name': 'Guest'}, {'user_id': '4', 'first_name': 'Tom', 'company_id': '2'}],";

    /**
     * Coursework 1 has a file and coursework 2 has an empty file_path, which drives the
     * no-attachment toast.
     */
    private static final String COURSEWORKS = "{'signed_in': '2'," + USERS + "'courseworks': ["
            + "{'id': '1', 'title': 'Marketing plan', 'file_path': '{base}files/coursework/marketing-plan.pdf', 'created_at': '2016-02-15 10:00:00'},"
            + "{'id': '2', 'title': 'Cash flow', 'file_path': '', 'created_at': '2016-02-22 10:00:00'}]}";

    private Context app;
    /**
     * `launch` sets this field, and every instance helper reads it, so each test must call
     * `launch` first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestSupport.cancelRequests();
    }

    @Test
    public void memberThreadShowsFetchesAndSendsMessages() throws Exception {
        StringBuilder messages = new StringBuilder();
        // i runs from 1 to 20, and user_id is 1 + i % 2: odd i gives Bob (2) and even i gives the
        // admin (1), so the last message, m20, is the admin's.
        for (int i = 1; i <= 20; i++)
            messages.append(i > 1 ? "," : "").append(String.format("{'id': '%d', 'user_id': '%d', 'message': 'm%d', 'created_at': '2016-02-01 10:%02d:00'}", i, 1 + i % 2, i, i));
        ApiStandIn standIn = TestSupport.standIn(member(messages.toString()));
        launch();
        // With the TG-changed flag set, nav item 2 shows an action view, which must be gone once
        // the section has been opened.
        MyApplication.getInstance().getPrefManager().setIsTGChanged(true);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().getItem(2).getActionView());

        RecyclerView list = section(R.id.tg_communication, 20);
        // The thread scrolls to its newest message: the last visible position reaches 19 and the
        // first is past 0.
        TestSupport.idleUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 19, 5000);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertNull(nav.getMenu().getItem(2).getActionView());

        // The admin's avatar opens the admin's company.
        row(list, 19).findViewById(R.id.thumbnail).performClick();
        Intent company = shadowOf(main).getNextStartedActivity();
        assertEquals(CompanyProfileActivity.class.getName(), company.getComponent().getClassName());
        // Company "3" is the admin's own company.
        assertEquals("3", company.getStringExtra("companyId"));

        // The box empties as soon as the message is sent, and the spaces around it are trimmed
        // before it shows.
        assertEquals("", send(" Numbers are in "));
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 21 && row(list, 20) != null, 10000);
        assertEquals("Numbers are in", text(row(list, 20), R.id.message));
        // A message of today shows its time alone.
        assertTrue(text(row(list, 20), R.id.timestamp).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("Numbers are in", standIn.messages("12").get(20).get("message").asText());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void threadGroupsRunsOfOneSenderAndRefusesAnEmptyMessage() throws Exception {
        // %1$s fills the id, the text and the minute, and %2$s fills the sender.
        String m = "{'id': '%1$s', 'user_id': '%2$s', 'message': 'm%1$s', 'created_at': '2016-02-01 10:0%1$s:00'}";
        // Out of id order on the server: the thread shows them by id.
        ApiStandIn standIn = TestSupport.standIn(member(String.format(m, 2, 1) + "," + String.format(m, 1, 1) + ","
                + String.format(m, 3, 2) + "," + String.format(m, 4, 2) + "," + String.format(m, 5, 2) + "," + String.format(m, 6, 3)));
        launch();
        RecyclerView list = section(R.id.tg_communication, 6);

        String[] shown = new String[6];
        for (int i = 0; i < 6; i++) {
            View row = row(list, i);
            shown[i] = text(row, R.id.message) + (row.findViewById(R.id.arrow_right) != null ? " self" : " other")
                    + (row.findViewById(R.id.thumbnail).getVisibility() == View.VISIBLE ? " avatar" : "")
                    + (row.findViewById(R.id.timestamp).getVisibility() == View.VISIBLE ? " [" + text(row, R.id.timestamp) + "]" : "");
        }
        // Senders 1, 1, 2, 2, 2, 3: a run's first row shows the avatar and its last shows the
        // timestamp, and other senders' timestamps start with their name. m6 is a run of one, so
        // it shows both.
        assertArrayEquals(new String[]{"m1 other avatar", "m2 other [Ann Admin, 01 Feb 2016, 10:02 AM]", "m3 self avatar", "m4 self",
                "m5 self [01 Feb 2016, 10:05 AM]", "m6 other avatar [Cy Guest, 01 Feb 2016, 10:06 AM]"}, shown);

        // A sender without a company: the avatar opens nothing.
        row(list, 5).findViewById(R.id.thumbnail).performClick();
        // Cy has no company_id, so tapping the avatar starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        assertEquals("   ", send("   "));
        assertEquals(app.getString(R.string.toast_enter_message), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(6, standIn.messages("12").size());

        // A holder hidden for a run's later row shows the picture and arrow at once for a run start
        // with a picture; the 101st message, of another sender, takes the other sender's layout.
        MatrixCursor rows = new MatrixCursor(MessageRow.FIELDS);
        // Rows 0 to 99 come from user "2" and row 100 from user "1"; only row 0 carries an image
        // URL.
        for (int i = 0; i <= 100; i++)
            rows.addRow(new Object[]{i, i, "12", "m", i < 100 ? "2" : "1", "", "", "", "", "", "", i > 0 ? "" : app.getString(R.string.api_base_url) + "files/images/logo.png", ""});
        TgCommunicationsChatThreadAdapter a = new TgCommunicationsChatThreadAdapter(main, rows, "2");
        // As in the search adapter check, the holder is hidden by binding a later row, then
        // rebound to the run's start.
        TgCommunicationsChatThreadAdapter.ViewHolder h = a.createViewHolder(list, a.getItemViewType(1));
        a.bindViewHolder(h, 1);
        a.bindViewHolder(h, 0);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.arrow_right).getVisibility());
        assertNull(a.createViewHolder(list, a.getItemViewType(100)).itemView.findViewById(R.id.arrow_right));

        // With the server down, the message goes back into the box.
        TestSupport.stopStandIn();
        // The box clears at once and gets the text back only when the failure's error toast
        // appears.
        assertEquals("", send("Late news"));
        TestSupport.idleUntil(() -> app.getString(R.string.error_unknown).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Late news", text((View) main.findViewById(R.id.btn_send).getParent(), R.id.message));
    }

    @Test
    public void adminListsEveryCompanyConversationAndOpensOne() throws Exception {
        // Discussion 11 is type 1 and only type 2 conversations are listed, hence three rows; 14
        // (Team) has no messages.
        TestSupport.standIn("{'signed_in': '1'," + USERS + "'discussions': ["
                + "{'id': '11', 'type': '1', 'title': 'Markets', 'user_id': '1', 'participants': ['1', '2'], 'created_at': '2016-03-01 10:00:00'},"
                + "{'id': '12', 'type': '2', 'title': 'Acme', 'user_id': '1', 'company_id': '1', 'participants': ['1', '2'], 'created_at': '2016-02-01 09:00:00',"
                + " 'messages': [{'id': '1', 'user_id': '2', 'message': 'first', 'created_at': '2016-02-01 09:05:00'},"
                + " {'id': '2', 'user_id': '1', 'message': 'latest acme', 'created_at': '2016-02-01 09:10:00'}]},"
                + "{'id': '13', 'type': '2', 'title': 'Harbor', 'user_id': '4', 'company_id': '2', 'participants': ['4'], 'created_at': '2016-02-08 09:00:00',"
                + " 'messages': [{'id': '3', 'user_id': '4', 'message': 'harbor news', 'created_at': '2016-02-09 16:20:00'}]},"
                + "{'id': '14', 'type': '2', 'title': 'Team', 'user_id': '1', 'company_id': '3', 'participants': ['1'], 'created_at': '2016-01-01 09:00:00'}]}");
        launch();
        RecyclerView list = section(R.id.tg_communication, 3);
        // Company name, latest message and loaded logo, in either order.
        List<String> rows = Arrays.asList("Acme latest acme logo", "Harbor harbor news");
        // The image loader hands its answers on after a delay: the clock moves on while waiting.
        TestSupport.idleUntil(() -> {
            // Each poll also moves the main looper's clock on by 100 ms, so the image loader's
            // delayed answers get delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rows.contains(shown(list, 0)) && rows.contains(shown(list, 1)) && !shown(list, 0).equals(shown(list, 1));
        }, 10000);

        // A row recycled for a conversation without messages shows no other conversation's message.
        RecyclerView.Adapter a = list.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(list, 0);
        a.bindViewHolder(h, 0);
        // Rebinding from 0 to Team at position 2 must clear the recent message, leaving "Team "
        // with an empty second part.
        a.bindViewHolder(h, 2);
        assertEquals("Team ", text(h.itemView, R.id.name) + " " + text(h.itemView, R.id.recent_message));

        // Whichever of rows 0 and 1 is Acme gets tapped, opening conversation 12.
        tap(list, row(list, shown(list, 0).startsWith("Acme") ? 0 : 1));
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof TgCommunicationsThreadFragment, 5000);
        // The thread lists Acme's two messages, the later one last.
        assertEquals("latest acme", text(row(list(2), 1), R.id.message));
    }

    @Test
    public void courseworkOpensADownloadedFileOrDownloadsIt() throws Exception {
        TestSupport.standIn(COURSEWORKS);
        launch();
        RecyclerView grid = section(R.id.coursework, 2);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("Marketing plan Cash flow", text(row(grid, 0), R.id.title) + " " + text(row(grid, 1), R.id.title));
        // With two spans, both cards share one top edge, so they sit side by side.
        assertEquals(row(grid, 0).getTop(), row(grid, 1).getTop());

        // The download is expected under the public pictures folder, in "renvetra".
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "renvetra/marketing-plan.pdf");
        byte[] served = Files.readAllBytes(new File("stubs/data/files/coursework/marketing-plan.pdf").toPath());
        row(grid, 0).findViewById(R.id.thumbnail).performClick();
        assertEquals("Downloading Marketing plan", ShadowToast.getTextOfLatestToast());
        // While it runs, the download shows a notification titled by the coursework with a
        // progress maximum of 100.
        assertEquals("Marketing plan 100", notifications().get(0).extras.get("android.title") + " " + notifications().get(0).extras.get("android.progressMax"));
        TestSupport.idleUntil(() -> snackbarAction() != null, 10000);
        assertEquals("OPEN", snackbarAction().getText().toString());
        // Once the snackbar offers OPEN, the notification is gone and the file matches the served
        // bytes.
        assertEquals(0, notifications().size());
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));

        snackbarAction().performClick();
        assertViewIntent(file);
        // The file exists now, so tapping the thumbnail opens it straight away instead of
        // downloading.
        row(grid, 0).findViewById(R.id.thumbnail).performClick();
        assertViewIntent(file);

        // The info button downloads again over the local copy.
        Files.write(file.toPath(), new byte[]{1});
        row(grid, 0).findViewById(R.id.info).performClick();
        assertEquals(1, notifications().size());
        TestSupport.idleUntil(() -> notifications().isEmpty(), 10000);
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));

        // With the server down, the download says so and leaves no file to open.
        TestSupport.stopStandIn();
        row(grid, 0).findViewById(R.id.info).performClick();
        TestSupport.idleUntil(() -> "Marketing plan could not be downloaded".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A failed download leaves no partial file behind.
        assertFalse(file.exists());
    }

    @Test
    public void courseworkFetchesOnlyWhenTimedOutOrPulledAndARowWithoutAFileSaysSo() throws Exception {
        TestSupport.standIn(COURSEWORKS);
        launch();
        // The stored time is in seconds; set to now, it keeps the screen from fetching, so the
        // grid stays empty.
        MyApplication.getInstance().getPrefManager().setCourseworkLastRequestTime(System.currentTimeMillis() / 1000);
        RecyclerView grid = section(R.id.coursework, 0);
        idle(500);
        assertEquals(0, grid.getAdapter().getItemCount());

        // The pull: the listener the screen gave its SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        list(2);
        for (int id : new int[]{R.id.thumbnail, R.id.info}) {
            // Clearing toasts before each tap proves that each button shows its own toast.
            ShadowToast.reset();
            row(grid, 1).findViewById(id).performClick();
            assertEquals(app.getString(R.string.msg_no_attachment), ShadowToast.getTextOfLatestToast());
        }
        // No download was started for the row without a file.
        assertTrue(notifications().isEmpty());
    }

    /** The member Bob (company Acme) signed in, with his company's conversation 12 holding these messages. */
    private static String member(String messages) {
        // The conversation is type 2 for company 1, Bob's company, with the admin as author.
        return "{'signed_in': '2'," + USERS + "'discussions': [{'id': '12', 'type': '2', 'title': 'Acme', 'user_id': '1', 'company_id': '1',"
                + " 'participants': ['1', '2'], 'created_at': '2016-02-01 09:00:00', 'messages': [" + messages + "]}]}";
    }

    /** Starts the app from its launcher: the splash screen stores the stand-in's profile, then the main screen. */
    private void launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("app.renvetra");
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // A one-slot array lets the lambda keep the intent it polled for.
        Intent[] next = new Intent[1];
        // The splash screen starts MainActivity only after storing the profile, so the test waits
        // for the next started activity.
        TestSupport.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** Opens a drawer section and waits for its list to show the given number of rows. */
    private RecyclerView section(int item, int rows) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return list(rows);
    }

    private RecyclerView list(int rows) throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        // The list must be found inside the frame, hold exactly `rows` items, and have its last
        // row laid out, unless `rows` is 0.
        TestSupport.idleUntil(() -> (list[0] = (RecyclerView) main.findViewById(R.id.frame).findViewById(R.id.recycler_view)) != null
                && list[0].getAdapter().getItemCount() == rows && (rows == 0 || row(list[0], rows - 1) != null), 10000);
        return list[0];
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A position that has not been laid out has no holder, so null comes back.
        return holder == null ? null : holder.itemView;
    }

    /** Types the text and taps send; returns what the message box holds then. */
    private String send(String text) {
        // The message box is found through the send button's parent, as its sibling.
        EditText input = (EditText) ((View) main.findViewById(R.id.btn_send).getParent()).findViewById(R.id.message);
        input.setText(text);
        main.findViewById(R.id.btn_send).performClick();
        return input.getText().toString();
    }

    /** A row of the TG list: company name, latest message and whether the company's logo was loaded. */
    private static String shown(RecyclerView list, int position) {
        View row = row(list, position);
        return text(row, R.id.name) + " " + text(row, R.id.recent_message)
                + (((ImageView) row.findViewById(R.id.img_company)).getDrawable().getConstantState()
                        != row.getContext().getDrawable(R.drawable.ic_default_offer).getConstantState() ? " logo" : "");
    }

    /** A finger's tap on the row. */
    private static void tap(RecyclerView list, View row) {
        // The row's centre, given in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down at time 0 and up at 50 ms, with no movement, so the list handles it as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static TextView snackbarAction() {
        // The snackbar is looked up in MainActivity's static coordinatorLayout.
        return (TextView) MainActivity.coordinatorLayout.findViewById(android.support.design.R.id.snackbar_action);
    }

    private void assertViewIntent(File file) {
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Action, data and type are compared as one list, so a failure shows all three together.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, Uri.fromFile(file), "application/pdf"),
                Arrays.asList(view.getAction(), view.getData(), view.getType()));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void idle(long ms) throws Exception {
        // A wall-clock wait; the timeout passed to idleUntil is a second longer than the wait, so
        // reaching the end is not mistaken for a timeout.
        long end = System.currentTimeMillis() + ms;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end, ms + 1000);
    }
}
