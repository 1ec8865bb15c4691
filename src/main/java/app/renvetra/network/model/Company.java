/*
 * Jackson model of a company, from CompanyRequest's "company" object or nested in a Discussion,
 * with its team as Profile objects; unknown keys are ignored. Only id and name have setters, so
 * the other fields are set only by Jackson.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A member company with its programme team. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Company implements Serializable {
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("image")
    private Image image;
    @JsonProperty("description")
    private String description;
    @JsonProperty("city")
    private String city;
    @JsonProperty("industry")
    private String industry;
    @JsonProperty("team")
    private List<Profile> team;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Image getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getCity() {
        return city;
    }

    public String getIndustry() {
        return industry;
    }

    /**
     * A missing or null "team" yields a fresh empty list, so callers need no null check. That list
     * is not stored, so adding to it changes nothing.
     */
    public List<Profile> getTeam() {
        return team == null ? new ArrayList<Profile>() : team;
    }
}
