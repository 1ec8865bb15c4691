/*
 * Binds a list of Discussion objects to RecyclerView rows inflated from
 * discussions_parent_list_item. Each bind builds an author label from a shortened name and the
 * creation date, shortens the subtitle, and colours the comment count by read state. It also
 * fetches the profile picture through the application's Volley ImageLoader. The pending request is
 * kept on the holder, so a later bind of the same holder can cancel it before starting its own.
 */
package app.renvetra.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import app.renvetra.helper.Utils;
import app.renvetra.network.model.Discussion;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class DiscussionsSearchAdapter extends RecyclerView.Adapter<DiscussionsSearchAdapter.SimpleViewHolder> {
    // Log tag
    private String TAG = DiscussionsSearchAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Rows are read from this list by position at bind time, and its size is the item count. It is
     * the caller's list object, so changes made to it outside the adapter are seen here.
     */
    private ArrayList<Discussion> discussionList;
    ImageLoader imageLoader;



    /**
     * Finds the row's views once per inflated row and carries the pending image request from one
     * bind to the next.
     */
    public class SimpleViewHolder extends RecyclerView.ViewHolder  {

        public TextView timestamp;
        public TextView title;
        public TextView subtitle;
        public TextView messageCount;
        public ImageView profileImage;
        public ImageView iconComment;
        ImageLoader.ImageContainer imageRequest;

        public SimpleViewHolder(View view) {
            super(view);
            timestamp = (TextView)itemView.findViewById(R.id.timestamp);
            title = (TextView)itemView.findViewById(R.id.title);
            subtitle = (TextView)itemView.findViewById(R.id.subtitle);
            messageCount = (TextView)itemView.findViewById(R.id.messageCount);
            profileImage = (ImageView) itemView.findViewById(R.id.imgProfile);
            iconComment =(ImageView) itemView.findViewById(R.id.ic_comment);

        }


    }




    public DiscussionsSearchAdapter(Context mContext, ArrayList<Discussion> discussionList) {
        this.mContext = mContext;
        this.discussionList = discussionList;
        imageLoader = MyApplication.getInstance().getImageLoader();



    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because the RecyclerView adds the view itself; the
        // parent still supplies the layout params.
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.discussions_parent_list_item, parent, false);

        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {

        Discussion discussion = discussionList.get(position);

        // check name
        String name = discussion.getProfile().getFirstName().trim();
        // A null or empty last name adds nothing; otherwise the last name is trimmed and joined to
        // the first with one space.
        name += TextUtils.isEmpty(discussion.getProfile().getLastName()) ? "" : " " + discussion.getProfile().getLastName().trim();
        // Names over 12 characters keep their first 10, trimmed, plus "...". A 15-character name
        // therefore becomes at most 13 characters, while 11 or 12 characters stay whole.
        if (name.length() > 12) {
            name = name.substring(0, 10).trim() + "...";
        }

        String timeAndDate = name + ", " + Utils.getTimeStampOnWithoutTime(discussion.getCreatedAt());
        holder.timestamp.setText(timeAndDate);

        holder.title.setText(discussion.getTitle());

        String subtitle = "";
        // An 81-character subtitle shows its first 80 characters plus "..."; 80 or fewer show
        // unchanged.
        if (discussion.getSubtitle().length() > 80) {
            subtitle = discussion.getSubtitle().substring(0, 80) + "...";
        } else {
            subtitle = discussion.getSubtitle();
        }

        holder.subtitle.setText(subtitle);

        // check comments count
        holder.messageCount.setText(discussion.getMessagesCount() + " Comments");
        // Both branches set the colour and the icon, so a recycled row never keeps the read-state
        // look of the row it showed before.
        if (!discussion.isRead()) {
            holder.messageCount.setTextColor(ContextCompat.getColor(mContext, R.color.txt_unread_comment));
            holder.iconComment.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_comments_blue));
        } else {
            holder.messageCount.setTextColor(ContextCompat.getColor(mContext, R.color.discussion_last_message));
            holder.iconComment.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_comments_gray));
        }

        // A recycled holder drops the request of the row it showed before, whose answer would land
        // here, and shows the default picture (the layout's) until this row's picture comes.
        if (holder.imageRequest != null)
            holder.imageRequest.cancelRequest();
        holder.profileImage.setImageResource(R.drawable.ic_profile_default);

        // load user profile image
        if (discussionList.get(position).getProfile().getProfileImage() != null) {
            String imageURL = discussionList.get(position).getProfile().getProfileImage().getSmall();
            if (imageURL != null && imageURL.length() > 4 && Patterns.WEB_URL.matcher(imageURL).matches()) {
                holder.imageRequest = MyApplication.getInstance().getImageLoader().get(imageURL, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed load shows ic_default_offer rather than the profile default.
                        holder.profileImage.setImageResource(R.drawable.ic_default_offer);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // A null bitmap leaves the current picture in place. A real bitmap is
                        // rounded with half its width passed through Utils.dpToPx, so a
                        // 100-pixel-wide picture uses dpToPx(50).
                        if (response.getBitmap() != null) {
                            // load image into imageview
                            holder.profileImage.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(),
                                    Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                        }
                    }
                });
            } else {
                holder.profileImage.setImageResource(R.drawable.ic_default_offer);
            }
        }
    }




    @Override
    public int getItemCount() {
        // Follows the list's size at the moment RecyclerView asks.
        return discussionList.size();
    }
}
