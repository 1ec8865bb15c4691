/*
 * Shows one article in full: title, date, HTML body in a WebView, a backdrop image or playable
 * video, tags read from the local database, the comment count of its discussion and a list of
 * related articles. onCreate first fills the views from the Intent extras. On a fresh start it
 * sends three requests (full article, related articles, discussion), and on a restore it reads the
 * saved Bundle instead. Replies come back through the ArticlesRequest and DiscussionsRequest
 * listener callbacks in any order. A full-article reply refreshes the views and, when a database
 * id was passed, writes the article and its tags back locally. The related list is shared by the
 * adapter and the touch listener, which both index listRelatedArticles.
 */
package app.renvetra.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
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
import app.renvetra.network.DiscussionsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Image;
import app.renvetra.network.model.Message;
import app.renvetra.network.model.Tag;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the listener of both request objects built in onCreate; the callbacks left empty
 * ignore those outcomes, so the screen keeps what it already shows.
 */
public class ArticleFullActivity extends AppCompatActivity implements ArticlesRequest.ArticleRequestListener, DiscussionsRequest.DiscussionsRequestListener {
    private String TAG = ArticleFullActivity.class.getSimpleName();
    /**
     * "-1" means no discussion. onCreate overwrites it with the Intent extra, which is null when
     * absent, so the fab click checks both.
     */
    private String discussionId = "-1";
    private WebView articleContentWebView;

    private RelatedArticlesAdapter mAdapter;
    private RecyclerView recyclerView;
    private LinearLayout relatedArticlesContainer;
    private ArrayList<Article> listRelatedArticles;
    /**
     * Static, so it is set before this activity is started and read once in onCreate. It stays as
     * last set for every later instance.
     */
    public static boolean shouldShowFab = true;
    private FloatingActionButton fab;
    private ArticlesRequest articlesRequest;
    private AppBarLayout appBarLayout;
    private TextView articleTitle, articleTimeStamp, commentCount;
    /**
     * Saved in onSaveInstanceState; on restore the app bar is expanded unless it was collapsed.
     */
    private boolean isToolbarCollapsed = false;
    private ImageView imageBackdrop;
    private ImageView iconComments, icPlay;
    private VideoView videoView;

    /**
     * Hold the Intent values so onSaveInstanceState can store them. onArticlesReceived changes the
     * views but not these fields, so what gets saved is the Intent's data.
     */
    private String timestamp, content, imagePath, articleId, videoPath, title, articleDbId;

