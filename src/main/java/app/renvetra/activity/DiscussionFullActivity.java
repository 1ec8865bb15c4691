/*
 * Shows one discussion thread: its header, its messages in a RecyclerView inside a
 * NestedScrollView, a participants label and an optional link to a related article. onCreate
 * resolves the static discussionId and starts the discussion and participant requests, whose
 * results come back to the listener callbacks here. prepareMessages builds the shown list
 * messagesList from the full list messagesListAll and sets unreadIndex and readCount, which the
 * adapter reads to put a collapsed summary row at position 1. New messages from intents (onResume,
 * onNewIntent) or from sendMessage are appended to messagesListAll, which is then rebuilt. Each
 * rebuild marks the last message read, and each successful mark starts TgApiService for this
 * discussion.
 */
package app.renvetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.helper.MyLinearLayoutManager;
import app.renvetra.helper.NotificationUtils;
import app.renvetra.helper.SimpleDividerItemDecoration;
import app.renvetra.helper.Utils;
import app.renvetra.network.CommentRequest;
import app.renvetra.network.DiscussionsRequest;
import app.renvetra.network.MessageRequest;
import app.renvetra.network.ParticipantsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Profile;
import app.renvetra.service.TgApiService;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as listener for the discussion, comment, participant and message requests, so their results
 * arrive in the callbacks below; it also handles the send button's click.
 */
public class DiscussionFullActivity extends AppCompatActivity implements DiscussionsRequest.DiscussionsRequestListener, View.OnClickListener, CommentRequest.CommentRequestListener, ParticipantsRequest.ParticipantsRequestListener, MessageRequest.MessagesRequestListener {

    private String TAG = DiscussionFullActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private DiscussionsThreadAdapter mAdapter;
    /**
     * Public and static, so it outlives this instance; every request on this screen sends it, and
     * onNewIntent accepts a pushed message only when its discussionId matches it.
     */
    public static String discussionId;
    private TextView inputMessage;
    private TextView title;
    private TextView subtitle;
    private TextView timestamp;
    private TextView lblParticipants;
    private TextView lblReadArticle;
    private ProgressBar progressBar;

    /**
     * The rows the adapter shows: either every message, or a collapsed form whose position 1 may
     * be an empty Message acting as the summary row.
     */
    private List<Message> messagesList;
    /**
     * Every message of the thread, in order; messagesList is rebuilt from it, and the last entry
     * is what gets marked read.
     */
    private List<Message> messagesListAll;
    private List<Profile> participantList;
    /**
     * Day of the month as a string, computed once in onCreate and passed with each timestamp to
     * Utils.getChatThreadOtherTimestamp.
     */
    private static String today;
    private ImageView btnSend;
    private NestedScrollView nestedScrollView;
    private View focusView;

    /**
     * Index in messagesListAll of the first unread message, or -1 when every message is read or
     * the list is empty.
     */
    private int unreadIndex = -1;
    /**
     * Number of read messages, zeroed whenever no summary row is shown; getItemViewType treats
     * readCount > 1 as "position 1 is the summary row".
     */
    private int readCount = 0;
    private int VIEW_READ = 0;
    private int VIEW_UNREAD = 1;
    private boolean isCollapsedList = false;
    /**
     * When false, the related-article label finishes this screen instead of opening the article.
     */
    public static boolean shouldShowRelatedArticleLabel = true;
    /**
     * Once true, every later rebuild in prepareMessages ends by showing all messages; it is saved
     * in onSaveInstanceState and restored in onCreate.
     */
    private boolean isCommentsExpanded = false;
    private boolean loading = true;
    /**
     * True between onStart and onStop.
     */
    public static boolean isRunning = false;
    /**
     * -1 until the summary row is first bound after a rebuild; after that it holds the number shown.
     */
    private int lastReadCount = -1;

