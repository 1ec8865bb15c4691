/*
 * Binds a caller-owned list of Article objects to rows showing the title, the body as plain text,
 * an image and a date. The list is held by reference, so the caller changes it and notifies the
 * adapter. Images come from the application's shared Volley ImageLoader. Each holder keeps the
 * ImageContainer of its last request so that rebinding can cancel it before starting another.
 */
package app.renvetra.adapter;

import android.content.Context;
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
import app.renvetra.helper.Utils;
import app.renvetra.network.model.Article;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class ArticlesSearchAdapter extends RecyclerView.Adapter<ArticlesSearchAdapter.SimpleViewHolder> {

    private String TAG = ArticlesSearchAdapter.class.getSimpleName();

    private Context mContext;
    private List<Article> articleList;
    ImageLoader imageLoader;

    public class SimpleViewHolder extends RecyclerView.ViewHolder {

        TextView title, content;
        ImageView icon;
        TextView timestamp;
        /**
         * Last image request started for this holder; null until a bind finds a usable URL.
         */
        ImageLoader.ImageContainer imageRequest;

        public SimpleViewHolder(View view) {
            super(view);

            title = (TextView) itemView.findViewById(R.id.title);
            content = (TextView) itemView.findViewById(R.id.content);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);

        }

    }


    public ArticlesSearchAdapter(Context context, List<Article> articleList) {
        this.mContext = context;
        this.articleList = articleList;

        imageLoader = MyApplication.getInstance().getImageLoader();

    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_item_article, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        Article article = articleList.get(position);

        holder.title.setText(article.getTitle());

        // Html.fromHtml drops the markup and decodes entities. The line breaks are then removed
        // without a space, so "one\ntwo" shows as "onetwo".
        final String body = Html.fromHtml(article.getContent()).toString();

        holder.content.setText(body.replace("\n", "").replace("\r", ""));

        // A recycled holder drops the request of the article it showed before, whose answer would
        // land here, and is cleared until this article's image comes.
        if (holder.imageRequest != null)
            holder.imageRequest.cancelRequest();
        holder.icon.setImageBitmap(null);
        if(null != article.getImage() ) {
            String imagePath = article.getImage().getMedium();
            // Only a string longer than 4 characters that matches Patterns.WEB_URL is loaded;
            // anything else leaves the icon blank.
            if(imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {
                holder.imageRequest = imageLoader.get(imagePath, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.icon.setImageBitmap(null);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // On a cache miss, Volley first reports an immediate response with no
                        // bitmap. The icon stays blank until the real bitmap arrives.
                        if (response.getBitmap() != null) {
                            holder.icon.setImageBitmap(response.getBitmap());
                        }
                    }
                });
            }
            else {
                holder.icon.setImageBitmap(null);
            }
        }
        else {
            holder.icon.setImageBitmap(null);
        }

        // The creation time is formatted by Utils as month, date and year.
        holder.timestamp.setText(Utils.getTimeStampMonthDateYear(article.getCreatedAt()));

    }

    @Override
    public int getItemCount() {
        return articleList.size();
    }

}
