package app.renvetra.network;

import android.net.Uri;
import android.text.TextUtils;

import app.renvetra.R;
import app.renvetra.app.MyApplication;
import app.renvetra.database.model.ProfileRow;
import app.renvetra.network.model.ApiError;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One call to the API: sent through the app's request queue to the base URL of the settings, with
 * the stored profile's api key, its JSON answer read with Jackson. Volley answers on the main
 * thread: a refusal (an HTTP 4xx answer with a {"message": ...} body) arrives as an ApiError, any
 * other failure at the listener's onRequestFailed.
 */
public class ApiRequest extends Request<JsonNode> {

    /**
     * What every request listener has: the callback for a failed transport or an unreadable answer.
     */
    public interface Listener {
        void onRequestFailed(VolleyError error);
    }

    /**
     * Takes the answer of one request: its JSON, or the server's refusal.
     */
    abstract static class Answer {
        abstract void onAnswer(JsonNode json);

        abstract void onRefused(ApiError error);
    }

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, String> params;
    private final Map<String, String> headers = new HashMap<>();
    private final Answer answer;

    private ApiRequest(int method, String url, Map<String, String> params, final Listener listener, final Answer answer) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApiError apiError = null;
                NetworkResponse response = error.networkResponse;
                if (response != null && response.statusCode >= 400 && response.statusCode < 500) {
                    try {
                        apiError = MAPPER.readValue(response.data, ApiError.class);
                    } catch (Exception e) {
                    }
                }
                if (apiError != null && apiError.getMessage() != null)
                    answer.onRefused(apiError);
                else
                    listener.onRequestFailed(error);
            }
        });
        this.params = params;
        this.answer = answer;
        ProfileRow profile = MyApplication.getInstance().getProfile();
        if (profile != null && !TextUtils.isEmpty(profile.getApiKey()))
            headers.put("Authorization", profile.getApiKey());
        // Every answer comes from the server: the lists change between two calls.
        setShouldCache(false);
    }

    /**
     * GET of path (relative to the API base URL) with the given query parameters (may be null).
     */
    static void get(String path, Map<String, String> query, Listener listener, Answer answer) {
        Uri.Builder builder = Uri.parse(url(path)).buildUpon();
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (entry.getValue() != null)
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        MyApplication.getInstance().getRequestQueue().add(new ApiRequest(Method.GET, builder.build().toString(), null, listener, answer));
    }

    /**
     * POST of path with the given form parameters.
     */
    static void post(String path, Map<String, String> params, Listener listener, Answer answer) {
        MyApplication.getInstance().getRequestQueue().add(new ApiRequest(Method.POST, url(path), params, listener, answer));
    }

    private static String url(String path) {
        return MyApplication.getInstance().getString(R.string.api_base_url) + path;
    }

    /**
     * Maps a JSON array to a list of model objects.
     */
    static <T> List<T> list(JsonNode json, Class<T> type) {
        return MAPPER.convertValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    /**
     * Maps a JSON object to a model object; JSON null gives null.
     */
    static <T> T one(JsonNode json, Class<T> type) {
        return MAPPER.convertValue(json, type);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<JsonNode> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(MAPPER.readTree(response.data), null);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JsonNode json) {
        answer.onAnswer(json);
    }
}
