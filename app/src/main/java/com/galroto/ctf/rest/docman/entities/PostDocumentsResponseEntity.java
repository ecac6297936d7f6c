/*
 * Reports the outcome of a document POST: ids that succeeded, a map of failures, and ids of newly
 * created documents. Unlike the request entities it does not extend Entity. Each getter is marked
 * NON_NULL, so a null set or map is left out of the JSON, while an empty one is still written.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;

import java.util.Map;
import java.util.Set;

@ApiModel(value = "PostDocumentsResponse", description = "Model describes the document ids which are successful/failure of POST operation")
@EntityVersion(1)
public class PostDocumentsResponseEntity {

    private final Set<String> successIds;
    private final Map<String, Set<String>> failureMap;
    private final Set<String> newDocIds;

    @JsonCreator
    public PostDocumentsResponseEntity(@JsonProperty("successIds") Set<String> successIds,
                                       @JsonProperty("failureMap") Map<String, Set<String>> failureMap,
                                       @JsonProperty("newDocIds") Set<String> newDocIds) {
        this.successIds = successIds;
        this.failureMap = failureMap;
        this.newDocIds = newDocIds;
    }

    @JsonProperty("successIds")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public Set<String> getSuccessIds() {
        return successIds;
    }

    @JsonProperty("failureMap")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public Map<String, Set<String>> getfailureMap() {
        return failureMap;
    }

    @JsonProperty("newDocIds")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public Set<String> getNewDocIds() {
        return newDocIds;
    }
}
