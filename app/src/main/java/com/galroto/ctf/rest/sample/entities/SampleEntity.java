/*
 * Represents a sample resource with a final Integer id and title, plus links kept by
 * AbstractEntity. Jackson builds it through the annotated constructor and writes id as a string
 * through getJsonSafeId. closeAsVersion returns a copy for version 1 and rejects every other
 * version.
 */
package com.galroto.ctf.rest.sample.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value="sample")
@EntityVersion(1)
public class SampleEntity extends AbstractEntity {

    private final String title;
    private final Integer id;

    @JsonCreator
    public SampleEntity(@JsonProperty("id") Integer id,
            @JsonProperty("title") String title,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.title = title;
    }

    /**
     * The string getter alone supplies the JSON id property, because this one is ignored.
     */
    @JsonIgnore
    public Integer getId() {
        return id;
    }

    // The id is serialized as a string
    @JsonProperty("id")
    public String getJsonSafeId() {
        // An id of 42 is written as "42", and a null id stays null.
        return id == null ? null : id.toString();
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    public SampleEntity closeAsVersion(int version) {
        switch(version) {
        case 1:
            return new SampleEntity(getId(), getTitle(), links);
        default:
            // Any version other than 1, including 2, lands here.
            throw new IllegalArgumentException();
        }
    }
    
}
