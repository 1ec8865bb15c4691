/*
 * Shows one article full screen. It first fills the title, date, HTML body, backdrop image and an
 * optional play button from the Intent extras. It then asks ArticlesRequest for the full article
 * and its related articles, and redraws from the replies through the listener callbacks. When the
 * full article arrives and the Intent carried a database id, the fresh copy is written back
 * through the content provider, and its tags are stored and redrawn. Tags come from the local
 * database and open a search by tag name. Related articles fill a RecyclerView whose rows reopen
 * this same activity for the tapped article.
 */
package app.renvetra.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.database.model.ArticleRow;
import app.renvetra.helper.RecyclerViewFixedLinearLayout;
import app.renvetra.helper.SimpleDividerItemDecoration;
import app.renvetra.helper.Utils;
import app.renvetra.network.ArticlesRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Image;
import app.renvetra.network.model.Tag;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class NewsEventFullActivity extends AppCompatActivity implements ArticlesRequest.ArticleRequestListener {
    private TextView commentCount;
    private TextView articleTitle, articleTimeStamp;
    private WebView articleContentWebView;
    /**
     * One request object serves both the full-article fetch and the related-articles fetch, and
     * both answer through this activity's listener methods.
     */
    private ArticlesRequest articlesRequest;
    private ImageView iconComments, icPlay;
    private ImageView imageBackdrop;
    private VideoView videoView;
    private AppBarLayout appBarLayout;
    private LinearLayout tagsContainer;

    /**
     * Related Articles
     */
    private RecyclerView recyclerView;
    private LinearLayout relatedArticlesContainer;
    private RelatedArticlesAdapter mAdapter;
    /**
     * Backs RelatedArticlesAdapter; the adapter rows and the click listener both index into it by
     * position.
     */
    private List<Article> listRelatedArticles;

    /**
     * Read by the app bar offset listener each time the bar collapses, so updating it in
     * onArticlesReceived changes the collapsed title too.
     */
    private String toolbarTitle = "";
    /**
     * Holds the long extra as a string; "-1" means the caller gave no database row, and
     * onArticlesReceived then skips the write-back.
     */
    private String articleDbId;
    String articleId;
    String title, imagePath, videoPath, timestamp, content;
    private String TAG = NewsEventFullActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_event_full);

        // layout references
        articleTitle = findViewById(R.id.title);
        articleTimeStamp = findViewById(R.id.timestamp);
        commentCount = findViewById(R.id.messageCount);
        articleContentWebView = findViewById(R.id.webView1);
        articlesRequest = new ArticlesRequest(this);
        appBarLayout = findViewById(R.id.appbar);
        iconComments = findViewById(R.id.ic_comment);
        icPlay = findViewById(R.id.ic_play);
        imageBackdrop = findViewById(R.id.backdrop);
        videoView = findViewById(R.id.videoView);
        tagsContainer = findViewById(R.id.tags_container);
        recyclerView = findViewById(R.id.recycler_view);
        relatedArticlesContainer = findViewById(R.id.related_articles_container);
        listRelatedArticles = new ArrayList<>();
        icPlay.setAlpha(0.7f);

        Intent intent = getIntent();
        // getLongExtra falls back to -1 when the extra is absent, as it is for launches from
        // NewsEventsFragment, which pass only articleId.
        articleDbId = Long.toString(intent.getLongExtra("articleDbId", -1));
        articleId = intent.getStringExtra("articleId");

        title = intent.getStringExtra("articleTitle");
        toolbarTitle = title;

        imagePath = intent.getStringExtra("articleImage");
        videoPath = intent.getStringExtra("videoPath");
        timestamp = intent.getStringExtra("articleTimestamp");
        content = intent.getStringExtra("articleContent");

        // Must run after tagsContainer is looked up above; shows whatever tags the local database
        // already holds before any network reply.
        loadTags(articleId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        // A single space keeps the expanded header without a title; the real title is set only
        // when fully collapsed.
        collapsingToolbar.setTitle(" ");
        appBarLayout.setExpanded(true);

        // hiding & showing the title when toolbar expanded & collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total scroll range is read on the first callback and cached for all later
                // offsets.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // The bar is fully collapsed when the offset equals minus the range, e.g. range
                // 400 and offset -400 give 0 and the title is shown.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(toolbarTitle);
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });

        // Displaying data in the views
        if (title != null)
            articleTitle.setText(title);

        if (timestamp != null)
            articleTimeStamp.setText("On " + Utils.getTimeStampOn(timestamp));

        if (content != null)
            displayArticleContent(content);

        if (imagePath != null)
            loadBackdrop(imagePath);

        if (videoPath != null)
            loadVideo(videoPath);

        // related articles list
        mAdapter = new RelatedArticlesAdapter();
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));
        recyclerView.setLayoutManager(new RecyclerViewFixedLinearLayout(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A tapped related article opens a new instance of this activity. It carries the large
        // image size and no video path, so the play button appears only if the fetched article has
        // a video.
        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getApplicationContext(), recyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Article article = listRelatedArticles.get(position);

                Intent i = new Intent(getApplicationContext(), NewsEventFullActivity.class);
                i.putExtra("articleDbId", article.getId());
                i.putExtra("articleId", article.getId());
                i.putExtra("articleTitle", article.getTitle());
                i.putExtra("articleImage", article.getImage() != null ? article.getImage().getLarge() : null);
                i.putExtra("articleContent", article.getContent());
                i.putExtra("articleTimestamp", article.getCreatedAt());
                startActivity(i);
            }

            @Override
            public void onLongClick(View view, final int position) {

            }
        }));

        // fetch article fully from server
        fetchFullArticle(articleId);

        // fetch related articles
        fetchRelatedArticles(articleId);
    }

    private void loadVideo(final String videoPath) {
        // A null or empty path leaves the play button as it is. A second call replaces the click
        // listener, so the latest path is the one played.
        if (!TextUtils.isEmpty(videoPath)) {
            icPlay.setVisibility(View.VISIBLE);

            icPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo(videoPath);
                }
            });
        }
    }

    /**
     * Replaces the backdrop and play button with the VideoView and attaches playback controls
     * anchored to it.
     */
    private void playVideo(String url) {
        try {
            imageBackdrop.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            icPlay.setVisibility(View.GONE);
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();

        } catch (Exception e) {
            // If any step throws, only the backdrop is made visible again.
            imageBackdrop.setVisibility(View.VISIBLE);
        }
    }

    private void fetchFullArticle(String articleId) {
        articlesRequest.execute(articleId);
    }

    private void fetchRelatedArticles(String articleId) {
        articlesRequest.fetchRelated(articleId);
    }

    private void loadBackdrop(String imagePath) {
        // The same view as imageBackdrop. Glide is given the application context, so the load is
        // not bound to this activity's lifecycle.
        ImageView imageView = findViewById(R.id.backdrop);
        if (imagePath != null)
            try {
                // Any exception from parsing or loading is swallowed, leaving the previous image
                // in place.
                Glide.with(MyApplication.getInstance().getApplicationContext())
                        .load(Uri.parse(imagePath))
                        .centerCrop()
                        .into(imageView);
            } catch (Exception e) {
            }
    }

    private void loadTags(String articleId) {
        // Clearing first lets onArticlesReceived call this again after storing new tags without
        // duplicating chips.
        tagsContainer.removeAllViews();
        List<Tag> tags = DatabaseHandler.getInstance(getApplicationContext()).getTags(articleId, DatabaseHandler.TAG_TYPE_ARTICLE);
        // Each tag id must be a decimal integer string, since Integer.parseInt throws
        // NumberFormatException otherwise; the parsed value becomes the chip's view id.
        for (Tag tag : tags)
            tagsContainer.addView(getTagView(Integer.parseInt(tag.getId()), tag.getName()));
    }

    private TextView getTagView(int id, String text) {
        TextView valueTV = new TextView(NewsEventFullActivity.this);
        valueTV.setText(text);
        valueTV.setId(id);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 20-pixel right margin spaces the chips along the container.
        params.setMargins(0, 0, 20, 0);

        valueTV.setLayoutParams(params);
        valueTV.setTextSize(12);
        valueTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.txt_unread_comment));
        valueTV.setBackgroundResource(R.drawable.bg_tag_blue);
        valueTV.setOnClickListener(new TagClickListener(id, text));
        return valueTV;
    }

    /**
     * Keeps both the id and the name, but a click sends only the name as the "tags" extra to the
     * search screen.
     */
    private class TagClickListener implements View.OnClickListener {
        int id;
        String tag;

        public TagClickListener(int id, String text) {
            this.id = id;
            tag = text;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewsEventFullActivity.this, ArticlesSearchResultsActivity.class);
            intent.putExtra("tags", tag);
            startActivity(intent);
        }
    }

    private void loadRelatedArticles(List<Article> articles) {
        // Appends to the list rather than replacing it; an empty reply hides the whole related
        // section.
        if (articles.size() > 0) {
            for (Article article : articles) listRelatedArticles.add(article);
            mAdapter.notifyDataSetChanged();
            relatedArticlesContainer.setVisibility(View.VISIBLE);
        } else relatedArticlesContainer.setVisibility(View.GONE);
    }

    @Override
    public void onArticlesReceived(List<Article> articles) {
        // A null or empty reply is ignored, so the content from the Intent extras stays on screen.
        if (articles != null) {
            if (articles.size() > 0) {
                // Only the first article of the reply is used.
                Article article = articles.get(0);
                articleTitle.setText(article.getTitle());
                toolbarTitle = article.getTitle();
                articleTimeStamp.setText(Utils.getTimeStampOnWithoutTime(article.getCreatedAt()));
                commentCount.setText("0 Comments");
                iconComments.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_comments_blue));
                commentCount.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.txt_unread_comment));

                displayArticleContent(article.getContent());

                if (article.getImage() != null)
                    loadBackdrop(article.getImage().getOriginal());

                // The fetched video path overwrites the Intent's value; loadVideo shows the play
                // button only when it is non-empty.
                videoPath = article.getVideoPath();
                loadVideo(videoPath);

                // only articles that have a db row are updated
                if (!articleDbId.equals("-1")) {
                    // Builds a row from the fresh server copy to overwrite the local one.
                    ArticleRow articleRow = new ArticleRow();
                    articleRow.setArticleId(article.getId());
                    articleRow.setTitle(article.getTitle());
                    articleRow.setDiscussionId(article.getDiscussion().getId());
                    articleRow.setContent(article.getContent());

                    if (article.getImage() != null) {
                        // The four image sizes are copied into a new Image that the row stores.
                        Image image = new Image();
                        image.setOriginal(article.getImage().getOriginal());
                        image.setLarge(article.getImage().getLarge());
                        image.setMedium(article.getImage().getMedium());
                        image.setSmall(article.getImage().getSmall());

                        articleRow.setImage(image);
                    }

                    articleRow.setVideoPath(article.getVideoPath());
                    articleRow.setCreatedAt(article.getCreatedAt());

                    // updating in db
                    ContentValues contentValues = articleRow.getContent(false);
                    // The provider URI ends in the database row id taken from the Intent; the
                    // article's server id is not used here.
                    getApplicationContext().getContentResolver().update(Uri.parse("content://renvetra.app.provider/article/" + articleDbId), contentValues, null, null);

                    if (article.getTags() != null) {
                        // Tags are stored under the server article id, and loadTags then redraws
                        // the chips from the database under that same id.
                        DatabaseHandler.getInstance(getApplicationContext()).insertTags(article.getId(), DatabaseHandler.TAG_TYPE_ARTICLE, article.getTags());
                        loadTags(article.getId());
                    }
                }
            }
        }
    }

    /**
     * News lists are not requested here, so this callback has nothing to do.
     */
    @Override
    public void onNewsEventsReceived(List<Article> articles) {

    }

    private void displayArticleContent(String text) {
        if (!TextUtils.isEmpty(text)) {
            String htmlAsString = "<html><body style='text-align:justify'> " + text + "</body></Html>";
            // The page is passed as a format argument, not as the format, so a '%' in the article
            // text does not break String.format; loaded with a base URL, a '#' or '%' in it is text,
            // not URL encoding.
            articleContentWebView.loadDataWithBaseURL(null, String.format(" %s ", htmlAsString), "text/html", "utf-8", null);
        }
    }

    /**
     * On an API error the Intent-based content stays as shown.
     */
    @Override
    public void onArticlesFetchError(ApiError error) {

    }

    /**
     * On a network failure the Intent-based content stays as shown.
     */
    @Override
    public void onRequestFailed(VolleyError error) {

    }

    @Override
    public void onRelatedArticlesReceived(List<Article> articleList) {
        // Fills the related section, or hides it when the list is empty.
        loadRelatedArticles(articleList);
    }


    /**
     * Related articles Adapter
     */
    public class RelatedArticlesAdapter extends RecyclerView.Adapter<RelatedArticlesAdapter.SimpleViewHolder> {
        /**
         * imageRequest keeps the row's last Volley image load so that onBindViewHolder can cancel
         * it when the row is reused.
         */
        public class SimpleViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView title;
            public ImageLoader.ImageContainer imageRequest;

            public SimpleViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.icon);
                title = view.findViewById(R.id.title);
            }
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached; RecyclerView
            // attaches it.
            View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recyclerview_item_related_article, parent, false);
            return new SimpleViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final SimpleViewHolder holder, int position) {
            Article article = listRelatedArticles.get(position);

            holder.title.setText(article.getTitle());
            // A recycled row drops the thumbnail, and the pending load, of the article it showed.
            if (holder.imageRequest != null)
                holder.imageRequest.cancelRequest();
            holder.thumbnail.setImageDrawable(null);
            String imagePath = article.getImage() != null ? article.getImage().getLarge() : null;
            // Thumbnails load only for paths longer than 4 characters that match Patterns.WEB_URL;
            // any other path leaves the thumbnail blank.
            if (imagePath != null && imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {
                holder.imageRequest = MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                        // Volley's ImageLoader can call back first with a null bitmap before the
                        // image is available, so only a real bitmap is set.
                        if (response.getBitmap() != null) {
                            holder.thumbnail.setImageBitmap(response.getBitmap());
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Row count follows the list that loadRelatedArticles appends to.
            return listRelatedArticles.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back, returning to whichever screen opened this one.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
