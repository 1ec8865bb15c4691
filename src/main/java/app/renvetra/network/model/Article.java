/*
 * Jackson model of one element of the "articles" arrays: text, image, video path, tags and its
 * nested discussion. Jackson fills the fields from the snake_case keys and skips unknown keys; the
 * class is read only through getters. Being Serializable, it needs Image, Discussion and Tag to be
 * Serializable as well for Java serialization to succeed.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;
import java.util.List;

/** An article or, stored with type "2", a news event; each has its own discussion. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Article implements Serializable {
    @JsonProperty("id")
    private String id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("content")
    private String content;
    @JsonProperty("image")
    private Image image;
    @JsonProperty("video_path")
    private String videoPath;
    @JsonProperty("discussion")
    private Discussion discussion;
    /**
     * A missing or null is_home_feed leaves the primitive default false.
     */
    @JsonProperty("is_home_feed")
    private boolean homeFeed;
    @JsonProperty("created_at")
    private String createdAt;
    @JsonProperty("tags")
    private List<Tag> tags;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Image getImage() {
        return image;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public Discussion getDiscussion() {
        return discussion;
    }

    public boolean isHomeFeed() {
        return homeFeed;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