    private LinearLayout tagsContainer;
    private DiscussionsRequest discussionsRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_full);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        articleTitle = (TextView) findViewById(R.id.title);
        articleTimeStamp = (TextView) findViewById(R.id.timestamp);
        commentCount = (TextView) findViewById(R.id.messageCount);
        articleContentWebView = (WebView) findViewById(R.id.webView1);
        articlesRequest = new ArticlesRequest(this);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        iconComments = (ImageView) findViewById(R.id.ic_comment);
        icPlay = (ImageView) findViewById(R.id.ic_play);
        videoView = (VideoView) findViewById(R.id.videoView);
        tagsContainer = (LinearLayout) findViewById(R.id.tags_container);
        imageBackdrop = (ImageView) findViewById(R.id.backdrop);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        fab = (FloatingActionButton) findViewById(R.id.fab_discuss);

        relatedArticlesContainer = (LinearLayout) findViewById(R.id.related_articles_container);
        // Keeps the play icon translucent over the backdrop.
        icPlay.setAlpha(0.7f);

        listRelatedArticles = new ArrayList<>();
        discussionsRequest = new DiscussionsRequest(this);

        // Chosen only here: true makes the fab open the discussion, false makes it close this
        // screen.
        if (shouldShowFab) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (discussionId != null && !discussionId.equals("-1")) {
                        // DiscussionFullActivity gets its input through static fields set just
                        // before it starts, not through Intent extras.
                        DiscussionFullActivity.discussionId = discussionId;
                        DiscussionFullActivity.shouldShowRelatedArticleLabel = false;
                        Intent i = new Intent(getApplicationContext(), DiscussionFullActivity.class);
                        startActivity(i);
                    }
                }
            });
        }
        else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // Blank title while expanded; the offset listener swaps in the label only when the bar is
        // fully collapsed.
        collapsingToolbar.setTitle(" ");
        appBarLayout.setExpanded(true);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Measured once on the first callback; -1 means not read yet.
            int scrollRange = -1;
            boolean isShow = false;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when expanded to minus the scroll range when
                // collapsed. For example, a range of 300 and an offset of -300 sum to 0, so the
                // label is shown. isShow makes the blank title be set once on leaving that state,
                // not on every offset change.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(getString(R.string.lbl_articles));
                    isShow = true;
                    isToolbarCollapsed = true;
                } else if (isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                    isToolbarCollapsed = false;
                }
            }
        });

        mAdapter = new RelatedArticlesAdapter();
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext()));
        RecyclerView.LayoutManager mLayoutManager = new RecyclerViewFixedLinearLayout(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The position indexes listRelatedArticles, the same list the adapter binds, so both must
        // see the same list.
        recyclerView.addOnItemTouchListener(new ArticlesFragment.RecyclerTouchListener(getApplicationContext(), recyclerView, new ArticlesFragment.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Article relatedArticle = listRelatedArticles.get(position);

                // Opens another instance of this activity with the extra keys onCreate reads.
                // videoPath is not passed, so loadVideo is skipped for the related article.
                Intent i = new Intent(getApplicationContext(), ArticleFullActivity.class);
                i.putExtra("discussionId", relatedArticle.getDiscussion().getId());
                i.putExtra("articleDbId", relatedArticle.getId());
                i.putExtra("articleId", relatedArticle.getId());
                i.putExtra("articleTitle", relatedArticle.getTitle());
                if (relatedArticle.getImage() != null)
                    i.putExtra("articleImage", relatedArticle.getImage().getLarge());
                i.putExtra("articleContent", relatedArticle.getContent());
                i.putExtra("articleTimestamp", relatedArticle.getCreatedAt());
                startActivity(i);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        Intent intent = getIntent();
        // Read as a long, giving -1 when the extra is missing or was not stored as a long. The
        // resulting "-1" is what onArticlesReceived checks before writing to the database.
        articleDbId = Long.toString(intent.getLongExtra("articleDbId", -1));
        articleId = intent.getStringExtra("articleId");
        discussionId = intent.getStringExtra("discussionId");
        title = intent.getStringExtra("articleTitle");
        imagePath = intent.getStringExtra("articleImage");
        videoPath = intent.getStringExtra("videoPath");
        timestamp = intent.getStringExtra("articleTimestamp");
        content = intent.getStringExtra("articleContent");

        // Tags come from the local database, so they show before any network reply. loadTags
        // clears the container first, so later calls replace rather than append.
        loadTags(articleId);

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


        // A restore sends no article or related request; loadArticleData only fetches the
        // discussion again. A fresh start sends all three requests.
        if (savedInstanceState != null) {
            loadArticleData(savedInstanceState);
        } else {
            fetchFullArticle(articleId);
            fetchRelatedArticles(articleId);
            fetchDiscussion(discussionId);
        }
    }

    private void loadVideo(final String videoPath) {

        // TextUtils.isEmpty covers both null and "", so the play icon appears only for a non-empty
        // path.
        if (!TextUtils.isEmpty(videoPath)) {
            icPlay.setVisibility(View.VISIBLE);
            icPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playVideo(videoPath);
                }
            });
        }
    }

    /**
     * Swaps the backdrop for the VideoView and hides the play icon. If setup throws, the backdrop
     * is made visible again.
     */
    private void playVideo(String path) {
        try {
            imageBackdrop.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            icPlay.setVisibility(View.GONE);
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(path));
            videoView.start();
        } catch (Exception e) {
            imageBackdrop.setVisibility(View.VISIBLE);
        }
    }
    private void fetchDiscussion(String discussionId) {
        discussionsRequest.get(discussionId);
    }

    /**
     * Each key is checked on its own, so a key that is absent leaves what onCreate set from the
     * Intent.
     */
    private void loadArticleData(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("isToolbarCollapsed"))
            appBarLayout.setExpanded(!savedInstanceState.getBoolean("isToolbarCollapsed"));

        if (savedInstanceState.containsKey("title"))
            articleTitle.setText(savedInstanceState.getString("title"));

        // Any exception from formatting the saved timestamp is swallowed, leaving the text set in
        // onCreate.
        try {
            if (savedInstanceState.containsKey("timestamp"))
                articleTimeStamp.setText("On " + Utils.getTimeStampOn(savedInstanceState.getString("timestamp")));
        } catch (Exception e) {
        }

        if (savedInstanceState.containsKey("content"))
            displayArticleContent(savedInstanceState.getString("content"));

        if (savedInstanceState.containsKey("imagePath"))
            loadBackdrop(savedInstanceState.getString("imagePath"));

        if (savedInstanceState.containsKey("articleId"))
            loadTags(savedInstanceState.getString("articleId"));

        if (savedInstanceState.containsKey("discussionId"))
            fetchDiscussion(savedInstanceState.getString("discussionId"));

        if (savedInstanceState.containsKey("related_articles")) {
            // The list is copied here, and loadRelatedArticles copies it again before replacing
            // the field.
            ArrayList<Article> articlesList = (ArrayList<Article>) savedInstanceState.getSerializable("related_articles");
            loadRelatedArticles(new ArrayList<Article>(articlesList));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("discussionId", discussionId);
        outState.putString("articleId", articleId);
        outState.putString("title", title);
        outState.putString("timestamp", timestamp);
        outState.putString("content", content);
        outState.putString("imagePath", imagePath);
        // The whole list goes into the Bundle, so this works only while Article is Serializable.
        outState.putSerializable("related_articles", listRelatedArticles);
        outState.putBoolean("isToolbarCollapsed", isToolbarCollapsed);

        super.onSaveInstanceState(outState);
    }

    private void fetchFullArticle(String articleId) {
        articlesRequest.execute(articleId);
    }

    private void fetchRelatedArticles(String articleId) {
        articlesRequest.fetchRelated(articleId);
    }

    private void loadBackdrop(String imagePath) {
        // Load errors are swallowed, leaving the backdrop as it was.
        if (imagePath != null) {
            try {
                // Loaded with the application context, so the load is tied to the application's
                // lifecycle rather than this activity's. centerCrop fills the view.
                Glide.with(MyApplication.getInstance().getApplicationContext()).load(Uri.parse(imagePath)).centerCrop().into(imageBackdrop);
            } catch (Exception e) {
            }
        }
    }

    private void loadTags(String articleId) {
        tagsContainer.removeAllViews();
        // Reads only tags stored for this article id with the article tag type.
        List<Tag> tagList = DatabaseHandler.getInstance(getApplicationContext()).getTags(articleId, DatabaseHandler.TAG_TYPE_ARTICLE);

        // Skips repeated ids, so the first occurrence wins. For example, ids 3, 5, 3 give two tag
        // views.
        ArrayList<String> tagIdsAdded = new ArrayList<>();
        for (Tag tag : tagList) {
            if (!tagIdsAdded.contains(tag.getId())) {
                // The tag id must be a numeric string: it is parsed with Integer.parseInt, which
                // throws here otherwise, and is then used as the view id.
                tagsContainer.addView(getTagView(Integer.parseInt(tag.getId()), tag.getName()));
                tagIdsAdded.add(tag.getId());
            }
        }
    }

    /**
     * Builds one tag chip: the margin of 20 is in pixels on the right, the text size of 12 is in
     * sp, and a click searches by the tag name.
     */
    private TextView getTagView(int id, String tag) {
        TextView valueTV = new TextView(this);
        valueTV.setText(tag);
        valueTV.setId(id);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 20, 0);
        valueTV.setLayoutParams(params);
        valueTV.setTextSize(12);
        valueTV.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.txt_unread_comment));
        valueTV.setBackgroundResource(R.drawable.bg_tag_blue);
        valueTV.setOnClickListener(new TagClickListener(id, tag));
        return valueTV;
    }

    /**
     * relatedArticlesList must not be null. The field is replaced with a copy, and the adapter
     * reads the field on each call, so it sees the new list. An empty list skips the notify and
     * hides the whole section.
     */
    private void loadRelatedArticles(List<Article> relatedArticlesList) {
        listRelatedArticles = new ArrayList<Article>(relatedArticlesList);
        if (relatedArticlesList.size() > 0) {
            mAdapter.notifyDataSetChanged();
            relatedArticlesContainer.setVisibility(View.VISIBLE);
        }
        else
            relatedArticlesContainer.setVisibility(View.GONE);

    }

    @Override
    public void onArticlesReceived(List<Article> articleList) {
        // Only the first article in the reply is used.
        if (articleList != null && articleList.size() > 0) {
            Article article = articleList.get(0);
            articleTitle.setText(article.getTitle());

            articleTimeStamp.setText(Utils.getTimeStampOnWithoutTime(article.getCreatedAt()));
            displayArticleContent(article.getContent());

            // The backdrop switches to the original-size image; the Intent supplied the large one.
            if (article.getImage() != null && article.getImage().getOriginal() != null)
                loadBackdrop(article.getImage().getOriginal());

            // The local copy is written only when this activity was given a database id.
            if (!articleDbId.equals("-1")) {
                // update local db
                ArticleRow articleRow = new ArticleRow();
                articleRow.setArticleId(article.getId());
                articleRow.setTitle(article.getTitle());
                articleRow.setDiscussionId(article.getDiscussion().getId());
                articleRow.setContent(article.getContent());
                articleRow.setType("1");
                if (article.getImage() != null) {
                    // The image sizes are copied into a new Image object for the row.
                    Image image = new Image();
                    image.setOriginal(article.getImage().getOriginal());
                    image.setLarge(article.getImage().getLarge());
                    image.setMedium(article.getImage().getMedium());
                    image.setSmall(article.getImage().getSmall());
                    articleRow.setImage(image);
                }
                articleRow.setVideoPath(article.getVideoPath());
                articleRow.setCreatedAt(article.getCreatedAt());

                ContentValues values = articleRow.getContent(false);

                // Updates the provider row whose path ends in articleDbId. With a null selection,
                // the path alone picks the row.
                getApplicationContext().getContentResolver().update(Uri.parse("content://renvetra.app.provider/article/" + articleDbId), values, null, null);

                // Tags are stored and then reloaded from the database, so the container shows the
                // stored set, not the reply's list directly.
                if (article.getTags() != null) {
                    DatabaseHandler.getInstance(getApplicationContext()).insertTags(article.getId(), DatabaseHandler.TAG_TYPE_ARTICLE, article.getTags());
                    loadTags(article.getId());
                }
            }
        }
    }

    @Override
    public void onNewsEventsReceived(List<Article> articlesList) {
        // not used here
    }

    /**
     * Null or empty content leaves the WebView as it was. Loaded with a base URL, so a '#' or '%'
     * in the content is text, not URL encoding.
     */
    private void displayArticleContent(String htmlContent) {

        // The WebView loads only when there is content to show.
        if (!TextUtils.isEmpty(htmlContent)) {
            // Creating the HTML display content with style
            String text = "<html><body style='text-align:justify'> "
                    + htmlContent
                    + "</body></Html>";
            // Scrollbars sit over the content and do not fade.
            articleContentWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            articleContentWebView.setScrollbarFadingEnabled(false);
            articleContentWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
        }

    }

    /**
     * Left empty: a failed fetch keeps what onCreate showed from the Intent.
     */
    @Override
    public void onArticlesFetchError(ApiError error) {

    }

    @Override
    public void onDiscussionReceived(Discussion discussion, List<Message> listMessages, Article relatedArticle) {
        // show the comment count, highlighted while the discussion is unread
        commentCount.setText(listMessages.size() + " Comments");
        iconComments.setVisibility(View.VISIBLE);
        // This only switches to the unread look; a later reply for a read discussion does not
        // switch it back.
        if (!discussion.isRead()) {
            iconComments.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_comments_blue));
            commentCount.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.txt_unread_comment));
        }
    }

    @Override
    public void onDiscussionsListReceived(List<Discussion> discussionsList) {

    }

    @Override
    public void onDiscussionFailed(ApiError error) {

    }

    @Override
    public void onRequestFailed(VolleyError error) {

    }

    @Override
    public void onRelatedArticlesReceived(List<Article> relatedArticlesList) {
        // The same loader as the restore path, so the section hides when the reply is empty.
        loadRelatedArticles(relatedArticlesList);
    }

    /**
     * Captures one tag per chip; the search screen receives only the tag name under the "tags"
     * extra.
     */
    private class TagClickListener implements View.OnClickListener {
        int id;
        String tag;

        public TagClickListener(int id, String tag) {
            this.id = id;
            this.tag = tag;
        }

        @Override
        public void onClick(View view) {
            Intent i = new Intent(ArticleFullActivity.this, ArticlesSearchResultsActivity.class);
            i.putExtra("tags", tag);
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        // The toolbar's up button acts as back; any other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Reads the activity's listRelatedArticles field on every call, so replacing that field and
     * notifying is enough to show new data.
     */
    public class RelatedArticlesAdapter extends RecyclerView.Adapter<RelatedArticlesAdapter.SimpleViewHolder> {

        public class SimpleViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView thumbnail;
            /**
             * Kept on the holder so the next bind of the same holder can cancel it.
             */
            public ImageLoader.ImageContainer imageRequest;

            public SimpleViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.icon);
                title = (TextView) view.findViewById(R.id.title);
            }
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, since RecyclerView
            // attaches it.
            View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.recyclerview_item_related_article, parent, false);
            return new SimpleViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final SimpleViewHolder holder, int position) {
            final Article article = listRelatedArticles.get(position);
            holder.title.setText(article.getTitle());

            // article thumbnail; a recycled row drops the one, and the pending load, of the
            // article it showed
            if (holder.imageRequest != null)
                holder.imageRequest.cancelRequest();
            // Cleared so a recycled row never shows the previous article's image, whether or not a
            // new one loads.
            holder.thumbnail.setImageDrawable(null);
            if (article.getImage() != null) {
                String imagePath = article.getImage().getLarge();
                if (imagePath != null) {
                    // Only values longer than 4 characters that match the web URL pattern are
                    // requested. Anything else leaves the thumbnail blank.
                    if (imagePath.length() > 4 && Patterns.WEB_URL.matcher(imagePath).matches()) {
                        // Volley calls onResponse once right away, with a null bitmap when the
                        // image is not cached, and again when it arrives. The null check below
                        // covers the first call.
                        holder.imageRequest = MyApplication.getInstance().getImageLoader().get(imagePath, new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                if (response.getBitmap() != null) {
                                    // load success
                                    holder.thumbnail.setImageBitmap(response.getBitmap());
                                }
                            }
                        });
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts from the same field that onBindViewHolder and the touch listener index.
            return listRelatedArticles.size();
        }
    }

}
