package app.renvetra.network;

import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Articles (type 1) and news (type 2) from the API: the list, one article, its related articles,
 * the news and a search by text or tag.
 */
public class ArticlesRequest {

    public interface ArticleRequestListener extends ApiRequest.Listener {
        void onArticlesReceived(List<Article> articles);

        void onNewsEventsReceived(List<Article> articles);

        void onRelatedArticlesReceived(List<Article> articles);

        void onArticlesFetchError(ApiError error);
    }

    private final ArticleRequestListener listener;

    public ArticlesRequest(ArticleRequestListener listener) {
        this.listener = listener;
    }

    /**
     * A null id fetches the article list; an id fetches that article, as a one-item list.
     */
    public void execute(String articleId) {
        ApiRequest.get(articleId == null ? "articles" : "articles/" + articleId, null, listener, new Answer() {
            @Override
            void onAnswer(JsonNode json) {
                listener.onArticlesReceived(ApiRequest.list(json.get("articles"), Article.class));
            }
        });
    }

    public void fetchNews() {
        ApiRequest.get("news", null, listener, new Answer() {
            @Override
            void onAnswer(JsonNode json) {
                listener.onNewsEventsReceived(ApiRequest.list(json.get("articles"), Article.class));
            }
        });
    }

    public void fetchRelated(String articleId) {
        ApiRequest.get("articles/" + articleId + "/related", null, listener, new Answer() {
            @Override
            void onAnswer(JsonNode json) {
                listener.onRelatedArticlesReceived(ApiRequest.list(json.get("articles"), Article.class));
            }
        });
    }

    /**
     * Articles whose text holds the query, or that carry the tag (either may be null), to
     * onArticlesReceived.
     */
    public void search(String query, String tag) {
        Map<String, String> params = new HashMap<>();
        params.put("query", query);
        params.put("tag", tag);
        ApiRequest.get("articles/search", params, listener, new Answer() {
            @Override
            void onAnswer(JsonNode json) {
                listener.onArticlesReceived(ApiRequest.list(json.get("articles"), Article.class));
            }
        });
    }

    private abstract class Answer extends ApiRequest.Answer {
        @Override
        void onRefused(ApiError error) {
            listener.onArticlesFetchError(error);
        }
    }
}
