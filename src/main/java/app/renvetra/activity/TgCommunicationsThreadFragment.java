/*
 * Shows the messages of one discussion from the local content provider, fetches a fresh copy from
 * the server and posts new comments. The list is first fed by a cursor queried while the view is
 * built, then by a loader on the same URI and selection. Server results are not handed to the
 * adapter; they are written through DatabaseHandler, and the list reads only what the cursors
 * return. The static discussionId must be set before the view is created, because the query, the
 * loader, the fetch and the comment call all read it. pendingMessage keeps the text of a comment
 * in flight so that a failure can put it back.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.renvetra.R;
import app.renvetra.adapter.TgCommunicationsChatThreadAdapter;
import app.renvetra.app.MyApplication;
import app.renvetra.database.AppContentProvider;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.MessageRow;
import app.renvetra.helper.Utils;
import app.renvetra.network.CommentRequest;
import app.renvetra.network.DiscussionsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class TgCommunicationsThreadFragment extends Fragment implements DiscussionsRequest.DiscussionsRequestListener, View.OnClickListener, CommentRequest.CommentRequestListener, TgCommunicationsChatThreadAdapter.TgCommunicationChatThreadAdapterListener {

    private String TAG = TgCommunicationsThreadFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private TgCommunicationsChatThreadAdapter mAdapter;
    private OnFragmentCompleteListener listener;

    /**
     * Shared by every instance of this fragment and never set here. Because of the "" +
     * discussionId concatenation, a null value is sent as the text "null".
     */
    public static String discussionId;

    /**
     * Replaced by the loader's cursor on each load, so after the first load it is no longer the
     * cursor queried in onCreateView.
     */
    private Cursor cursor;

    private DiscussionsRequest discussionsRequest;
    private CommentRequest commentRequest;

    private ImageView btnSend;
    private TextView inputMessage;
    /**
     * The text of the comment being sent; it goes back into the box if sending fails.
     */
    private String pendingMessage;

    public TgCommunicationsThreadFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.bg_tg_comm);

        View view = inflater.inflate(R.layout.fragment_tg_communications_thread, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        btnSend = (ImageView) view.findViewById(R.id.btn_send);
        inputMessage = (EditText) view.findViewById(R.id.message);

        // Kept hidden until a load returns at least one row, which onLoadFinished checks. An empty
        // discussion leaves it hidden.
        recyclerView.setVisibility(View.GONE);

        btnSend.setOnClickListener(this);

        discussionsRequest = new DiscussionsRequest(this);
        commentRequest = new CommentRequest(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        // With "messageId asc" ordering and no reversal, the oldest message is on top and the
        // newest at the bottom. This is why onLoadFinished scrolls to the last position.
        layoutManager.setReverseLayout(false);

        recyclerView.setLayoutManager(layoutManager);

        // Queried at once so the adapter has rows before the loader delivers. The selection and
        // sort match the loader's, so the swapped cursor shows the same kind of data.
        cursor = getActivity().getContentResolver().query(AppContentProvider.URI_MESSAGES, MessageRow.FIELDS, "discussionId = ?", new String[]{"" + discussionId}, "messageId asc");
        mAdapter = new TgCommunicationsChatThreadAdapter(getActivity(), cursor, MyApplication.getInstance().getProfile().getUserId());
        mAdapter.setTgCommunicationChatThreadAdapterListener(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Loader id 0 in this fragment's LoaderManager. Its cursor replaces the one from the
        // direct query above.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(),
                        AppContentProvider.URI_MESSAGES, MessageRow.FIELDS, "discussionId = ?", new String[]{"" + discussionId}, "messageId asc");

            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

                mAdapter.swapCursor(data);
                cursor = data;
                // For example, 5 rows scroll to position 4, reveal the list and clear the
                // TG-changed flag. A load with 0 rows changes neither the visibility nor the flag.
                if (data.getCount() > 0) {
                    recyclerView.scrollToPosition(data.getCount() - 1);
                    recyclerView.setVisibility(View.VISIBLE);

                    MyApplication.getInstance().getPrefManager().setIsTGChanged(false);

                }

            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                mAdapter.swapCursor(null);
            }
        });

        // Started after the adapter and loader exist; its result reaches the list only through the
        // stored rows.
        fetchMessages();

        return view;
    }


    private void fetchMessages() {
        discussionsRequest.get(discussionId);
    }

    @Override
    public void onDiscussionReceived(Discussion discussion, List<Message> messages, Article relatedArticle) {
        // Stored under the id of the returned discussion, not the static discussionId.
        DatabaseHandler.getInstance(getActivity()).insertMessages(discussion.getId(), messages);
    }

    @Override
    public void onDiscussionsListReceived(List<Discussion> discussionsList) {

    }

    @Override
    public void onDiscussionFailed(ApiError apiError) {

    }

    @Override
    public void onCommentPosted(Message message) {
        // Cleared first so that a later onRequestFailed cannot restore text that was already
        // posted.
        pendingMessage = null;
        List<Message> messageList = new ArrayList<>();
        messageList.add(message);
        DatabaseHandler.getInstance(getActivity()).insertMessages(discussionId, messageList);
    }

    @Override
    public void onCommentFailed(ApiError apiError) {
        // Puts the unsent text back in the box, which sendMessage had emptied.
        inputMessage.setText(pendingMessage);
        pendingMessage = null;
        Utils.showToast(apiError.getMessage());
    }

    @Override
    public void onRequestFailed(VolleyError error) {
        // Only a comment being sent has text to give back; a failed fetch keeps the stored messages.
        if (pendingMessage != null) {
            inputMessage.setText(pendingMessage);
            pendingMessage = null;
            Utils.showToast(MyApplication.getInstance().getString(R.string.error_unknown));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send:
                sendMessage();
                break;
            default:
                break;
        }
    }

    private void sendMessage() {
        // Trimmed, so text of only spaces counts as empty: it shows a toast, returns early and
        // leaves the box as typed.
        String message = inputMessage.getText().toString().trim();

        if (!TextUtils.isEmpty(message)) {
            Message m = Utils.getTmpMessage(message);
            List<Message> messageList = new ArrayList<>();
            messageList.add(m);

            commentRequest.comment(discussionId, message);
            // Saved so that either failure callback can restore the text.
            pendingMessage = message;

        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.toast_enter_message), Toast.LENGTH_SHORT).show();
            return;
        }

        // making the message empty after sending its value
        inputMessage.setText("");
        // Redraws from the current cursor; the new comment appears only once onCommentPosted has
        // stored it.
        mAdapter.notifyDataSetChanged();

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener fires only if setOnFragmentCompleteListener was called before the fragment
        // is attached.
        if(listener != null) {
            listener.onFragmentLoaded();
        }


    }

    public void setOnFragmentCompleteListener(OnFragmentCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnFragmentCompleteListener {
        void onFragmentLoaded();
    }

    @Override
    public void onProfileClicked(String companyId) {

        // Opens the company profile, passing the id under the "companyId" extra.
        Intent intent = new Intent(getActivity(), CompanyProfileActivity.class);
        intent.putExtra("companyId", companyId);
        startActivity(intent);

    }


}
