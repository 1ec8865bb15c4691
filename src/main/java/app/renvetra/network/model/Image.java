/*
 * Jackson model of an image as four URL strings, original, large, medium and small, nested in
 * articles, companies, discussions and courseworks. Every field has a setter, so code can also
 * build or change an Image by hand. Any size is null when the JSON leaves it out.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;

/** An image in its four sizes, each a URL. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Image implements Serializable {
    @JsonProperty("original")
    private String original;
    @JsonProperty("large")
    private String large;
    @JsonProperty("medium")
    private String medium;
    @JsonProperty("small")
    private String small;

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }
}