    /**
     * Created in onCreate with this activity as listener, after discussionId has been checked.
     */
    private DiscussionsRequest discussionsRequest;
    private CommentRequest commentRequest;
    private ParticipantsRequest participantsRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_full);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        btnSend = (ImageView) findViewById(R.id.btn_send);
        inputMessage = (EditText) findViewById(R.id.message);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        timestamp = (TextView) findViewById(R.id.timestamp);
        lblParticipants = (TextView) findViewById(R.id.lbl_participants);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        lblReadArticle = (TextView) findViewById(R.id.related_article);
        nestedScrollView = (NestedScrollView) findViewById(R.id.scrollview);
        focusView = findViewById(R.id.focus_view);

        btnSend.setOnClickListener(this);

        // Captured once, so timestamps keep comparing against the day this screen was created.
        today = String.valueOf(Calendar.getInstance().get(Calendar.DATE));

        messagesListAll = new ArrayList<>();
        messagesList = new ArrayList<>();

        // Hidden until onDiscussionReceived finds a related article with an id.
        lblReadArticle.setVisibility(View.GONE);

        // The adapter is an inner class that reads messagesList, readCount, unreadIndex and
        // lastReadCount from this activity directly.
        mAdapter = new DiscussionsThreadAdapter();
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));

        // discussionId is static and set before this activity starts, or given on its intent (a
        // notification's); an empty value closes the screen with a toast.
        if (getIntent().hasExtra("discussionId"))
            discussionId = getIntent().getStringExtra("discussionId");
        if (TextUtils.isEmpty(discussionId)) {
            Utils.showToast(getString(R.string.msg_discussion_not_found));
            finish();
            return;
        }

        // When the input gains focus, focus is requested again from a Runnable posted to the
        // scroll view, so the request runs after the work already queued there.
        inputMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nestedScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            inputMessage.requestFocus();
                        }
                    });
                }
            }
        });

        MyLinearLayoutManager myLinearLayoutManager = new MyLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(myLinearLayoutManager);
        recyclerView.setAdapter(mAdapter);
        // Nested scrolling is off so the outer NestedScrollView does the scrolling; the row count
        // changes with every rebuild, hence setHasFixedSize(false).
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);

        // Only the summary row carries the "read" tag (set in onCreateViewHolder), so tapping it
        // expands the thread and tapping a message row does nothing here.
        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getApplicationContext(), recyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (view.getTag().equals("read")) {
                    expandMessages();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // mark the last message read once the user scrolls to the bottom
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                // Zero exactly at the end of the scroll: for example, a last child whose bottom is
                // at 2000 px, a view height of 800 and scrollY of 1200 gives 0.
                int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));

                if (diff == 0) {
                    // Guards the empty thread, where there is no last message to mark.
                    if (messagesListAll.size() > 0) {
                        markDiscussionRead(messagesListAll.get(messagesListAll.size() - 1));
                    }
                }
            }
        });

        discussionsRequest = new DiscussionsRequest(this);
        commentRequest = new CommentRequest(this);
        participantsRequest = new ParticipantsRequest(this);

        // Results arrive in onDiscussionReceived and onParticipantSuggestionsReceived.
        fetchMessages();
        fetchParticipants();

        if (savedInstanceState != null) {
            // The key must be spelled exactly as onSaveInstanceState writes it.
            if (savedInstanceState.containsKey("isCommentsExpaned")) {
                isCommentsExpanded = savedInstanceState.getBoolean("isCommentsExpaned");
            }
        }
    }

    /**
     * A new MessageRequest is made for each call with this activity as listener, so success lands
     * in onMessageMarkedRead and failure in onMessageMarkedReadFailed.
     */
    private void markDiscussionRead(Message message) {
        MessageRequest messageRequest = new MessageRequest(this);
        messageRequest.markRead(message.getId());
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }

    /**
     * Shows every message and zeroes readCount, so getItemViewType no longer returns VIEW_READ for
     * position 1 and the summary row disappears. Setting isCommentsExpanded keeps the thread
     * expanded through later rebuilds.
     */
    private void expandMessages() {
        messagesList.clear();
        for (Message m : messagesListAll)
            messagesList.add(m);

        unreadIndex = -1;
        readCount = 0;

        mAdapter.notifyDataSetChanged();

        isCommentsExpanded = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // The toolbar's up arrow behaves as the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private void fetchParticipants() {
        participantsRequest.getDiscussionParticipants(discussionId);
    }

    private void fetchMessages() {
        discussionsRequest.get(discussionId);
    }

    @Override
    public void onDiscussionReceived(Discussion discussion, List<Message> messages, Article relatedArticle) {
        progressBar.setVisibility(View.GONE);

        title.setText(discussion.getTitle());
        subtitle.setText(discussion.getSubtitle());
        if (discussion.getProfile() != null) {
            // Built from whichever name parts are present: first "Ana" and last "Li" give "Ana Li,
            // <time>"; with no first name, " Li, <time>"; with neither, the text starts with ", ".
            String timestampDetails = "";

            if (!TextUtils.isEmpty(discussion.getProfile().getFirstName())) {
                timestampDetails = discussion.getProfile().getFirstName() + "";
            }

            if (!TextUtils.isEmpty(discussion.getProfile().getLastName())) {
                timestampDetails = timestampDetails + " " + discussion.getProfile().getLastName();
            }
            timestamp.setText(timestampDetails + ", " + Utils.getChatThreadOtherTimestamp(discussion.getCreatedAt(), today));
        } else
            timestamp.setVisibility(View.GONE);

        // The label is shown only for an article with an id; whether it opens that article or
        // closes this screen depends on shouldShowRelatedArticleLabel.
        if (relatedArticle != null && relatedArticle.getId() != null) {
            if (shouldShowRelatedArticleLabel) {
                lblReadArticle.setVisibility(View.VISIBLE);
                lblReadArticle.setOnClickListener(new MyClickListener(relatedArticle.getId()));
            } else {
                lblReadArticle.setVisibility(View.VISIBLE);
                lblReadArticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        } else
            lblReadArticle.setVisibility(View.GONE);

        // The adapter is notified after messagesList has been rebuilt.
        prepareMessages(messages);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds both lists from messages. The argument must not be messagesListAll itself, since
     * messagesListAll is cleared before the loop reads from the argument; callers pass a copy.
     */
    private void prepareMessages(List<Message> messages) {
        messagesListAll.clear();
        messagesList.clear();

        unreadIndex = -1;
        readCount = 0;
        // Resetting lastReadCount lets the summary row compute its count again for this rebuild.
        lastReadCount = -1;

        for (Message m : messages) {
            messagesListAll.add(m);
            // Records the position of the first unread message only; later unread messages leave
            // it unchanged.
            unreadIndex = !m.isRead() && unreadIndex == -1 ? messages.indexOf(m) : unreadIndex;
            readCount = m.isRead() ? readCount + 1 : readCount;
        }

        // One to three messages are shown in full, with readCount zeroed so no summary row
        // appears.
        if ((messagesListAll.size()) > 0 && (messagesListAll.size()) <= 3) {
            // A new list object replaces the field; the adapter reads the field on each call, so
            // it sees the new list.
            messagesList = new ArrayList<>(messagesListAll);
            readCount = 0;
        } else if (unreadIndex != -1) {
            isCollapsedList = true;
            if (unreadIndex > 0)
                messagesList.add(messagesListAll.get(0));

            // The placeholder row is added only when it hides a message (the first unread one is
            // past index 1); otherwise readCount is zeroed, so getItemViewType's readCount > 1
            // test stays in step with it. For example, with 6 messages where the first 4 are
            // read: [m0, placeholder, m4, m5].
            if (unreadIndex > 1)
                messagesList.add(new Message());
            else
                readCount = 0;

            for (int i = unreadIndex; i < messagesListAll.size(); i++)
                messagesList.add(messagesListAll.get(i));
        } else {
            // An empty thread reaches this branch and yields no rows.
            if (messagesListAll.size() > 0) {
                messagesList.add(messagesListAll.get(0));

                if (readCount > 1)
                    messagesList.add(new Message());

                messagesList.add(messagesListAll.get(messagesListAll.size() - 1));
            }
        }

        // Runs on every rebuild, so each received or appended message leads to a markRead call and
        // then, on success, to onMessageMarkedRead.
        if (messagesListAll.size() > 0) {
            markDiscussionRead(messagesListAll.get(messagesListAll.size() - 1));
        }

        // The collapsed list built above is replaced by the full one when the user has already
        // expanded the thread.
        if (isCommentsExpanded) {
            expandMessages();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Opening this screen clears the notifications through NotificationUtils.
        NotificationUtils.clearNotifications(this);

        if (getIntent() != null) {
            // With "refresh" set, both requests run again and any pushed message on the intent is
            // not applied here.
            boolean shouldRefresh = getIntent().getBooleanExtra("refresh", false);
            if (shouldRefresh) {
                fetchMessages();
                fetchParticipants();
            } else {
                final Message message = (Message) getIntent().getSerializableExtra("new_message1");
                // Applied once: a later resume must not add it again.
                getIntent().removeExtra("new_message1");
                // Messages written by the signed-in user, compared by user id, are skipped.
                if (message != null && !message.getProfile().getUserId().equals(MyApplication.getInstance().getProfile().getUserId())) {
                    // The last message is removed and added back at the end, so its position is
                    // unchanged and only its read flag is cleared. That makes it the first unread
                    // entry: with 5 read messages plus the new one, the rebuild gives [m0,
                    // summary, m4, new], with the summary showing 3.
                    if (messagesListAll.size() > 0) {
                        Message last = messagesListAll.get(messagesListAll.size() - 1);
                        last.setRead(false);
                        messagesListAll.remove(messagesListAll.size() - 1);
                        messagesListAll.add(last);
                    }
                    message.setRead(false);
                    messagesListAll.add(message);
                    mAdapter.notifyDataSetChanged();
                    // A copy is passed because prepareMessages clears messagesListAll before
                    // reading its argument.
                    prepareMessages(new ArrayList<Message>(messagesListAll));
                    // Scrolling is posted so it runs after the queued work, bringing the new
                    // message into view.
                    nestedScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDiscussionsListReceived(List<Discussion> discussionsList) {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only the progress bar is hidden; the rest of the screen keeps whatever it showed.
     */
    @Override
    public void onDiscussionFailed(ApiError apiError) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCommentPosted(Message message) {
        // Stored for DiscussionsFragment, which reads refreshDiscussionId.
        DiscussionsFragment.refreshDiscussionId = discussionId;
        // Marking the posted message read ends in onMessageMarkedRead, which also starts
        // TgApiService.
        markDiscussionRead(message);

        // After a successful post, the discussion is fetched again with shouldUpdate true;
        // onMessageMarkedRead fetches it with shouldUpdate false.
        Intent intent = new Intent(getApplicationContext(), TgApiService.class);
        intent.putExtra("reqType", TgApiService.REQ_TYPE_DISCUSSION);
        intent.putExtra("discussionId", discussionId);
        intent.putExtra("shouldUpdate", true);
        startService(intent);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the window token of the current focus, which is focusView after sendMessage has
        // run.
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onCommentFailed(ApiError apiError) {
        // The ApiError's message is shown as a toast.
        Utils.showToast(apiError.getMessage());
    }

    @Override
    public void onParticipantSuggestionsReceived(final List<Profile> participantList) {
        // The label shows the participant count in place of "_COUNT_"; with no participants it is
        // hidden.
        this.participantList = participantList;
        if (this.participantList.size() > 0) {
            lblParticipants.setText(getString(R.string.lbl_number_of_participants).replace("_COUNT_", "" + participantList.size()));
            lblParticipants.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor gets the discussion id and a copy of the participant list, and is
                    // started with request code 100.
                    Intent intent = new Intent(getApplicationContext(), EditDiscussionPeopleActivity.class);
                    intent.putExtra("discussionId", discussionId);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("participantProfiles", new ArrayList<Profile>(participantList));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                }
            });
        } else
            lblParticipants.setVisibility(View.GONE);
    }

    @Override
    public void onParticipantSuggestionsFailed(ApiError apiError) {

    }

    /**
     * Runs after each successful markRead, including the one prepareMessages starts on every
     * rebuild.
     */
    @Override
    public void onMessageMarkedRead() {
        Intent intent = new Intent(getApplicationContext(), TgApiService.class);
        intent.putExtra("reqType", TgApiService.REQ_TYPE_DISCUSSION);
        intent.putExtra("discussionId", discussionId);
        intent.putExtra("shouldUpdate", false);
        startService(intent);
    }

    @Override
    public void onMessageMarkedReadFailed(ApiError apiError) {

    }

    @Override
    public void onRequestFailed(VolleyError volleyError) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // The send button is the only view registered with this listener.
        switch (view.getId()) {
            case R.id.btn_send: {
                sendMessage();
                hideKeyboard();
            }
            break;
        }
    }

    private void sendMessage() {
        // The text is trimmed, so input made only of spaces counts as empty and gets a toast.
        final String message = inputMessage.getText().toString().trim();
        if (!TextUtils.isEmpty(message)) {
            commentRequest.comment(discussionId, message);

            Handler handler = new Handler();
            // The local copy of the message, built by Utils.getTmpMessage, is appended on a 500 ms
            // timer rather than in onCommentPosted. It is added the same way as a pushed message:
            // the old last message becomes unread, the thread is rebuilt and scrolled to the end.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messagesListAll.size() > 0) {
                        Message last = messagesListAll.get(messagesListAll.size() - 1);
                        last.setRead(false);
                        messagesListAll.remove(messagesListAll.size() - 1);
                        messagesListAll.add(last);
                    }
                    messagesListAll.add(Utils.getTmpMessage(message));
                    mAdapter.notifyDataSetChanged();
                    prepareMessages(new ArrayList<Message>(messagesListAll));
                    nestedScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }, 500);
            // Clearing the input and moving focus to focusView runs at once, before the timer
            // fires.
            inputMessage.setText("");
            focusView.requestFocus();
        } else
            Toast.makeText(getApplicationContext(), getString(R.string.toast_enter_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the onResume that follows reads this intent's extras.
        setIntent(intent);

        if (intent != null) {
            final Message message = (Message) intent.getSerializableExtra("new_message");
            String disId = intent.getStringExtra("discussionId");
            // Accepts the "new_message" extra (onResume reads "new_message1") only when it comes
            // from another user and belongs to the discussion on screen.
            if (message != null && !message.getProfile().getUserId().equals(MyApplication.getInstance().getProfile().getUserId()) && discussionId.equals(disId)) {
                // The same steps as in onResume: clear the old last message's read flag, append
                // the new one as unread, then rebuild from a copy and scroll to the end.
                if (messagesListAll.size() > 0) {
                    Message last = messagesListAll.get(messagesListAll.size() - 1);
                    last.setRead(false);
                    messagesListAll.remove(messagesListAll.size() - 1);
                    messagesListAll.add(last);
                }
                message.setRead(false);
                messagesListAll.add(message);
                mAdapter.notifyDataSetChanged();
                prepareMessages(new ArrayList<Message>(messagesListAll));
                nestedScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                    }
                });
            }
        }
    }

    /**
     * Holds the related article's id and opens ArticleFullActivity for it.
     */
    private class MyClickListener implements View.OnClickListener {

        private String articleId;

        public MyClickListener(String articleId) {
            this.articleId = articleId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ArticleFullActivity.class);
            // The static flag is set before the activity starts, so the new screen reads false.
            ArticleFullActivity.shouldShowFab = false;
            intent.putExtra("articleId", articleId);
            startActivity(intent);
        }
    }

    /**
     * Position 1 is the summary row when getItemViewType says VIEW_READ; every other position
     * binds messagesList.get(position) as a message row.
     */
    public class DiscussionsThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // VIEW_READ inflates the read layout tagged "read" in an UnreadViewHolder; any other
            // type uses the unread layout tagged "unread" with a ReadViewHolder. The click
            // handling in onCreate depends on these tags.
            if (viewType == VIEW_READ) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.discussion_comment_row_read, parent, false);
                view.setTag("read");
                viewHolder = new UnreadViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.discussion_comment_row_unread, parent, false);
                view.setTag("unread");
                viewHolder = new ReadViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (position == 1 && (getItemViewType(position) == VIEW_READ)) {
                // The hidden count: the messages between the first and the first unread one, or,
                // with all read, all but the first and last (readCount - 2). lastReadCount freezes
                // the first value computed after each rebuild, so later binds show the same number,
                // and 0 is shown as 1.
                int hiddenCount = readCount > 1 ? (unreadIndex > 0 ? unreadIndex - 1 : readCount - 2) : readCount;
                int lastCount = lastReadCount != -1 ? lastReadCount : hiddenCount;
                lastCount = lastCount != 0 ? lastCount : 1;
                lastReadCount = lastCount;
                ((UnreadViewHolder) holder).numberOfUnread.setText(getApplication().getString(R.string.number_of_unread_comments).replace("_COUNT_", "" + lastCount));
            } else {
                // Name, text and timestamp are set on each bind, because recycled holders still
                // carry the previous message's values.
                final Message message = messagesList.get(position);
                ((ReadViewHolder) holder).name.setText(message.getProfile().getFirstName() + " " + message.getProfile().getLastName());
                ((ReadViewHolder) holder).comment.setText(message.getMessage());
                ((ReadViewHolder) holder).imgProfile.setImageResource(R.drawable.ic_profile_default);
                if (message.getProfile().getProfileImage() != null) {
                    String imagePath = message.getProfile().getProfileImage().getSmall();
                    // The image is loaded only for a path longer than four characters that matches
                    // Patterns.WEB_URL; anything else keeps the default picture.
                    if (imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {
                        MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ((ReadViewHolder) holder).imgProfile.setImageResource(R.drawable.ic_profile_default);
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                if (response.getBitmap() != null) {
                                    ((ReadViewHolder) holder).imgProfile.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                                }
                            }
                        });
                    } else
                        ((ReadViewHolder) holder).imgProfile.setImageResource(R.drawable.ic_profile_default);
                } else
                    ((ReadViewHolder) holder).imgProfile.setImageResource(R.drawable.ic_profile_default);

                ((ReadViewHolder) holder).timestamp.setText(Utils.getChatThreadOtherTimestamp(message.getCreatedAt(), today));

                // Only the last row gets a 70 dp bottom margin under its timestamp; every other
                // row resets it to 0, which recycled views need.
                int paddingBottom = 0;
                if (position == messagesList.size() - 1)
                    paddingBottom = Utils.dpToPx(70);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, paddingBottom);
                ((ReadViewHolder) holder).timestamp.setLayoutParams(params);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // For example, [m0, summary, m4, m5] with readCount 4 gives VIEW_READ at position 1;
            // after expandMessages, readCount is 0 and every position is VIEW_UNREAD.
            return position == 1 && readCount > 1 ? VIEW_READ : VIEW_UNREAD;
        }

        @Override
        public int getItemCount() {
            return messagesList.size();
        }

        public class UnreadViewHolder extends RecyclerView.ViewHolder {
            public TextView numberOfUnread;

            public UnreadViewHolder(View view) {
                super(view);
                numberOfUnread = (TextView) view.findViewById(R.id.lbl_count);
            }
        }

        public class ReadViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgProfile;
            public TextView name, comment, timestamp;

            public ReadViewHolder(View view) {
                super(view);
                imgProfile = (ImageView) view.findViewById(R.id.img_profile);
                name = (TextView) view.findViewById(R.id.name);
                comment = (TextView) view.findViewById(R.id.comment);
                timestamp = (TextView) view.findViewById(R.id.timestamp);

                imgProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The layout position is read at tap time, so it indexes the current
                        // messagesList. An author without a company opens nothing.
                        Profile profile = messagesList.get(ReadViewHolder.this.getLayoutPosition()).getProfile();
                        if (profile.getCompany() != null)
                            launchCompanyProfile(profile.getCompany().getId());
                    }
                });
            }
        }
    }

    /**
     * Opens CompanyProfileActivity with the given company id.
     */
    private void launchCompanyProfile(String companyId) {
        Intent intent = new Intent(DiscussionFullActivity.this, CompanyProfileActivity.class);
        intent.putExtra("companyId", companyId);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key is spelled exactly as onCreate reads it; only the expanded state is saved, and
        // the messages are fetched again.
        outState.putBoolean("isCommentsExpaned", isCommentsExpanded);
        super.onSaveInstanceState(outState);
    }
}
