/*
 * Fetches one company with a GET of companies/{id} and maps the answer's "company" object, team
 * included, to a Company for onCompanyReceived. A refusal with a message goes to
 * onCompanyReceivedFailed, and other failures go to onRequestFailed.
 */
package app.renvetra.network;

import app.renvetra.network.model.ApiError;
import app.renvetra.network.model.Company;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One company with its team.
 */
public class CompanyRequest {

    public interface CompanyRequestListener extends ApiRequest.Listener {
        void onCompanyReceived(Company company);

        void onCompanyReceivedFailed(ApiError error);
    }

    private final CompanyRequestListener listener;

    public CompanyRequest(CompanyRequestListener listener) {
        this.listener = listener;
    }

    /**
     * companyId is added to the path as given, with no encoding, so it must be one plain path
     * segment.
     */
    public void get(String companyId) {
        ApiRequest.get("companies/" + companyId, null, listener, new ApiRequest.Answer() {
            @Override
            void onAnswer(JsonNode json) {
                listener.onCompanyReceived(ApiRequest.one(json.get("company"), Company.class));
            }

            @Override
            void onRefused(ApiError error) {
                listener.onCompanyReceivedFailed(error);
            }
        });
    }
}
