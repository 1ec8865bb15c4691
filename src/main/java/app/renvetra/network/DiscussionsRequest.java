package app.renvetra.network;

import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Article;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Message;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Discussions (and TG conversations) from the API: the user's list, one discussion with its
 * messages and related article, and the search of discussions or of one discussion's messages.
 */
public class DiscussionsRequest {

    public interface DiscussionsRequestListener extends ApiRequest.Listener {
        void onDiscussionsListReceived(List<Discussion> discussionsList);

        /**
         * relatedArticle is the article the discussion belongs to, or null.
         */
        void onDiscussionReceived(Discussion discussion, List<Message> messages, Article relatedArticle);

        void onDiscussionFailed(ApiError error);
    }

    private final DiscussionsRequestListener listener;

    public DiscussionsRequest(DiscussionsRequestListener listener) {
        this.listener = listener;
    }

    /**
     * A null id fetches the discussion list; an id fetches that discussion with its messages.
     */
    public void get(String discussionId) {
        ApiRequest.get(discussionId == null ? "discussions" : "discussions/" + discussionId, null, listener, new Answer());
    }

    /**
     * With a discussion id: that discussion's messages holding the query; without: the
     * discussions holding it.
     */
    public void search(String discussionId, String query) {
        Map<String, String> params = new HashMap<>();
        params.put("discussion_id", discussionId);
        params.put("query", query);
        ApiRequest.get("discussions/search", params, listener, new Answer());
    }

    private class Answer extends ApiRequest.Answer {
        @Override
        void onAnswer(JsonNode json) {
            if (json.has("discussions")) {
                listener.onDiscussionsListReceived(ApiRequest.list(json.get("discussions"), Discussion.class));
            } else {
                listener.onDiscussionReceived(ApiRequest.one(json.get("discussion"), Discussion.class),
                        ApiRequest.list(json.get("messages"), Message.class),
                        ApiRequest.one(json.get("article"), Article.class));
            }
        }

        @Override
        void onRefused(ApiError error) {
            listener.onDiscussionFailed(error);
        }
    }
}
