/*
 * Jackson model of a discussion as found in lists, single fetches and profile answers, with its
 * author Profile, optional Company, message count and read flag; unknown keys are ignored. Being
 * Serializable, it needs Profile, Company and Image to be Serializable too, and Company and Image
 * are.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;

/** A discussion, or a company's TG conversation (type "2"), with its author. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Discussion implements Serializable {
    @JsonProperty("id")
    private String id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("subtitle")
    private String subtitle;
    @JsonProperty("content")
    private String content;
    @JsonProperty("image")
    private Image image;
    /**
     * messages_count and is_read fall back to 0 and false when they are missing or null.
     */
    @JsonProperty("messages_count")
    private int messagesCount;
    @JsonProperty("profile")
    private Profile profile;
    /**
     * Kept as text, so compare it with strings such as "2"; a numeric JSON type is coerced to its
     * text form.
     */
    @JsonProperty("type")
    private String type;
    @JsonProperty("company")
    private Company company;
    @JsonProperty("is_read")
    private boolean read;
    @JsonProperty("created_at")
    private String createdAt;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getContent() {
        return content;
    }

    public Image getImage() {
        return image;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getType() {
        return type;
    }

    public Company getCompany() {
        return company;
    }

    public boolean isRead() {
        return read;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
