/*
 * Runs one ArticlesRequest search on creation, for the tag or text in the intent, and shows the
 * results from an in-memory list rather than the database. The progress bar stays visible until a
 * callback arrives. Results replace the list and switch between the list and the no-data layout;
 * an API error or a network failure hides the progress bar and shows the no-data layout. Taps go
 * through the shared RecyclerTouchListener and open ArticleFullActivity with the chosen article's
 * fields as extras.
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
import app.renvetra.adapter.ArticlesSearchAdapter;
import app.renvetra.network.ArticlesRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles found for a tag (the "tags" extra, a tag name) or a text (the "query" extra); a
 * tap opens the article.
 */
public class ArticlesSearchResultsActivity extends AppCompatActivity implements ArticlesRequest.ArticleRequestListener {
    private String TAG = ArticlesSearchResultsActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private LinearLayout layoutNoData;
    private ProgressBar progressBar;

    /**
     * Held by the adapter, so results are copied into it.
     */
    private ArrayList<Article> articleList;
    private ArticlesSearchAdapter mAdapter;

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

        articleList = new ArrayList<>();
        mAdapter = new ArticlesSearchAdapter(this, articleList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // The position handed to onClick is the adapter position, which indexes this same
        // articleList the adapter draws.
        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(this, recyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // No articleDbId: a search result is not a stored row. The fab opens the
                // article's discussion, as from the articles list.
                Article article = articleList.get(position);
                ArticleFullActivity.shouldShowFab = true;
                Intent i = new Intent(ArticlesSearchResultsActivity.this, ArticleFullActivity.class);
                // Search results may lack a discussion or an image, so those extras are only added
                // when present; otherwise the detail screen gets no value for those keys.
                if (article.getDiscussion() != null)
                    i.putExtra("discussionId", article.getDiscussion().getId());
                i.putExtra("articleId", article.getId());
                i.putExtra("articleTitle", article.getTitle());
                if (article.getImage() != null)
                    i.putExtra("articleImage", article.getImage().getLarge());
                i.putExtra("videoPath", article.getVideoPath());
                i.putExtra("articleContent", article.getContent());
                i.putExtra("articleTimestamp", article.getCreatedAt());
                startActivity(i);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        String tag = getIntent().getStringExtra("tags");
        String query = getIntent().getStringExtra("query");
        // The tag takes precedence: with both extras set, the title is the tag, and with neither,
        // the title is null.
        getSupportActionBar().setTitle(tag != null ? tag : query);

        // One request per creation. Results come back through onArticlesReceived, failures through
        // the two error callbacks.
        new ArticlesRequest(this).search(query, tag);
    }

    @Override
    public void onArticlesReceived(List<Article> articles) {
        progressBar.setVisibility(View.GONE);
        // The list is replaced in place rather than reassigned, so a later callback fully replaces
        // the earlier results.
        articleList.clear();
        articleList.addAll(articles);
        mAdapter.notifyDataSetChanged();

        // For example, zero results hide the list and show the no-data layout.
        if (articleList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            layoutNoData.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            layoutNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNewsEventsReceived(List<Article> articles) {
    }

    @Override
    public void onRelatedArticlesReceived(List<Article> articles) {
    }

    @Override
    public void onArticlesFetchError(ApiError error) {
        // Any earlier results are left in the list; only the progress bar and the no-data layout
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
