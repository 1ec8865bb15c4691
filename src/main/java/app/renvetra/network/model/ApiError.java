package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The server's refusal: its message is shown to the user. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiError {
    @JsonProperty("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
