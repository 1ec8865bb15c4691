/*
 * Jackson model of one message, read from "messages" arrays and from the answer to a posted
 * comment, with its author Profile, text, creation time and read flag. Like Image, every field has
 * a setter, so a Message can also be built or updated locally, not only by Jackson.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;

/** One comment of a discussion or TG conversation. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable {
    @JsonProperty("id")
    private String id;
    @JsonProperty("message")
    private String message;
    @JsonProperty("profile")
    private Profile profile;
    @JsonProperty("created_at")
    private String createdAt;
    /**
     * A missing or null is_read gives false, so such a message counts as unread.
     */
    @JsonProperty("is_read")
    private boolean read;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
