/*
 * Lists news and event articles, the rows stored with type "2", from the app's content provider,
 * newest articleId first, with pull-to-refresh. A cursor is queried directly to build the adapter,
 * then a CursorLoader with the same query swaps in later cursors and toggles an empty-state view.
 * A network fetch runs at view creation only when Utils reports the news request as timed out, and
 * on each swipe. The reply replaces the stored news rows and records the request time. Tapping a
 * row opens NewsEventFullActivity with just the article id.
 */
package app.renvetra.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.renvetra.R;
import app.renvetra.adapter.NewsEventsAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.ArticleRow;
import app.renvetra.helper.Utils;
import app.renvetra.network.ArticlesRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;

import com.android.volley.VolleyError;

import java.util.List;

public class NewsEventsFragment extends Fragment implements ArticlesRequest.ArticleRequestListener, SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private LinearLayout layoutNoData;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shared with the click listener; onLoadFinished replaces it with each new loader cursor so
     * positions match what the adapter shows.
     */
    private Cursor cursor;
    private NewsEventsAdapter mAdapter;
    private ArticlesRequest articlesRequest;

    private String TAG = NewsEventsFragment.class.getSimpleName();

    private OnFragmentCompleteListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_activities, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        layoutNoData = view.findViewById(R.id.no_data);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getActivity(), recyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // A position the cursor cannot reach opens nothing.
                if (cursor.moveToPosition(position)) {
                    ArticleRow articleRow = new ArticleRow(cursor);
                    Intent intent = new Intent(getActivity(), NewsEventFullActivity.class);
                    // Only articleId is sent, so the full screen sees no database id and starts
                    // without title or content until its fetch returns.
                    intent.putExtra("articleId", articleRow.getArticleId());
                    startActivity(intent);
                }
            }

            @Override
            public void onLongClick(View view, final int position) {
            }
        }));

        swipeRefreshLayout.setOnRefreshListener(this);

        // fetching articles from loader
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Queried at once so the adapter has data before the loader's first delivery, using the
        // same selection and order as the loader below.
        cursor = getActivity().getContentResolver().query(AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, "type= ?", new String[]{"2"}, "articleId desc");
        mAdapter = new NewsEventsAdapter(getActivity(), cursor);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Loader id 0 is this fragment's only loader; onCreateLoader repeats the direct query
        // above.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(), AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, "type= ?", new String[]{"2"}, "articleId desc");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                // Each delivered cursor goes to the adapter and to the field, and the empty-state
                // view is chosen from its row count.
                mAdapter.swapCursor(c);
                cursor = c;

                if (c.getCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    layoutNoData.setVisibility(View.VISIBLE);

                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    layoutNoData.setVisibility(View.GONE);
                }
                // The news-changed flag is cleared once the list has been loaded.
                MyApplication.getInstance().getPrefManager().setIsNewsChanged(false);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // The adapter drops its cursor when the loader resets.
                mAdapter.swapCursor(null);
            }
        });

        articlesRequest = new ArticlesRequest(this);

        // Skips the network when the last news request is recent enough by Utils' rule; the stored
        // rows are shown either way.
        if (Utils.isNewsRequestTimeout()) fetchNewsFeed();

        MyApplication.getInstance().getPrefManager().setIsNewsChanged(false);
        return view;
    }

    private void fetchNewsFeed() {
        articlesRequest.fetchNews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is told only if it was set before the fragment attaches.
        if (listener != null)
            listener.onFragmentLoaded();
    }

    public void setOnFragmentCompleteListener(OnFragmentCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnFragmentCompleteListener {
        void onFragmentLoaded();
    }

    @Override
    public void onArticlesReceived(List<Article> articles) {
    }

    @Override
    public void onNewsEventsReceived(List<Article> articles) {
        // Stops the pull-to-refresh spinner whether the fetch was started by a swipe or at view
        // creation.
        swipeRefreshLayout.setRefreshing(false);
        // Stored news rows are cleared before the new ones go in, so items missing from the reply
        // disappear.
        DatabaseHandler.getInstance(getActivity()).clearNewsEvents();
        DatabaseHandler.getInstance(getActivity()).insertArticles(articles, "2");
        // The request time is saved in seconds, not milliseconds.
        MyApplication.getInstance().getPrefManager().setNewsLastRequestTime(System.currentTimeMillis() / 1000);
    }

    @Override
    public void onArticlesFetchError(ApiError error) {
        // On an API error the spinner stops and the stored rows stay.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        // On a network failure the spinner stops and the stored rows stay.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRelatedArticlesReceived(List<Article> articleList) {

    }

    @Override
    public void onRefresh() {
        // A swipe always fetches, without the timeout check used at view creation.
        fetchNewsFeed();
    }
}
