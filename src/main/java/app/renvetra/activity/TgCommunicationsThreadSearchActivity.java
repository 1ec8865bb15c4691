/*
 * Searches one discussion for messages that match a query and lists the results read-only. The
 * query comes from the "query" intent extra and the discussion from the static discussionId.
 * onCreate starts discussionsRequest.search once. Results are copied into messageArrayList, the
 * same list object the adapter holds, and the adapter is then notified. Every server answer hides
 * the progress bar; an empty result or a discussions list shows the no-data layout instead of the
 * list.
 */
package app.renvetra.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.renvetra.R;
import app.renvetra.adapter.TgCommunicationsSearchAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.network.CommentRequest;
import app.renvetra.network.DiscussionsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class TgCommunicationsThreadSearchActivity extends AppCompatActivity implements DiscussionsRequest.DiscussionsRequestListener, View.OnClickListener, CommentRequest.CommentRequestListener {

    private final String TAG = TgCommunicationsThreadSearchActivity.class.getSimpleName();

    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private TgCommunicationsSearchAdapter mAdapter;

    /**
     * Static and never set here, so it must be assigned before this activity is started.
     */
    public static String discussionId;

    /**
     * The adapter holds this exact list, so it is changed in place and never reassigned.
     */
    private ArrayList<Message> messageArrayList;

    private DiscussionsRequest discussionsRequest;
    private CommentRequest commentRequest;

    private LinearLayout layoutNoData;
    private ProgressBar progressBar;

    private String query;

    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tg_communications_search);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutNoData = (LinearLayout) findViewById(R.id.no_data);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        recyclerView.setVisibility(View.GONE);

        discussionsRequest = new DiscussionsRequest(this);
        commentRequest = new CommentRequest(this);

        messageArrayList = new ArrayList<>();

        // Passed to the search unchanged; it is null if the extra is missing.
        query = getIntent().getStringExtra("query");
        userId = MyApplication.getInstance().getProfile().getUserId();

        mAdapter = new TgCommunicationsSearchAdapter(getApplicationContext(), messageArrayList, userId);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        fetchMessages();

    }

    private void setTitle() {
        String companyName = MyApplication.getInstance().getProfile().getCompanyName();

        // Names longer than 11 characters are cut. For example, "Blue River Farms" (16) becomes
        // "Blue River " plus "...", so the title reads "Blue River ... Conversation".
        if(companyName.length() > 11) {
            companyName = companyName.substring(0, 11) + "...";
        }

        getSupportActionBar().setTitle(companyName + " Conversation");
    }

    private void fetchMessages() {
        discussionsRequest.search(discussionId, query);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDiscussionReceived(Discussion discussion, List<Message> messages, Article relatedArticle) {
        renderMessages(messages);
    }

    private void renderMessages(List<Message> messages) {
        progressBar.setVisibility(View.GONE);

        // A non-empty result replaces any earlier results. An empty one keeps the list hidden and
        // shows the no-data layout.
        if(messages.size() > 0) {
            messageArrayList.clear();
            for (Message m : messages) {
                messageArrayList.add(m);
            }

            recyclerView.setVisibility(View.VISIBLE);

            mAdapter.notifyDataSetChanged();
        }
        else {
            layoutNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDiscussionsListReceived(List<Discussion> discussionsList) {

        // The answer to a search with no conversation open: no messages.
        progressBar.setVisibility(View.GONE);
        layoutNoData.setVisibility(View.VISIBLE);

    }

    @Override
    public void onDiscussionFailed(ApiError apiError) {
        // After a failure, neither the list nor the no-data layout is shown, only the emptied
        // screen.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCommentPosted(Message message) {

    }

    @Override
    public void onCommentFailed(ApiError apiError) {

    }

    @Override
    public void onRequestFailed(VolleyError error) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send:

                break;
            default:
                break;
        }
    }

}
