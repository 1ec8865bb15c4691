package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds the previous and next page links of a paged response. The field spelling differs from the
 * JSON key "previous", which the annotation maps.
 */
public class Paging {
    @JsonProperty("previous")
    String previsous;

    @JsonProperty("next")
    String next;

    public Paging(){

    }

    public Paging(String previous, String next){
        previsous = previous;
        this.next = next;
    }

    public String getPrevisous() {
        return previsous;
    }

    public void setPrevisous(String previous) {
        previsous = previous;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

}
