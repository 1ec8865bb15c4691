/*
 * Cursor-backed adapter for the communications list, showing one row per discussion with its
 * company name, latest message and company image. Each bind wraps the cursor passed for the row in
 * a DiscussionRow. The row's discussion id keys a lookup in the latest-message map given at
 * construction. The company image is fetched through the application's Volley ImageLoader, and the
 * request is kept on the holder so a recycled holder can cancel it.
 */
package app.renvetra.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.model.DiscussionRow;
import app.renvetra.database.model.MessageRow;
import app.renvetra.helper.Utils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;

/**
 * Adapter class for communications list. Showing TGs communications in a list.
 * Extended from 'CursorRecyclerViewAdapter' which is custom RecyclerViewAdapter class
 * for Cursor data.
 */
public class TgCommunicationsAdapter extends CursorRecyclerViewAdapter<TgCommunicationsAdapter.ViewHolder> {
    private static String TAG = TgCommunicationsAdapter.class.getSimpleName();
    private Context mContext;
    ImageLoader imageLoader;
    /**
     * Read at each bind. The adapter keeps the caller's map object, so entries put into it later
     * appear when that row is bound again.
     */
    private HashMap<String, MessageRow> latestMessages;

    /**
     * Finds the row's views once per inflated row and carries the pending company image request
     * between binds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView recent_message;
        ImageView companyImage;
        ImageLoader.ImageContainer imageRequest;

        public ViewHolder(View view) {
            super(view);
            name = (TextView)itemView.findViewById(R.id.name);
            recent_message = (TextView)itemView.findViewById(R.id.recent_message);
            companyImage = (ImageView) itemView.findViewById(R.id.img_company);
        }
    }

    public TgCommunicationsAdapter(Context context, Cursor cursor, HashMap<String, MessageRow> latestMessages) {
        super(context, cursor) ;
        mContext = context;
        imageLoader = MyApplication.getInstance().getImageLoader();
        this.latestMessages = latestMessages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tg_communications_row_item, parent, false);

        return new ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final Cursor cursor) {

        // Built from the cursor handed in for this row; its discussion id is the key into
        // latestMessages.
        final DiscussionRow discussion = new DiscussionRow(cursor);
        holder.name.setText(discussion.getCompanyName());

        // The message text of a found entry is turned into a string by concatenation with an empty
        // string.
        MessageRow latestMessage = latestMessages.get(discussion.getDiscussionId());
        // A row whose discussion id has no entry in the map shows no recent message.
        if (latestMessage != null)
            holder.recent_message.setText(latestMessage.getMessage()+"");
        else
            holder.recent_message.setText("");


        // A recycled holder drops the request of the row it showed before, whose answer would land
        // here, and shows the default until this row's image comes.
        if (holder.imageRequest != null)
            holder.imageRequest.cancelRequest();
        holder.companyImage.setImageResource(R.drawable.ic_default_offer);

        // load user profile image
        String imageURL = discussion.getCompanyImagePath();
        // Only a non-null URL longer than 4 characters that matches Patterns.WEB_URL is requested.
        // Anything else leaves ic_default_offer, which is set again here.
        if (imageURL != null && imageURL.length() > 4 && Patterns.WEB_URL.matcher(imageURL).matches()) {
            holder.imageRequest = MyApplication.getInstance().getImageLoader().get(imageURL, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load shows the same default as a missing or rejected URL.
                    holder.companyImage.setImageResource(R.drawable.ic_default_offer);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley first reports an uncached image with a null bitmap, which leaves the
                    // default in place. A loaded bitmap is rounded with half its width through
                    // Utils.dpToPx, so an 80-pixel-wide bitmap uses dpToPx(40).
                    if (response.getBitmap() != null) {
                        // load image into imageview
                        holder.companyImage.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(),
                                Utils.dpToPx(response.getBitmap().getWidth() / 2)));
                    }
                }
            });
        } else {
            holder.companyImage.setImageResource(R.drawable.ic_default_offer);
        }

    }

}
