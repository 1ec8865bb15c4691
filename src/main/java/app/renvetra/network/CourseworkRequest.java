/*
 * Fetches the list with a GET of courseworks and maps the answer's "courseworks" array to
 * Coursework objects for onCourseworksReceived. A refusal with a message goes to
 * onCourseworksFailed, and any other failure goes to onRequestFailed.
 */
package app.renvetra.network;

import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Coursework;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * The programme's courseworks.
 */
public class CourseworkRequest {

    public interface CourseworkRequestListener extends ApiRequest.Listener {
        void onCourseworksReceived(List<Coursework> courseworkList);

        void onCourseworksFailed(ApiError error);
    }

    private final CourseworkRequestListener listener;

    public CourseworkRequest(CourseworkRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the coursework list; its caller passes null.
     */
    public void execute(String courseworkId) {
        ApiRequest.get("courseworks", null, listener, new ApiRequest.Answer() {
            @Override
            void onAnswer(JsonNode json) {
                // ApiRequest.list maps each array element by its JSON keys, so keys that
                // Coursework does not declare are dropped by its ignoreUnknown setting rather than
                // failing the answer.
                listener.onCourseworksReceived(ApiRequest.list(json.get("courseworks"), Coursework.class));
            }

            @Override
            void onRefused(ApiError error) {
                listener.onCourseworksFailed(error);
            }
        });
    }
}
