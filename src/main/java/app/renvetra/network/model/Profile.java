/*
 * Holds one user record as Jackson reads it from the server's JSON. Each field is bound by its
 * @JsonProperty key, so a Java field can be renamed while the JSON key stays the same. Keys the
 * class does not declare are skipped rather than failing the read. Jackson writes the annotated
 * private fields directly, so email, phone, designation, the two dates, apiKey, programme and
 * admin can be filled even though they have getters only. The nested image, company and programme
 * objects map into their own model classes. Being Serializable is what lets a list of profiles go
 * into an intent extra, as the people picker is opened with.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;

/** A user of a programme; apiKey identifies the signed-in user to the server. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile implements Serializable {
    @JsonProperty("user_id")
    private String userId;
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("middle_name")
    private String middleName;
    @JsonProperty("last_name")
    private String lastName;
    /**
     * Filled from the JSON key image, not from a key named after the field.
     */
    @JsonProperty("image")
    private Image profileImage;
    @JsonProperty("company")
    private Company company;
    @JsonProperty("email")
    private String email;
    @JsonProperty("phone")
    private String phone;
    @JsonProperty("designation")
    private String designation;
    /**
     * dob and doa keep the server's raw strings; nothing here parses them or checks their format.
     */
    @JsonProperty("dob")
    private String dob;
    @JsonProperty("doa")
    private String doa;
    @JsonProperty("api_key")
    private String apiKey;
    @JsonProperty("programme")
    private Programme programme;
    /**
     * A response without is_admin leaves this at false, the default of the primitive.
     */
    @JsonProperty("is_admin")
    private boolean admin;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Image getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(Image profileImage) {
        this.profileImage = profileImage;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getDesignation() {
        return designation;
    }

    public String getDob() {
        return dob;
    }

    public String getDoa() {
        return doa;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Programme getProgramme() {
        return programme;
    }

    public boolean isAdmin() {
        return admin;
    }
}
