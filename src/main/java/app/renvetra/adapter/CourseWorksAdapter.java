/*
 * Binds coursework rows into cards with a title, a rounded thumbnail and an overflow menu. The
 * CursorRecyclerViewAdapter base passes in the cursor already placed on the row for each position.
 * Taps on the thumbnail or the info text go to the CourseworkListener given at construction,
 * carrying the holder's layout position, and the caller maps that position back to a row. The
 * popup menu is built per tap with the coursework id and answers its two items with toasts.
 * Thumbnails come from the shared Volley ImageLoader, and each holder cancels its previous request
 * when rebound.
 */
package app.renvetra.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.model.CourseworkRow;
import app.renvetra.helper.Utils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class CourseWorksAdapter extends CursorRecyclerViewAdapter<CourseWorksAdapter.ViewHolder> {

    private static String TAG = CourseWorksAdapter.class.getSimpleName();

    private Context mContext;
    ImageLoader imageLoader;

    /**
     * This adapter's own listener, which its ViewHolders reach, so clicks go to the screen that
     * built it.
     */
    private CourseworkListener listener;

    /**
     * The listener must not be null, because the holders' tap handlers call it without a check.
     */
    public CourseWorksAdapter(Context context, Cursor cursor, CourseworkListener listener) {
        super(context, cursor);

        mContext = context;

        imageLoader = MyApplication.getInstance().getImageLoader();

        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.coursework_card_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {

        // Reads the values of the row the cursor is on now. It is final so the dots click handler
        // keeps this row's id after the cursor moves.
        final CourseworkRow coursework = new CourseworkRow(cursor);

        viewHolder.title.setText(coursework.getTitle());

        // coursework thumbnail; a recycled holder first drops the request of the row it showed
        // before, whose answer would land here
        if (viewHolder.imageRequest != null)
            viewHolder.imageRequest.cancelRequest();
        viewHolder.imgThumbnail.setImageBitmap(null);

        if(coursework.getImage() != null && coursework.getImage().getMedium() != null) {
            String imagePath = coursework.getImage().getMedium();
            // Only a string longer than 4 characters that matches Patterns.WEB_URL is requested;
            // otherwise the thumbnail stays cleared.
            if(imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {
                viewHolder.imageRequest = MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {

                    // On error nothing is drawn, and the thumbnail stays as it was cleared above.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            // The bitmap is drawn with corners rounded by Utils.dpToPx(2).
                            viewHolder.imgThumbnail.setImageBitmap(Utils.getRoundedCornerBitmap(response.getBitmap(), Utils.dpToPx(2)));
                        }
                    }
                });

            }


        }

        // Hidden on every bind; the click handler below is still attached to it.
        viewHolder.imgDots.setVisibility(View.GONE);
        viewHolder.imgDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(coursework.getCourseworkId(), viewHolder.imgDots);
            }
        });

    }

    private void showPopupMenu(String courseworkId, View view) {
        // inflate menu
        PopupMenu popup = new PopupMenu(MyApplication.getInstance().getApplicationContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_coursework_card, popup.getMenu());
        // Each popup gets a new listener that carries this row's coursework id.
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(courseworkId));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        String courseworkId;

        public MyMenuItemClickListener(String courseworkId) {
            this.courseworkId = courseworkId;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for the two handled items and false for any other, which leaves that
            // item unhandled.
            switch (menuItem.getItemId()) {
                case R.id.install:
                    Toast.makeText(MyApplication.getInstance().getApplicationContext(), "Install: " + courseworkId, Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.add_wishlist:
                    Toast.makeText(MyApplication.getInstance().getApplicationContext(), "Add to wishlist: " + courseworkId, Toast.LENGTH_SHORT).show();
                    return true;
                default:
            }
            return false;
        }
    }


    /**
     *
     * ViewHolder class
     *
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgThumbnail;
        public TextView title, info;
        public ImageView imgDots;
        ImageLoader.ImageContainer imageRequest;

        public ViewHolder(View itemView) {
            super(itemView);

            imgThumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);
            imgDots = (ImageView) itemView.findViewById(R.id.dots);

            // Set once when the holder is created. The position is read at tap time, so it follows
            // whichever row the holder is showing then.
            imgThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCourseworkClicked(getLayoutPosition());
                }
            });

            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCourseworkDownloadClicked(getLayoutPosition());
                }
            });

        }


    }

    /**
     * Callbacks that receive the holder's layout position, not a row id.
     */
    public interface CourseworkListener {
        void onCourseworkClicked(int layoutPosition);
        void onCourseworkDownloadClicked(int layoutPosition);
    }

}
