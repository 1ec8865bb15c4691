/*
 * Reads a discussion's current participants or its suggested additions with GETs; both map the
 * "participants" array to Profile lists for the ParticipantsRequestListener. Adding users is a
 * POST whose outcome goes to a separate ParticipantsModifyListener. The two listeners are
 * independent fields: the no-argument constructor leaves listener null, so that instance fits only
 * addToDiscussion. setParticipantsModifyListener must be called before addToDiscussion.
 */
package app.renvetra.network;

import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Profile;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A discussion's participants, the people who can still be added ("-1": a discussion not yet
 * created), and adding people to a discussion.
 */
public class ParticipantsRequest {

    public interface ParticipantsRequestListener extends ApiRequest.Listener {
        void onParticipantSuggestionsReceived(List<Profile> participantList);

        void onParticipantSuggestionsFailed(ApiError error);
    }

    public interface ParticipantsModifyListener extends ApiRequest.Listener {
        void onParticipantsAdded(String participantIds);

        void onParticipantsRemoved(String participantIds);

        void onParticipantsModifyError(ApiError error);
    }

    private ParticipantsRequestListener listener;
    /**
     * Set only through setParticipantsModifyListener. It is both passed into the POST and read
     * again when its answer arrives.
     */
    private ParticipantsModifyListener modifyListener;

    public ParticipantsRequest() {
    }

    public ParticipantsRequest(ParticipantsRequestListener listener) {
        this.listener = listener;
    }

    public void setParticipantsModifyListener(ParticipantsModifyListener modifyListener) {
        this.modifyListener = modifyListener;
    }

    public void getDiscussionParticipants(String discussionId) {
        ApiRequest.get("discussions/" + discussionId + "/participants", null, listener, new ListAnswer());
    }

    public void suggestions(String discussionId) {
        ApiRequest.get("discussions/" + discussionId + "/suggestions", null, listener, new ListAnswer());
    }

    /**
     * participantIds: user ids joined with commas, e.g. "1,2,3".
     */
    public void addToDiscussion(String discussionId, final String participantIds) {
        Map<String, String> params = new HashMap<>();
        params.put("participants", participantIds);
        // modifyListener is captured here for onRequestFailed but read from the field again when
        // an answer or refusal arrives. Replacing it in between splits the callbacks across two
        // listeners.
        ApiRequest.post("discussions/" + discussionId + "/participants", params, modifyListener, new ApiRequest.Answer() {
            @Override
            void onAnswer(JsonNode json) {
                modifyListener.onParticipantsAdded(participantIds);
            }

            @Override
            void onRefused(ApiError error) {
                modifyListener.onParticipantsModifyError(error);
            }
        });
    }

    /**
     * Both GET paths share this answer, so the listener gets participants and suggestions through
     * the same callback and must track which call it made.
     */
    private class ListAnswer extends ApiRequest.Answer {
        @Override
        void onAnswer(JsonNode json) {
            listener.onParticipantSuggestionsReceived(ApiRequest.list(json.get("participants"), Profile.class));
        }

        @Override
        void onRefused(ApiError error) {
            listener.onParticipantSuggestionsFailed(error);
        }
    }
}
