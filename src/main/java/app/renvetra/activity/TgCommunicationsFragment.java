/*
 * Drives one adapter from two CursorLoaders on the local store. Loader 0 supplies the rows: type
 * "2" discussions, newest first. Loader 1 fills latestMessages from every stored message. Opening
 * the fragment also starts a DiscussionsRequest: its list answer is stored and starts one more
 * fetch for each type "2" entry, and the stored rows reach the loaders through the provider's
 * notification URIs. The static TgCommunicationsThreadFragment.discussionId holds the state shared
 * with the thread screen and SearchActivity.
 */
package app.renvetra.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.renvetra.R;
import app.renvetra.adapter.TgCommunicationsAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.DiscussionRow;
import app.renvetra.database.model.MessageRow;
import app.renvetra.network.DiscussionsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

/**
 * The admin's list of TG conversations (discussions of type "2"), one per company, each with its
 * latest stored message. The conversations and their messages are fetched and stored on opening;
 * a tap shows that conversation in a TgCommunicationsThreadFragment in place of this list.
 */
public class TgCommunicationsFragment extends Fragment implements DiscussionsRequest.DiscussionsRequestListener {
    private String TAG = TgCommunicationsFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private LinearLayout layoutNoData;
    private Cursor cursor;
    private TgCommunicationsAdapter mAdapter;
    private DiscussionsRequest discussionsRequest;

    /**
     * Latest stored message of each conversation, keyed by discussion id. The adapter keeps this
     * map by reference, so it is refilled in place.
     */
    private HashMap<String, MessageRow> latestMessages = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tg_communications, container, false);
        // No conversation is shown while the list is, so a search covers none.
        TgCommunicationsThreadFragment.discussionId = null;

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutNoData = (LinearLayout) view.findViewById(R.id.no_data);

        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getActivity(), recyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // cursor is null until loader 0 first finishes, and moveToPosition fails for a
                // position outside the current rows, so in either case a tap does nothing.
                if (cursor != null && cursor.moveToPosition(position)) {
                    showConversation(new DiscussionRow(cursor).getDiscussionId());
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new TgCommunicationsAdapter(getActivity(), null, latestMessages);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Ids 0 and 1 keep the two queries apart in this fragment's LoaderManager; initLoader
        // reuses an existing loader with the same id instead of creating a new one.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The type is bound as a selection argument, so only rows whose type column equals
                // "2" come back, ordered by updatedAt descending.
                return new CursorLoader(getActivity(), AppContentProvider.URI_DISCUSSION, DiscussionRow.FIELDS, "type = ?", new String[]{"2"}, "updatedAt desc");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                mAdapter.swapCursor(c);
                // Kept so the tap handler reads rows from the same cursor the adapter is showing.
                cursor = c;

                // With zero rows, for example before the first request has stored anything, the
                // empty-state layout takes the list's place.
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

        getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // No selection, so every stored message of every discussion type is read; the map
                // still keeps only one entry per discussion id.
                return new CursorLoader(getActivity(), AppContentProvider.URI_MESSAGES, MessageRow.FIELDS, null, null, "messageId asc");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
                // Rows come oldest first, so each discussion ends up with its latest message.
                latestMessages.clear();
                if (c.moveToFirst()) {
                    do {
                        MessageRow messageRow = new MessageRow(c);
                        // Later rows overwrite earlier ones for the same key: messages 5 and 7 of
                        // discussion A and message 6 of B leave A mapped to 7 and B to 6.
                        latestMessages.put(messageRow.getDiscussionId(), messageRow);
                    } while (c.moveToNext());
                }
                // The map changed in place without a cursor swap, so the adapter is told directly
                // to rebind.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });

        // Kept in a field because onDiscussionsListReceived reuses this request object for each
        // per-discussion fetch.
        discussionsRequest = new DiscussionsRequest(this);
        discussionsRequest.get(null);

        return view;
    }

    /**
     * Replaces this list with the conversation, under this fragment's tag so MainActivity keeps
     * showing it on resume.
     */
    private void showConversation(String discussionId) {
        // The new fragment gets no arguments, so the conversation is passed through this static
        // field, the same field SearchActivity copies for a search.
        TgCommunicationsThreadFragment.discussionId = discussionId;
        getFragmentManager().beginTransaction()
                .replace(R.id.frame, new TgCommunicationsThreadFragment(), getTag())
                .commit();
    }

    @Override
    public void onDiscussionsListReceived(List<Discussion> discussionsList) {
        // Uses the application context, so storing does not depend on the fragment still being
        // attached when the answer arrives.
        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).insertDiscussions(discussionsList);
        // Each conversation's messages, so its latest one can be shown.
        for (Discussion discussion : discussionsList) {
            if ("2".equals(discussion.getType())) {
                // Sends one request per type "2" entry; a list with three such entries sends three
                // more requests, and each answer goes to onDiscussionReceived.
                discussionsRequest.get(discussion.getId());
            }
        }
    }

    @Override
    public void onDiscussionReceived(Discussion discussion, List<Message> messages, Article relatedArticle) {
        // Only the messages are stored; the discussion and the related article passed in are not
        // used here.
        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).insertMessages(discussion.getId(), messages);
    }

    /**
     * Both failure callbacks ignore the error, so the list keeps showing whatever is already
     * stored.
     */
    @Override
    public void onDiscussionFailed(ApiError error) {
    }

    @Override
    public void onRequestFailed(VolleyError error) {
    }
}
