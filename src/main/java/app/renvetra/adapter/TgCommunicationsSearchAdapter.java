package app.renvetra.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.helper.ChatArrowLeft;
import app.renvetra.helper.ChatArrowRight;
import app.renvetra.helper.Utils;
import app.renvetra.network.model.Message;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * List-backed counterpart of TgCommunicationsChatThreadAdapter. Messages are grouped by profile
 * user id, and consecutive messages with the same id form one run.
 */
public class TgCommunicationsSearchAdapter
        extends RecyclerView.Adapter<TgCommunicationsSearchAdapter.SimpleViewHolder> {
    // Log tag
    private String TAG = TgCommunicationsSearchAdapter.class.getSimpleName();

    /**
     * View type for messages whose profile user id equals userId. Other rows use their position,
     * which onCreateViewHolder maps to chat_item_other for every value except SELF. No position
     * reaches SELF.
     */
    private int SELF = Integer.MAX_VALUE;
    private Context mContext;
    private ArrayList<Message> messageArrayList;
    ImageLoader imageLoader;
    private String userId;

    /**
     * Day of the month as text, shared by all instances and set by the latest constructor call. It
     * is passed to Utils.getChatThreadOtherTimestamp with each timestamp.
     */
    private static String today;

    public class SimpleViewHolder extends RecyclerView.ViewHolder  {
        ImageView thumbnail;
        TextView message;
        TextView timestamp;
        ChatArrowLeft arrowLeft;
        ChatArrowRight arrowRight;
        ImageLoader.ImageContainer imageRequest;

        public SimpleViewHolder(View view) {
            super(view);

            thumbnail =  (ImageView) itemView.findViewById(R.id.thumbnail);
            message = (TextView) itemView.findViewById(R.id.message);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);
            arrowLeft = (ChatArrowLeft) itemView.findViewById(R.id.arrow_left);
            arrowRight = (ChatArrowRight) itemView.findViewById(R.id.arrow_right);


        }
    }

    /**
     * The list is kept by reference. Every message needs a profile with a non-null user id,
     * because getItemViewType and the grouping checks call equals on it.
     */
    public TgCommunicationsSearchAdapter(Context mContext, ArrayList<Message> messageArrayList, String userId) {
        this.mContext = mContext;
        this.messageArrayList = messageArrayList;
        imageLoader = MyApplication.getInstance().getImageLoader();

        this.userId = userId;
        today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == SELF) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_self, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_other, parent, false);
        }
        return new SimpleViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        return messageArrayList.get(position).getProfile().getUserId().equals(userId) ? SELF : position;
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {

        Message message = messageArrayList.get(position);
        holder.message.setText(message.getMessage());


        // profile image is shown only for the first message of a run from the same sender,
        // timestamp only where the next message comes from another sender, and on the last row
        boolean isSameUser = false;
        boolean isLastMessage = false;

        // The first row has no predecessor, so it always starts a run and gets a thumbnail.
        if (position - 1 >= 0) {
            String userPrevId = messageArrayList.get(position - 1).getProfile().getUserId();
            if (userPrevId.equals(message.getProfile().getUserId())) {
                isSameUser = true;
            }
        }

        // A recycled holder drops the request of the row it showed before, whose answer would land
        // here.
        if (holder.imageRequest != null)
            holder.imageRequest.cancelRequest();

        if (!isSameUser) {
            // The default thumbnail is shown at once together with both arrows. With an image
            // object, only a non-null URL over 4 characters that matches Patterns.WEB_URL is
            // requested, and a loaded picture replaces the default.
            holder.thumbnail.setImageResource(R.drawable.ic_profile_default);
            holder.thumbnail.setVisibility(View.VISIBLE);
            if (holder.arrowLeft != null)
                holder.arrowLeft.setVisibility(View.VISIBLE);
            if (holder.arrowRight != null)
                holder.arrowRight.setVisibility(View.VISIBLE);
            if (message.getProfile().getProfileImage() != null) {
                String imageURL = message.getProfile().getProfileImage().getSmall();
                if (imageURL != null && imageURL.length() > 4 && Patterns.WEB_URL.matcher(imageURL).matches()) {
                    holder.imageRequest = MyApplication.getInstance().getImageLoader().get(imageURL, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.thumbnail.setImageResource(R.drawable.ic_profile_default);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley first reports an uncached image with a null bitmap, which
                            // leaves the default in place. A real bitmap is rounded with half its
                            // width passed through Utils.dpToPx.
                            if (response.getBitmap() != null) {
                                // load image into imageview
                                holder.thumbnail.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(),
                                        Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                                holder.thumbnail.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    holder.thumbnail.setImageResource(R.drawable.ic_profile_default);
                }
            }
        } else { // for same sender, no image

            // Clearing the bitmap and hiding the view keeps a recycled holder from showing an
            // earlier row's image. The arrows may be absent from the layout, hence the null
            // checks.
            holder.thumbnail.setImageBitmap(null);
            holder.thumbnail.setVisibility(View.GONE);
            if (holder.arrowLeft != null)
                holder.arrowLeft.setVisibility(View.GONE);
            if (holder.arrowRight != null)
                holder.arrowRight.setVisibility(View.GONE);
        }


        // check if next message is from other user
        if (position + 1 <= messageArrayList.size() - 1) {
            String userNextId = messageArrayList.get(position + 1).getProfile().getUserId();
            if (!userNextId.equals(message.getProfile().getUserId())) {
                isLastMessage = true;
            }
        }

        if (position == messageArrayList.size() - 1)
            isLastMessage = true;

        if(isLastMessage) {


            String timestamp;
            // Own messages show only the time. Messages from other senders are prefixed with
            // Utils.getUserName of the first and last name.
            if (message.getProfile().getUserId().equals(userId))
                timestamp = Utils.getChatThreadOtherTimestamp(message.getCreatedAt(), today);
            else {

                String name = Utils.getUserName(message.getProfile().getFirstName(), message.getProfile().getLastName());
                timestamp = name + ", " + Utils.getChatThreadOtherTimestamp(message.getCreatedAt(), today);
            }

            holder.timestamp.setText(timestamp);
            holder.timestamp.setVisibility(View.VISIBLE);
        } else { // no timestamp for other messages

            holder.timestamp.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return messageArrayList.size();
    }
}
