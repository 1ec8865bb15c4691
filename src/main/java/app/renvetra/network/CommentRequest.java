/*
 * Posts a comment with a POST to discussions/{id}/messages, sending the text as the "message" form
 * parameter. The server's "message" object is mapped to a Message and passed to onCommentPosted; a
 * 4xx refusal with a message goes to onCommentFailed, and any other failure goes to
 * onRequestFailed.
 */
package app.renvetra.network;

import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Message;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a comment to a discussion or TG conversation; the server answers with the stored message.
 */
public class CommentRequest {

    public interface CommentRequestListener extends ApiRequest.Listener {
        void onCommentPosted(Message message);

        void onCommentFailed(ApiError error);
    }

    private final CommentRequestListener listener;

    public CommentRequest(CommentRequestListener listener) {
        this.listener = listener;
    }

    public void comment(String discussionId, String message) {
        Map<String, String> params = new HashMap<>();
        params.put("message", message);
        ApiRequest.post("discussions/" + discussionId + "/messages", params, listener, new ApiRequest.Answer() {
            @Override
            void onAnswer(JsonNode json) {
                // A JSON null "message" gives a null Message through ApiRequest.one, so
                // onCommentPosted must accept null.
                listener.onCommentPosted(ApiRequest.one(json.get("message"), Message.class));
            }

            @Override
            void onRefused(ApiError error) {
                listener.onCommentFailed(error);
            }
        });
    }
}
