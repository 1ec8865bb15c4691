/*
 * Binds discussion rows from a cursor into list items showing the author and date, the title, a
 * shortened subtitle, a comment count coloured by read state, and a rounded profile picture. Every
 * bind sets both the colour and the icon, and resets the picture, so a recycled holder keeps
 * nothing from its previous row. The picture comes from the shared Volley ImageLoader. The
 * holder's earlier request is cancelled and a default image is shown until the new bitmap arrives.
 */
package app.renvetra.adapter;

import android.content.Context;
import android.database.Cursor;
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
import app.renvetra.database.model.DiscussionRow;
import app.renvetra.helper.Utils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class DiscussionsAdapter extends CursorRecyclerViewAdapter<DiscussionsAdapter.ViewHolder> {

	private static String TAG = DiscussionsAdapter.class.getSimpleName();

	private Context mContext;
	ImageLoader imageLoader;

	public DiscussionsAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		mContext = context;
		imageLoader = MyApplication.getInstance().getImageLoader();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.discussions_parent_list_item, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {

		DiscussionRow discussion = new DiscussionRow(cursor);

		String name = discussion.getFirst_name().trim();
		// The last name is added with a separating space only when it is not empty; the first name
		// is always trimmed.
		name += !TextUtils.isEmpty(discussion.getLast_name())?" " + discussion.getLast_name().trim() : "";

		// Names of 12 characters or fewer are kept. "Jane Doe-Smith" (14) becomes its first 10
		// characters, "Jane Doe-S", trimmed, plus "...".
		if(name.length() > 12) {
			name = name.substring(0, 10).trim() + "...";
		}

		// The name and the creation date share one text view, for example "Jane Doe-S..., "
		// followed by the date without time.
		String timestamp = name + ", " + Utils.getTimeStampOnWithoutTime(discussion.getCreatedAt());

		viewHolder.timestamp.setText(timestamp);
		viewHolder.title.setText(discussion.getTitle());

		String subTitle = "";

		// A 100-character subtitle shows its first 80 characters plus "...". One of exactly 80
		// characters is shown whole.
		if(discussion.getSubtitle().length() > 80) {
			subTitle = discussion.getSubtitle().substring(0, 80) + "...";
		}
		else {
			subTitle = discussion.getSubtitle();
		}

		viewHolder.subtitle.setText(subTitle);
		// The word "Comments" is used for every count, including 1.
		viewHolder.messageCount.setText(discussion.getMessageCount() + " Comments");

		// Unread discussions get the unread colour and the blue icon; read ones get the gray pair.
		if(!discussion.isRead()) {
			viewHolder.messageCount.setTextColor(ContextCompat.getColor(mContext, R.color.txt_unread_comment));
			viewHolder.iconComment.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_comments_blue));
		}
		else {
			viewHolder.messageCount.setTextColor(ContextCompat.getColor(mContext, R.color.discussion_last_message));
			viewHolder.iconComment.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_comments_gray));
		}

		// A recycled holder drops the request of the row it showed before, whose answer would land
		// here, and shows the default picture until this row's picture comes.
		if (viewHolder.imageRequest != null)
			viewHolder.imageRequest.cancelRequest();
		viewHolder.profileImage.setImageResource(R.drawable.ic_profile_default);

		// user profile pic
		String imagePath = discussion.getProfileImage().getSmall();

		// Only a string longer than 4 characters that matches Patterns.WEB_URL is requested;
		// otherwise the default picture stays.
		if (imagePath != null && imagePath.length() > 4
				&& Patterns.WEB_URL.matcher(imagePath).matches()) {


			viewHolder.imageRequest = MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					viewHolder.profileImage.setImageResource(R.drawable.ic_profile_default);

				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					if (response.getBitmap() != null) {

						// Half the bitmap width is passed through Utils.dpToPx as the corner
						// radius. A bitmap 96 pixels wide gives dpToPx(48).
						viewHolder.profileImage.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(response.getBitmap().getWidth()/2)));


					}
				}
			});

		}
		else {
			viewHolder.profileImage.setImageResource(R.drawable.ic_profile_default);
		}

	}

	/**
	 *
	 * ViewHolder class
	 *
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		TextView timestamp, title, subtitle, messageCount;
		ImageView profileImage;
		ImageView iconComment;
		/**
		 * Last picture request for this holder, cancelled when the holder is bound again.
		 */
		ImageLoader.ImageContainer imageRequest;

		public ViewHolder(View view) {
			super(view);

			timestamp = (TextView) itemView.findViewById(R.id.timestamp);
			title = (TextView) itemView.findViewById(R.id.title);
			subtitle = (TextView) itemView.findViewById(R.id.subtitle);
			messageCount = (TextView) itemView.findViewById(R.id.messageCount);
			profileImage = (ImageView) itemView.findViewById(R.id.imgProfile);
			iconComment = (ImageView) itemView.findViewById(R.id.ic_comment);

		}

	}

}
