/*
 * Jackson model of one "courseworks" element: id, title, image, and the file's path, size and
 * creation time as strings. Unlike the other models it is not Serializable, so it cannot be passed
 * as a Serializable extra.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A coursework entry with its downloadable file. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Coursework {
    @JsonProperty("id")
    private String id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("image")
    private Image image;
    @JsonProperty("file_path")
    private String filePath;
    /**
     * Kept as text; a numeric JSON value is coerced to its string form.
     */
    @JsonProperty("file_size")
    private String fileSize;
    @JsonProperty("created_at")
    private String createdAt;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Image getImage() {
        return image;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
