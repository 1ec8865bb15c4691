package app.renvetra.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.model.ArticleRow;
import app.renvetra.helper.Utils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Cursor-backed list of stored articles (news and events or plain articles): title, plain-text
 * preview of the content, thumbnail and date, in a recyclerview_item_article row.
 */
public class NewsEventsAdapter extends CursorRecyclerViewAdapter<NewsEventsAdapter.ViewHolder> {

    private static String TAG = NewsEventsAdapter.class.getSimpleName();

    ImageLoader imageLoader;

    public NewsEventsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        imageLoader = MyApplication.getInstance().getImageLoader();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_item_article, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
        ArticleRow article = new ArticleRow(cursor);

        holder.title.setText(article.getTitle());

        // The HTML body as one run of plain text, as in the search results.
        String body = Html.fromHtml(article.getContent()).toString();
        holder.content.setText(body.replace("\n", "").replace("\r", ""));

        // Cleared first so a recycled row never keeps the previous article's image, and the request
        // of that article is dropped, as its answer would land here.
        if (holder.imageRequest != null)
            holder.imageRequest.cancelRequest();
        holder.icon.setImageBitmap(null);
        String imagePath = article.getImage().getMedium();
        if (imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {
            holder.imageRequest = imageLoader.get(imagePath, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        holder.icon.setImageBitmap(response.getBitmap());
                    }
                }
            });
        }

        holder.timestamp.setText(Utils.getTimeStampMonthDateYear(article.getCreatedAt()));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, content, timestamp;
        ImageView icon;
        ImageLoader.ImageContainer imageRequest;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            icon = (ImageView) view.findViewById(R.id.icon);
            timestamp = (TextView) view.findViewById(R.id.timestamp);
        }
    }
}
