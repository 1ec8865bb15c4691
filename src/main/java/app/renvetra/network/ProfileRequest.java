/*
 * Fetches the signed-in user's profile with a GET of profile and maps two objects from one answer,
 * "profile" to Profile and "discussion" to Discussion, passing both to onProfileReceived. A
 * refusal with a message goes to onProfileError, and other failures go to onRequestFailed.
 */
package app.renvetra.network;

import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Discussion;
import app.renvetra.network.model.Profile;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The signed-in user's profile (with the api key) and their company's TG conversation.
 */
public class ProfileRequest {

    public interface ProfileRequestListener extends ApiRequest.Listener {
        void onProfileReceived(Profile profile, Discussion discussion);

        void onProfileError(ApiError error);
    }

    private final ProfileRequestListener listener;

    public ProfileRequest(ProfileRequestListener listener) {
        this.listener = listener;
    }

    public void get() {
        ApiRequest.get("profile", null, listener, new ApiRequest.Answer() {
            @Override
            void onAnswer(JsonNode json) {
                // Either argument arrives as null when its JSON field is null, as ApiRequest.one
                // maps it.
                listener.onProfileReceived(ApiRequest.one(json.get("profile"), Profile.class),
                        ApiRequest.one(json.get("discussion"), Discussion.class));
            }

            @Override
            void onRefused(ApiError error) {
                listener.onProfileError(error);
            }
        });
    }
}
