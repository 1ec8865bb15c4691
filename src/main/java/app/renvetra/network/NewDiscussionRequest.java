/*
 * Creates a discussion with a POST to discussions, sending the title, subtitle, content and
 * comma-joined participant ids as form fields. The new discussion's id and the "participants"
 * array, mapped to Profile objects, go to onDiscussionCreated. Refusals with a message go to
 * onDiscussionCreationFailed, and other failures go to onRequestFailed.
 */
package app.renvetra.network;

import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Profile;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a discussion of the signed-in user with the given participants.
 */
public class NewDiscussionRequest {

    public interface NewDiscussionRequestListener extends ApiRequest.Listener {
        void onDiscussionCreated(String discussionId, List<Profile> participantList);

        void onDiscussionCreationFailed(ApiError error);
    }

    private final NewDiscussionRequestListener listener;

    public NewDiscussionRequest(NewDiscussionRequestListener listener) {
        this.listener = listener;
    }

    /**
     * participants: user ids joined with commas, e.g. "1,2".
     */
    public void create(String title, String subtitle, String content, String participants) {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("subtitle", subtitle);
        params.put("content", content);
        params.put("participants", participants);
        ApiRequest.post("discussions", params, listener, new ApiRequest.Answer() {
            @Override
            void onAnswer(JsonNode json) {
                // The answer must hold a "discussion" object with an "id". asText turns a numeric
                // id such as 12 into "12", so the listener gets a string either way.
                listener.onDiscussionCreated(json.get("discussion").get("id").asText(),
                        ApiRequest.list(json.get("participants"), Profile.class));
            }

            @Override
            void onRefused(ApiError error) {
                listener.onDiscussionCreationFailed(error);
            }
        });
    }
}
