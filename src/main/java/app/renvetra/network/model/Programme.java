/*
 * A programme reference mapped by Jackson from an object with id and name. Other keys are ignored,
 * and with no setters both values stay as read.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;

/** The company programme a profile belongs to. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Programme implements Serializable {
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
