/*
 * Jackson-mapped holder for two link strings; Jackson can fill it through the no-argument
 * constructor and the annotated fields, while the two-argument constructor builds one directly in
 * code.
 */
package app.renvetra.network.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds the previous and next page links of a paged response.
 */
public class Paging {
    @JsonProperty("previous")
    String previous;

    @JsonProperty("next")
    String next;

    public Paging(){

    }

    /**
     * Either argument may be null; nothing here checks them.
     */
    public Paging(String previous, String next){
        this.previous = previous;
        this.next = next;
    }

    public String getPrevious() {
        return previous;
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

}
