/*
 * Shows the stored discussions whose type is not "2", ordered by updatedAt descending. The adapter
 * first gets a direct query, then each CursorLoader result, which also switches between the list
 * and the no-data layout. DiscussionsRequest results are written through DatabaseHandler and reach
 * the screen through the loader. onResume fetches the whole list when Utils reports a timeout, and
 * fetches a single discussion when refreshDiscussionId is set; a pull runs the full fetch when
 * enabled. Taps hand the chosen discussion to DiscussionFullActivity through its static fields,
 * not intent extras, so those fields must be set before startActivity.
 */
package app.renvetra.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import app.renvetra.adapter.DiscussionsAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.DiscussionRow;
import app.renvetra.helper.Utils;
import app.renvetra.network.DiscussionsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored discussions other than TG conversations (type "2"), most recently updated
 * first, from the content provider. The list is fetched again when its request time is out or,
 * where enabled, on pull; the fab starts a new discussion and a tap opens the thread.
 */
public class DiscussionsFragment extends Fragment implements DiscussionsRequest.DiscussionsRequestListener, SwipeRefreshLayout.OnRefreshListener {
    private String TAG = DiscussionsFragment.class.getSimpleName();

    /**
     * Static flags set by MainActivity just before it creates the fragment: the discussions
     * section shows the fab and offers pull to refresh, home does neither.
     */
    public static boolean isFabVisible = false;
    public static boolean enableSwipeRefresh = false;

    /**
     * Set by a screen that changed a discussion (e.g. a posted comment); the next onResume fetches
     * that discussion again, stores it as updated and clears this.
     */
    public static String refreshDiscussionId;

    /**
     * The direct query and the loader share these, so both return the same rows in the same order;
     * the tap handler's cursor positions depend on that.
     */
    private static final String SELECTION = "type != ?";
    private static final String[] SELECTION_ARGS = new String[]{"2"};
    private static final String SORT_ORDER = "updatedAt desc";

    private RecyclerView recyclerView;
    private LinearLayout layoutNoData;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;
    private Cursor cursor;
    private DiscussionsAdapter mAdapter;
    /**
     * Created in onCreateView, which runs before onResume, the first place it is used.
     */
    private DiscussionsRequest discussionsRequest;

    private OnFragmentCompleteListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discussions, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutNoData = (LinearLayout) view.findViewById(R.id.no_data);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        fab = (FloatingActionButton) view.findViewById(R.id.fab_new_discussion);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(enableSwipeRefresh);

        // Read once per view creation, like the swipe flag; a hidden fab gets no click listener.
        if (isFabVisible) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), NewDiscussionActivity.class));
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getActivity(), recyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A tap at a position past the cursor's end does nothing, because moveToPosition
                // returns false.
                if (cursor != null && cursor.moveToPosition(position)) {
                    DiscussionRow discussion = new DiscussionRow(cursor);
                    // Both statics are written before startActivity, because
                    // DiscussionFullActivity reads them instead of extras. The label flag is set
                    // to true on every tap from this list.
                    DiscussionFullActivity.discussionId = discussion.getDiscussionId();
                    DiscussionFullActivity.shouldShowRelatedArticleLabel = true;
                    startActivity(new Intent(getActivity(), DiscussionFullActivity.class));
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Same query as the loader, so the adapter has rows before the loader returns.
        cursor = getActivity().getContentResolver().query(AppContentProvider.URI_DISCUSSION, DiscussionRow.FIELDS, SELECTION, SELECTION_ARGS, SORT_ORDER);
        mAdapter = new DiscussionsAdapter(getActivity(), cursor);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Loader id 0 is scoped to this fragment's own LoaderManager, so it does not clash with
        // the articles list's loader of the same id.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(), AppContentProvider.URI_DISCUSSION, DiscussionRow.FIELDS, SELECTION, SELECTION_ARGS, SORT_ORDER);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                mAdapter.swapCursor(c);
                cursor = c;

                // An empty result, e.g. a count of 0 before any fetch, hides the list and shows
                // the no-data layout.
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
                mAdapter.swapCursor(null);
            }
        });

        discussionsRequest = new DiscussionsRequest(this);

        return view;
    }

    /**
     * Checked on every resume, so a list made stale elsewhere (a new discussion, a comment) is
     * fetched when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The timeout check runs first, so one resume may send both a full list fetch and a
        // single-discussion fetch; both store through DatabaseHandler.
        if (Utils.isDiscussionsRequestTimeout()) {
            fetchDiscussions();
        }
        if (refreshDiscussionId != null) {
            discussionsRequest.get(refreshDiscussionId);
            // Cleared as soon as the request is sent, so the discussion is fetched once even if
            // that request fails.
            refreshDiscussionId = null;
        }
    }

    private void fetchDiscussions() {
        // Passes null where onResume passes a discussion id for a single refresh.
        discussionsRequest.get(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so a listener set earlier hears of the fragment
        // before its views exist.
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
    public void onDiscussionsListReceived(List<Discussion> discussionsList) {
        // Stops the spinner whether or not a pull started the fetch.
        swipeRefreshLayout.setRefreshing(false);
        // Unread discussions move to the top through their new updatedAt.
        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).sortDiscussionsByReadStatus(discussionsList);
        // The time is stored in whole seconds, e.g. 90,500 ms becomes 90. It is only written after
        // a list arrives, so a failed fetch records no time.
        MyApplication.getInstance().getPrefManager().setDiscussionsRequestTime(System.currentTimeMillis() / 1000);
    }

    @Override
    public void onDiscussionReceived(Discussion discussion, List<Message> messages, Article relatedArticle) {
        // The single discussion is wrapped in a one-item list to store it; its messages and
        // related article are not stored here.
        List<Discussion> discussions = new ArrayList<>();
        discussions.add(discussion);
        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).insertDiscussions(discussions, true);
    }

    @Override
    public void onDiscussionFailed(ApiError error) {
        // Failures only stop the spinner; the stored rows stay on screen.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        fetchDiscussions();
    }
}
