/*
 * Marks one message read with a POST to messages/{id}/read that has no form parameters, then calls
 * onMessageMarkedRead once the server answers with JSON. A 4xx refusal with a message goes to
 * onMessageMarkedReadFailed, and other failures go to the inherited onRequestFailed.
 */
package app.renvetra.network;

import app.renvetra.network.model.ApiError;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Marks a message read for the signed-in user (a discussion is read once its last message is).
 */
public class MessageRequest {

    public interface MessagesRequestListener extends ApiRequest.Listener {
        void onMessageMarkedRead();

        void onMessageMarkedReadFailed(ApiError error);
    }

    private final MessagesRequestListener listener;

    public MessageRequest(MessagesRequestListener listener) {
        this.listener = listener;
    }

    public void markRead(String messageId) {
        // With null params, Volley sends no form body, so only the path identifies the message.
        ApiRequest.post("messages/" + messageId + "/read", null, listener, new ApiRequest.Answer() {
            @Override
            void onAnswer(JsonNode json) {
                listener.onMessageMarkedRead();
            }

            @Override
            void onRefused(ApiError error) {
                listener.onMessageMarkedReadFailed(error);
            }
        });
    }
}
