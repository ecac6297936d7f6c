/*
 * Carries a single version number, serialized and read back by Jackson as versionNumber through
 * the annotated constructor, alongside the links and embedding inherited from AbstractEntity.
 */
package com.galroto.ctf.rest.hypermedia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * simply informs about the api version
 */
public class ApiVersionEntity extends AbstractEntity{
    
    private final int versionNumber;
    
    @JsonCreator
    public ApiVersionEntity(@JsonProperty("versionNumber") int versionNumber){
        this.versionNumber = versionNumber;
    }
    
    @JsonProperty("versionNumber")
    public int getVersionNumber(){
        return versionNumber;
    }

}
