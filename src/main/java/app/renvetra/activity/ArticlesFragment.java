/*
 * Shows the stored article rows of type "1" in a RecyclerView. The adapter first gets a direct
 * query, then each CursorLoader result, which also switches between the list and the no-data
 * layout. A network fetch through ArticlesRequest runs when Utils reports the articles request has
 * timed out, or on pull when swipe refresh is enabled. Results are written through
 * DatabaseHandler. A row tap reads the cursor at that position and opens ArticleFullActivity with
 * the row's fields as extras. The nested ClickListener and RecyclerTouchListener are also used by
 * the other list screens in this package.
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
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

/**
 * Lists the stored articles (rows of type "1") from the content provider and refreshes them from
 * the server when the last request has timed out or, where enabled, on pull. Also holds the
 * RecyclerView touch listener the other screens use for row taps.
 */
public class ArticlesFragment extends Fragment implements ArticlesRequest.ArticleRequestListener, SwipeRefreshLayout.OnRefreshListener {
    private String TAG = ArticlesFragment.class.getSimpleName();

    /**
     * Static, set by MainActivity just before it creates the fragment: pull to refresh is offered
     * in the articles section but not on home.
     */
    public static boolean enableSwipeRefresh = false;

    private RecyclerView recyclerView;
    private LinearLayout layoutNoData;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Whichever cursor the adapter was last given: the direct query, then each loader result. Row
     * taps read from it, so it must stay in step with the positions the adapter shows.
     */
    private Cursor cursor;
    private NewsEventsAdapter mAdapter;
    /**
     * Created in onCreateView with this fragment as listener; fetchArticles and onRefresh use it,
     * so neither may run before the view is created.
     */
    private ArticlesRequest articlesRequest;

    /**
     * Only called from onAttach, so it must be set before the fragment is attached; a listener set
     * afterwards is never told.
     */
    private OnFragmentCompleteListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_articles, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutNoData = (LinearLayout) view.findViewById(R.id.no_data);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);
        // The static flag is read once per view creation; changing it later does not affect a view
        // that already exists.
        swipeRefreshLayout.setEnabled(enableSwipeRefresh);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // moveToPosition returns false for a position outside the cursor, so a tap on a
                // row the cursor no longer has does nothing.
                if (cursor != null && cursor.moveToPosition(position)) {
                    ArticleRow articleRow = new ArticleRow(cursor);
                    // The stored row's _id goes as articleDbId, so the detail screen updates the
                    // row with the full article it fetches. The fab opens the article's discussion
                    // again, after a thread's article link turned it off.
                    ArticleFullActivity.shouldShowFab = true;
                    Intent intent = new Intent(getActivity(), ArticleFullActivity.class);
                    intent.putExtra("articleDbId", articleRow.getId());
                    intent.putExtra("articleId", articleRow.getArticleId());
                    intent.putExtra("discussionId", articleRow.getDiscussionId());
                    intent.putExtra("articleTitle", articleRow.getTitle());
                    intent.putExtra("articleImage", articleRow.getImage().getLarge());
                    intent.putExtra("videoPath", articleRow.getVideoPath());
                    intent.putExtra("articleContent", articleRow.getContent());
                    intent.putExtra("articleTimestamp", articleRow.getCreatedAt());
                    startActivity(intent);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Same selection and order as the loader, so the adapter has rows before it returns.
        cursor = getActivity().getContentResolver().query(AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, "type= ?", new String[]{"1"}, "articleId desc");
        mAdapter = new NewsEventsAdapter(getActivity(), cursor);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Loader id 0 belongs to this fragment's own LoaderManager, so other fragments that also
        // use id 0 do not clash with it.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(), AppContentProvider.URI_ARTICLES, ArticleRow.FIELDS, "type= ?", new String[]{"1"}, "articleId desc");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                // The adapter gets the new cursor before the field is updated, so the tap handler
                // reads the same rows the adapter draws.
                mAdapter.swapCursor(c);
                cursor = c;

                // An empty result, e.g. a count of 0 before the first fetch on a fresh install,
                // hides the list and shows the no-data layout instead.
                if (c.getCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    layoutNoData.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    layoutNoData.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // The loader is about to release its cursor, so the adapter must stop reading it.
                mAdapter.swapCursor(null);
            }
        });

        articlesRequest = new ArticlesRequest(this);

        // Only fetches when Utils says the articles request time has run out; otherwise the stored
        // rows are shown as they are.
        if (Utils.isArticlesRequestTimeout()) fetchArticles();

        return view;
    }

    /**
     * Starts the network fetch. The outcome arrives in one of the articles callbacks below, and
     * each of those stops the refresh spinner.
     */
    private void fetchArticles() {
        articlesRequest.execute(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the listener hears of the fragment before its
        // views exist.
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
        // Stops the spinner whether or not a pull started the fetch; setting it false when it is
        // not showing is harmless.
        swipeRefreshLayout.setRefreshing(false);
        // The list reaches the screen through the loader once the rows are stored.
        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).insertArticles(articles);
        // The time of this successful fetch is stored in whole seconds, e.g. 90,500 ms becomes 90.
        // A failed fetch records nothing.
        MyApplication.getInstance().getPrefManager().setOfferLastRequestTime(System.currentTimeMillis() / 1000);
    }

    /**
     * News and related-article results are not used by this list, so these callbacks do nothing.
     */
    @Override
    public void onNewsEventsReceived(List<Article> articles) {
    }

    @Override
    public void onRelatedArticlesReceived(List<Article> articleList) {
    }

    /**
     * On an API error or a network failure the stored rows stay on screen; only the spinner stops.
     */
    @Override
    public void onArticlesFetchError(ApiError error) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        fetchArticles();
    }

    /**
     * Row taps for a RecyclerView: a tap goes to onClick and a long press to onLongClick, with the
     * child's adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Reports taps and long presses on a RecyclerView's rows to a ClickListener without consuming
     * the touch events.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * Classifies the raw touch stream. Its onSingleTapUp result is what marks an event as a
         * tap for onInterceptTouchEvent.
         */
        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returns true only on the finger-up of a single tap, so a scroll or a fling
                    // never reaches onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The press point is matched to a row; a press between rows finds no child and
                    // is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        // getChildPosition gives the child's adapter position, which callers use
                        // to index their cursor or list.
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // The conditions short-circuit, so the detector only sees events that land on a row
            // while a listener is set; a gesture that starts between rows is not tracked.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Returning false never claims the touch stream, so the RecyclerView still scrolls and
            // the row still gets its own touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
