/*
 * Changes the password with a POST to profile/password, sending the old and new passwords as form
 * parameters through ApiRequest. The result goes to one listener: onPasswordUpdated when the
 * server answers, onPasswordUpdateFailed when it refuses with a 4xx message, and the inherited
 * onRequestFailed for any other failure.
 */
package app.renvetra.network;

import app.renvetra.network.model.ApiError;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the signed-in user's password; the server refuses a wrong old password.
 */
public class ChangePasswordRequest {

    public interface ChangePasswordRequestListener extends ApiRequest.Listener {
        void onPasswordUpdated();

        void onPasswordUpdateFailed(ApiError error);
    }

    private final ChangePasswordRequestListener listener;

    public ChangePasswordRequest(ChangePasswordRequestListener listener) {
        this.listener = listener;
    }

    public void update(String oldPassword, String newPassword) {
        Map<String, String> params = new HashMap<>();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        // The answer is only parsed as JSON and its content is never read, so any parseable
        // success counts as the update being done.
        ApiRequest.post("profile/password", params, listener, new ApiRequest.Answer() {
            @Override
            void onAnswer(JsonNode json) {
                listener.onPasswordUpdated();
            }

            @Override
            void onRefused(ApiError error) {
                listener.onPasswordUpdateFailed(error);
            }
        });
    }
}
