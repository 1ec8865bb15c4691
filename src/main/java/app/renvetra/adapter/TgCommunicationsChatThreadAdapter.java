package app.renvetra.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.model.MessageRow;
import app.renvetra.helper.ChatArrowLeft;
import app.renvetra.helper.ChatArrowRight;
import app.renvetra.helper.Utils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.Calendar;

/**
 * A RecyclerViewAdapter which views Chat thread of a discussion, works with
 * custom CursorRecyclerViewAdapter for Cursor type data
 */
public class TgCommunicationsChatThreadAdapter
        extends CursorRecyclerViewAdapter<TgCommunicationsChatThreadAdapter.ViewHolder> {
    private static String TAG = TgCommunicationsChatThreadAdapter.class.getSimpleName();
    /**
     * Day of the month as text, for example "7", taken when the adapter is constructed. It is
     * static, so every instance shares the value from the latest constructor call, and it is not
     * refreshed if the day changes while the adapter is in use.
     */
    private static String today;

    /**
     * View type for the user's own messages. Other rows use their position as view type, and
     * onCreateViewHolder maps every value except SELF to chat_item_other. No position reaches
     * SELF, so another sender's row never takes the own-message layout.
     */
    private int SELF = Integer.MAX_VALUE;
    private Context mContext;
    ImageLoader imageLoader;
    private String userId;
    /**
     * Second reference to the adapter's cursor, used to read neighbouring rows in getItemViewType,
     * the click listener and onBindViewHolder. swapCursor keeps it in step with the base class.
     */
    private Cursor rowCursor;

    /**
     * Must be set before a thumbnail with a non-empty company id is tapped, since onClick calls it
     * directly.
     */
    private TgCommunicationChatThreadAdapterListener listener;


    /**
     * Interface to deliver click events from adapter to callback listener
     * which is an activity generally.
     */
    public interface TgCommunicationChatThreadAdapterListener {
        void onProfileClicked(String companyId);
    }

    public void setTgCommunicationChatThreadAdapterListener(TgCommunicationChatThreadAdapterListener listener) {
        this.listener = listener;
    }



    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView message;
        TextView timestamp;
        ChatArrowLeft arrowLeft;
        ChatArrowRight arrowRight;
        ImageLoader.ImageContainer imageRequest;

        public ViewHolder(View view) {
            super(view);

            thumbnail =  (ImageView) itemView.findViewById(R.id.thumbnail);
            message = (TextView) itemView.findViewById(R.id.message);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);
            arrowLeft = (ChatArrowLeft) itemView.findViewById(R.id.arrow_left);
            arrowRight = (ChatArrowRight) itemView.findViewById(R.id.arrow_right);


            /**
             * Click event on image view listener
             */
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getLayoutPosition maps the tapped holder back to its cursor row. If the move
                    // fails, for example at a position past the end, the tap does nothing.
                    if (rowCursor.moveToPosition(getLayoutPosition())) {
                        MessageRow messageRow = new MessageRow(rowCursor);
                        String companyId = messageRow.getCompanyId();
                        if (!TextUtils.isEmpty(companyId))
                            listener.onProfileClicked(companyId);
                    }

                }
            });
        }
    }


    public TgCommunicationsChatThreadAdapter(Context context, Cursor cursor, String userId) {
        super(context, cursor) ;
        mContext = context;
        imageLoader = MyApplication.getInstance().getImageLoader();
        this.userId = userId;
        rowCursor = cursor;
        today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == SELF) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_self, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_other, parent, false);
        }

        return new ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Moves rowCursor as a side effect. When the cursor cannot reach the position, the
        // position itself is returned as view type.
        if (rowCursor.moveToPosition(position)) {
            MessageRow messageRow = new MessageRow(rowCursor);
            if (messageRow.getUser_id().equals(userId))
                position = SELF;
        }
        return position;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {

        // Assigned before delegating, so that neighbour lookups never read the replaced cursor.
        rowCursor = newCursor;
        return super.swapCursor(newCursor);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Cursor cursor) {

        final MessageRow message = new MessageRow(cursor);

        holder.message.setText(message.getMessage());


        // profile image is shown only for the first message of a run from the same sender,
        // timestamp only for the last one
        boolean isSameUser = false;
        boolean isLastMessage = false;

        // The position is read and the MessageRow is built before rowCursor moves, because
        // rowCursor may be the same cursor that was passed in, and moving it would move both. For
        // the first row, moveToPosition(-1) returns false, so that row always shows a thumbnail.
        final int curPosition = cursor.getPosition();
        if (rowCursor.moveToPosition(curPosition - 1)) {
            String userPrevId = new MessageRow(rowCursor).getUser_id();
            if (userPrevId.equals(message.getUser_id())) {
                isSameUser = true;
            }
        }

        // A recycled holder drops the request of the row it showed before, whose answer would land
        // here.
        if (holder.imageRequest != null)
            holder.imageRequest.cancelRequest();

        if (!isSameUser) {

            // A run start shows the default picture and the arrows at once; a loaded picture
            // replaces the default.
            holder.thumbnail.setImageResource(R.drawable.ic_profile_default);
            holder.thumbnail.setVisibility(View.VISIBLE);
            if (holder.arrowLeft != null)
                holder.arrowLeft.setVisibility(View.VISIBLE);
            if (holder.arrowRight != null)
                holder.arrowRight.setVisibility(View.VISIBLE);

            // load user profile
            String imageURL = message.getProfileImage().getSmall();
            if (imageURL != null && imageURL.length() > 4 && Patterns.WEB_URL.matcher(imageURL).matches()) {
                holder.imageRequest = MyApplication.getInstance().getImageLoader().get(imageURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.thumbnail.setImageResource(R.drawable.ic_profile_default);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            // load image into imageview
                            holder.thumbnail.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(),
                                    Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

        } else { // for same sender, no image

            // Clearing the bitmap keeps a recycled holder from showing an earlier row's image.
            // Either arrow may be missing from the inflated layout, so each one is null-checked.
            holder.thumbnail.setImageBitmap(null);
            holder.thumbnail.setVisibility(View.GONE);
            if (holder.arrowLeft != null)
                holder.arrowLeft.setVisibility(View.GONE);
            if (holder.arrowRight != null)
                holder.arrowRight.setVisibility(View.GONE);
        }


        // check if next message is from other user
        if (rowCursor.moveToPosition(curPosition+1)) {

            MessageRow nextMessage = new MessageRow(rowCursor);
            String userNextId = nextMessage.getUser_id();
            if (!userNextId.equals(message.getUser_id())) {
                isLastMessage = true;
            }
        }

        // if current message is last one......show timestamp
        if (curPosition == rowCursor.getCount() -1)
            isLastMessage = true;

        if(isLastMessage) {

            String timestamp;
            // Own messages show only the time; messages from others are prefixed with the sender's
            // name.
            if (message.getUser_id().equals(userId)) {
                    timestamp = Utils.getChatThreadOtherTimestamp(message.getCreatedAt(), today);
            } else {

                String name = Utils.getUserName(message.getFirst_name(), message.getLast_name());
                timestamp = name + ", " + Utils.getChatThreadOtherTimestamp(message.getCreatedAt(), today);
            }

            holder.timestamp.setText(timestamp);
            holder.timestamp.setVisibility(View.VISIBLE);
        } else { // no timestamp for other messages

            holder.timestamp.setVisibility(View.GONE);
        }


    }

}
