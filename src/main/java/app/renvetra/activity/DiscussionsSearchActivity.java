/*
 * Runs one DiscussionsRequest search on creation, with the query as the second argument and null
 * as the first, and shows the results from an in-memory list. Results replace the list and switch
 * between the list and the no-data layout; either failure callback hides the progress bar and
 * shows the no-data layout. A tap sets DiscussionFullActivity's static discussionId and label
 * flag, then starts it.
 */
package app.renvetra.activity;

import android.content.Intent;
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
import app.renvetra.adapter.DiscussionsSearchAdapter;
import app.renvetra.network.DiscussionsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * The discussions matching the "query" extra (TG conversations left out, as in the discussions
 * list); a tap opens the thread.
 */
public class DiscussionsSearchActivity extends AppCompatActivity implements DiscussionsRequest.DiscussionsRequestListener {
    private String TAG = DiscussionsSearchActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private LinearLayout layoutNoData;
    private ProgressBar progressBar;

    /**
     * Held by the adapter, so results are copied into it.
     */
    private ArrayList<Discussion> discussionList;
    private DiscussionsSearchAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutNoData = (LinearLayout) findViewById(R.id.no_data);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        discussionList = new ArrayList<>();
        mAdapter = new DiscussionsSearchAdapter(this, discussionList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(this, recyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position is the adapter position from RecyclerTouchListener, which indexes
                // the same discussionList the adapter draws.
                DiscussionFullActivity.discussionId = discussionList.get(position).getId();
                DiscussionFullActivity.shouldShowRelatedArticleLabel = true;
                startActivity(new Intent(DiscussionsSearchActivity.this, DiscussionFullActivity.class));
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        String query = getIntent().getStringExtra("query");
        // With no "query" extra, the title is null.
        getSupportActionBar().setTitle(query);

        // The list fills only through onDiscussionsListReceived; the single-discussion callback is
        // left empty in this screen.
        new DiscussionsRequest(this).search(null, query);
    }

    @Override
    public void onDiscussionsListReceived(List<Discussion> discussionsList) {
        progressBar.setVisibility(View.GONE);
        // Replaced in place, so the adapter's reference stays valid; notifyDataSetChanged then
        // redraws every row.
        discussionList.clear();
        discussionList.addAll(discussionsList);
        mAdapter.notifyDataSetChanged();

        // For example, zero matches hide the list and show the no-data layout.
        if (discussionList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDiscussionReceived(Discussion discussion, List<Message> messages, Article relatedArticle) {
    }

    @Override
    public void onDiscussionFailed(ApiError error) {
        // Any earlier results stay in the list; only the progress bar and the no-data layout
        // change.
        progressBar.setVisibility(View.GONE);
        layoutNoData.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        layoutNoData.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like back and returns to the screen that started the search.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
