/*
 * Runs data refreshes on an IntentService worker thread, choosing them by the "reqType" int extra,
 * and writes the results to the local database through DatabaseHandler. The service is the
 * listener for both DiscussionsRequest and ArticlesRequest, so their results come back through the
 * callback methods here. The shouldUpdate extra is stored in a field before the discussion request
 * and read when a single discussion arrives. Every discussion received is subscribed for push
 * updates through ParseUtils. The failure callbacks do nothing, so failed requests leave the
 * stored data unchanged.
 */
package app.renvetra.service;

import android.app.IntentService;
import android.content.Intent;

import app.renvetra.app.MyApplication;
import app.renvetra.database.DatabaseHandler;
import app.renvetra.helper.ParseUtils;
import app.renvetra.network.ArticlesRequest;
import app.renvetra.network.DiscussionsRequest;
import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class TgApiService extends IntentService implements DiscussionsRequest.DiscussionsRequestListener, ArticlesRequest.ArticleRequestListener{

    /**
     * Values of the "reqType" extra; CustomPushReceiver sends all three.
     */
    public static final int REQ_TYPE_DISCUSSION_LIST = 1;
    public static final int REQ_TYPE_DISCUSSION = 2;
    public static final int REQ_TYPE_NEWS = 3;

    /**
     * Set from the intent before refreshDiscussions and read in onDiscussionReceived; it stays
     * false for requests that carry no such extra.
     */
    private boolean shouldUpdateDiscussion = false;

    private String TAG = TgApiService.class.getSimpleName();

    public void setShouldUpdateDiscussion(boolean shouldUpdateDiscussion) {
        this.shouldUpdateDiscussion = shouldUpdateDiscussion;
    }
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public TgApiService() {
        super(TgApiService.class.getSimpleName());
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A missing reqType defaults to -1, which matches no case, so the intent is ignored.
            int requestType = intent.getIntExtra("reqType", -1);

            switch (requestType) {
                case REQ_TYPE_DISCUSSION_LIST:

                    // The list request calls the same get as the single-discussion case, but with
                    // null in place of an id, and both cases also refresh articles.
                    refreshDiscussions(null);
                    refreshArticles();

                    break;

                case REQ_TYPE_DISCUSSION:

                    String discussionId = intent.getStringExtra("discussionId");
                    // The flag must be stored before refreshDiscussions so the single-discussion
                    // callback sees it; it defaults to false when absent.
                    boolean shouldUpdate = intent.getBooleanExtra("shouldUpdate", false);
                    setShouldUpdateDiscussion(shouldUpdate);
                    refreshDiscussions(discussionId);
                    refreshArticles();

                    break;

                case REQ_TYPE_NEWS:
                    // News requests refresh only news, with no discussion or article fetch.
                    refreshNews();

                    break;
            }
        }
    }

    private void refreshNews(){
        ArticlesRequest articlesRequest = new ArticlesRequest(this);
        articlesRequest.fetchNews();
    }

    private void refreshArticles(){
        ArticlesRequest articlesRequest = new ArticlesRequest(this);
        articlesRequest.execute(null);
    }

    private void refreshDiscussions(String discussionId) {

        DiscussionsRequest discussionsRequest = new DiscussionsRequest(this);
        discussionsRequest.get(discussionId);
    }

    /**
     * messageList and relatedArticle are ignored; the discussion is wrapped in a one-element list
     * so the list insert can take the shouldUpdate flag.
     */
    @Override
    public void onDiscussionReceived(Discussion discussion, List<Message> messageList, Article relatedArticle) {

        // Subscribe to discussion id for updates

        ParseUtils.subscribeToDiscussion(discussion.getId());

        ArrayList<Discussion> discussions = new ArrayList<>();
        discussions.add(discussion);
        DatabaseHandler.getInstance(getApplicationContext()).insertDiscussions(discussions, shouldUpdateDiscussion);
    }

    @Override
    public void onDiscussionsListReceived(List<Discussion> discussionsList) {
        // Request times are stored in whole seconds; 5,250 ms becomes 5, because integer division
        // drops the remainder.
        MyApplication.getInstance().getPrefManager().setDiscussionsRequestTime(System.currentTimeMillis()/1000);
        DatabaseHandler.getInstance(getApplicationContext()).insertDiscussions(discussionsList);

        // Subscribe to discussion ids for updates
        for (Discussion d : discussionsList) {
            ParseUtils.subscribeToDiscussion(d.getId());
        }
    }

    /**
     * Errors are dropped here and in the other empty callbacks below, so a failed refresh leaves
     * the database as it was.
     */
    @Override
    public void onDiscussionFailed(ApiError error) {

    }

    @Override
    public void onArticlesReceived(List<Article> articleList) {
        // The offer request time is recorded only after a successful article response, also in
        // seconds.
        MyApplication.getInstance().getPrefManager().setOfferLastRequestTime(System.currentTimeMillis()/1000);
        DatabaseHandler.getInstance(getApplicationContext()).insertArticles(articleList);
    }

    @Override
    public void onNewsEventsReceived(List<Article> articleList) {

        // Existing news is cleared before the insert, so the new list replaces the stored one
        // instead of merging with it; the timestamp is set only after both steps.
        DatabaseHandler.getInstance(getApplicationContext()).clearNewsEvents();
        DatabaseHandler.getInstance(getApplicationContext()).insertArticles(articleList, "2");
        MyApplication.getInstance().getPrefManager().setNewsLastRequestTime(System.currentTimeMillis()/1000);
    }

    @Override
    public void onArticlesFetchError(ApiError error) {
    }

    @Override
    public void onRequestFailed(VolleyError error) {
    }

    @Override
    public void onRelatedArticlesReceived(List<Article> articleList) {

    }
}
